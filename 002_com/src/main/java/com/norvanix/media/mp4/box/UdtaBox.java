package com.norvanix.media.mp4.box;

import com.norvanix.media.mp4.atom.AtomTypes;
import com.norvanix.media.mp4.atom.TrackNameAtom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class UdtaBox extends AbstractAtom {
    private TrackNameAtom trackName;

    /**
     * Reads the box whole. Of its child boxes the track name (tnam), which the writer of several
     * streams puts in each track, is kept; the others are skipped.
     */
    public UdtaBox(InputStream is,int atomSize) throws IOException {
        super("udta");
        byte[] data = new byte[atomSize - 8];
        if (is.readNBytes(data, 0, data.length) < data.length) {
            throw new IOException("Unexpected end of stream in udta");
        }
        ByteArrayInputStream children = new ByteArrayInputStream(data);
        while (children.available() >= 8) {
            int size = readInt(children);
            String type = readFourCc(children);
            if (size < 8 || size - 8 > children.available()) {
                break;
            }
            if (AtomTypes.TRACK_NAME.equals(type)) {
                trackName = new TrackNameAtom(new ByteArrayInputStream(children.readNBytes(size - 8)), size);
            } else {
                children.skip(size - 8);
            }
        }
    }

    /**
     * @return the track name box, or null when the box holds none
     */
    public TrackNameAtom getTrackName() {
        return trackName;
    }

    @Override
    public void write(RandomAccessFile randomAccessFile) throws IOException {
        randomAccessFile.writeInt(getSize());
        randomAccessFile.write(getTypeBytes());
        if (trackName != null) {
            trackName.write(randomAccessFile);
        }
    }

    @Override
    public int getSize() {
        int res = 8; // header
        if (trackName != null) {
            res += trackName.getSize();
        }
        return res;
    }
}
