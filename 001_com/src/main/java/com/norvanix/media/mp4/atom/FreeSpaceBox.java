package com.norvanix.media.mp4.atom;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Free space box: a header followed by the given number of zero bytes.
 */
public class FreeSpaceBox extends Atom {
    private int freeSize;

    public FreeSpaceBox() {
        super(AtomTypes.FREE_SPACE);
    }

    public void setFreeSize(int freeSize) {
        this.freeSize = freeSize;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        file.write(new byte[freeSize]);
    }

    @Override
    public int getSize() {
        // An 8-byte header of size and type, plus the zero bytes. A freeSize of 100 gives a
        // 108-byte box.
        return 8 + freeSize;
    }
}
