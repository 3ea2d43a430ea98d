/*
 * Reads past a ctts body through the base constructor and keeps none of it. getSize counts only
 * the header, and write emits nothing.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class CompositionOffsetAtom extends AbstractAtom {

    public CompositionOffsetAtom(InputStream in, int length) throws IOException {
        super(AtomTypes.CTTS, in, length);
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
    }

    @Override
    public int getSize() {
        return 8;
    }
}
