/*
 * Models a trak container. The stream constructor reads child headers until the declared size is
 * used up. It keeps one each of tkhd, udta, edts and mdia, the last one if a type repeats. Other
 * types are handed to UnknownBox. write emits the header and then the non-null children in the
 * order tkhd, udta, edts, mdia, whatever order they had on input. getSize adds those same children
 * to the 8-byte header so the written size matches.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class TrakBox extends AbstractAtom {
    private TkhdBox tkhd;
    private UdtaBox udta;
    private EditBox edts;
    private MediaBox mdia;

    public TrakBox() {
        super("trak");
    }

    public TrakBox(InputStream is, int atomSize) throws IOException {
        super("trak");

        // The 8-byte header was read by the caller. Each child constructor is expected to take
        // exactly size minus 8 bytes so the next header lines up.
        int remaining = atomSize - 4 - 4;
        while (remaining > 0) {
            int size = readInt(is);
            String type = readFourCc(is);
            // A size under 8 cannot hold a header and would stop remaining from decreasing.
            if (size < 8) {
                throw new IOException("Invalid atom size " + size + " for " + type);
            }
            switch (type) {
                case "tkhd":
                    tkhd = new TkhdBox(is, size);
                    break;
                case "udta":
                    udta = new UdtaBox(is, size);
                    break;
                case "edts":
                    edts = new EditBox(is, size);
                    break;
                case "mdia":
                    mdia = new MediaBox(is, size);
                    break;
                default: {
                    // Built only so that the unhandled child's body is taken off the stream.
                    new UnknownBox(is, size);
                }
            }
            remaining -= size;
        }
    }

    public TkhdBox getTkhd() {
        return tkhd;
    }

    public UdtaBox getUdta() {
        return udta;
    }

    public EditBox getEdts() {
        return edts;
    }

    public MediaBox getMdia() {
        return mdia;
    }

    public void setTkhd(TkhdBox tkhd) {
        this.tkhd = tkhd;
    }

    public void setUdta(UdtaBox udta) {
        this.udta = udta;
    }

    public void setEdts(EditBox edts) {
        this.edts = edts;
    }

    public void setMdia(MediaBox mdia) {
        this.mdia = mdia;
    }

    @Override
    public void write(RandomAccessFile randomAccessFile) throws IOException {
        // getSize is computed at write time from the children currently set, so setter changes are
        // reflected.
        randomAccessFile.writeInt(getSize());
        randomAccessFile.write(getTypeBytes());
        if (tkhd != null) {
            tkhd.write(randomAccessFile);
        }
        if (udta != null) {
            udta.write(randomAccessFile);
        }
        if (edts != null) {
            edts.write(randomAccessFile);
        }
        if (mdia != null) {
            mdia.write(randomAccessFile);
        }
    }

    @Override
    public int getSize() {
        // With tkhd (92) and an mdia of 400 bytes, the result is 8 + 92 + 400 = 500.
        int res = 8; // header
        if (tkhd != null) {
            res += tkhd.getSize();
        }
        if (udta != null) {
            res += udta.getSize();
        }
        if (edts != null) {
            res += edts.getSize();
        }
        if (mdia != null) {
            res += mdia.getSize();
        }
        return res;
    }

    @Override
    public String toString() {
        return "TRAK{" +
                "tkhd=" + tkhd +
                ", udta=" + udta +
                ", edts=" + edts +
                ", mdia=" + mdia +
                '}';
    }
}
