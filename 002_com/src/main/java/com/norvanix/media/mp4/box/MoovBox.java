/*
 * Models the moov container. The stream constructor reads child headers until the declared size is
 * consumed. It keeps one mvhd and one udta, the last of each if repeated, and every trak in file
 * order. Unknown children are handed to UnknownBox. write emits the header and then mvhd, udta and
 * each trak in list order. getSize adds the same parts so the header size agrees with what is
 * written.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class MoovBox extends AbstractAtom {
    private MovieHeaderAtom mvhd;
    private UdtaBox udta;
    private final List<TrakBox> traks = new ArrayList<TrakBox>(2);

    public MoovBox() {
        super("moov");
    }

    public MoovBox(InputStream is, int atomSize) throws IOException {
        super("moov");
        
        // The 8 header bytes were already read by the caller. The loop assumes each child
        // constructor consumes size minus 8 bytes.
        int remaining = atomSize - 8;
        while (remaining > 0) {
            int size = readInt(is);
            String type = readFourCc(is);
            // A size under 8 cannot hold a box header and would keep remaining from shrinking.
            if (size < 8) {
                throw new IOException("Invalid atom size " + size + " for " + type);
            }
            switch (type) {
                case "mvhd":
                    mvhd = new MovieHeaderAtom(is, size);
                    break;
                case "udta":
                    udta = new UdtaBox(is, size);
                    break;
                case "trak":
                    TrakBox trak = new TrakBox(is, size);
                    traks.add(trak);
                    break;
                default: {
                    // Created only to take the unhandled child's body off the stream.
                    new UnknownBox(is, size);
                }
            }
            remaining -= size;
        }
    }

    public MovieHeaderAtom getMvhd() {
        return mvhd;
    }

    public UdtaBox getUdta() {
        return udta;
    }

    /**
     * Returns the live list, so adding or removing tracks changes what write and getSize produce.
     */
    public List<TrakBox> getTraks() {
        return traks;
    }

    public void setMvhd(MovieHeaderAtom mvhd) {
        this.mvhd = mvhd;
    }

    public void setUdta(UdtaBox udta){
        this.udta = udta;
    }

    @Override
    public void write(RandomAccessFile randomAccessFile) throws IOException {
        // The header size comes from getSize at write time, so it covers exactly the children
        // written below.
        randomAccessFile.writeInt(getSize());
        randomAccessFile.write(getTypeBytes());
        if (mvhd != null) {
            mvhd.write(randomAccessFile);
        }
        if (udta != null) {
            udta.write(randomAccessFile);
        }
        for (TrakBox trak : traks) {
            trak.write(randomAccessFile);
        }
    }

    @Override
    public int getSize() {
        // For example, mvhd of size 108 plus two traks of 500 bytes each gives 8 + 108 + 1000 =
        // 1116.
        int res = 8; // header
        if (mvhd != null) {
            res += mvhd.getSize();
        }
        if (udta != null) {
            res += udta.getSize();
        }
        for (TrakBox trak : traks) {
            res += trak.getSize();
        }
        return res;
    }

    @Override
    public String toString() {
        return "MOOV{" +
                "mvhd=" + mvhd +
                ", udta=" + udta +
                ", traks=" + traks +
                '}';
    }
}
