package com.norvanix.media.mp4.box.atom;

import com.norvanix.media.mp4.box.AbstractAtom;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Track reference box (tref); a recorded track refers to no other track, so it has no entries.
 */
public class TrackReferenceAtom extends AbstractAtom {

    public TrackReferenceAtom() {
        super("tref");
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        // With no references the box is header only: size, then the four type bytes.
        file.writeInt(getSize());
        file.write(getTypeBytes());
    }
}
