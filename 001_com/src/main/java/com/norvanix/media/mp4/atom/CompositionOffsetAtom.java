/*
 * Consumes a box's payload through the base constructor without keeping it; write emits no bytes,
 * yet getSize still reports the 8-byte header.
 */
package com.norvanix.media.mp4.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class CompositionOffsetAtom extends Atom {
    public CompositionOffsetAtom(InputStream stream, int length) throws IOException {
        super(AtomTypes.COMPOSITION_OFFSET, stream, length);
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {

    }

    @Override
    public int getSize() {
        return 8;
    }
}
