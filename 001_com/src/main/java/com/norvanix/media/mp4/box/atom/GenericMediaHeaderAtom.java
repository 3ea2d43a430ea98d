package com.norvanix.media.mp4.box.atom;

import com.norvanix.media.mp4.box.AbstractAtom;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Generic media header box (gmhd), the QuickTime media header of a track without its own kind.
 */
public class GenericMediaHeaderAtom extends AbstractAtom {

    public GenericMediaHeaderAtom() {
        super("gmhd");
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        // Only the box header goes out, size then the four type bytes; no body follows.
        file.writeInt(getSize());
        file.write(getTypeBytes());
    }
}
