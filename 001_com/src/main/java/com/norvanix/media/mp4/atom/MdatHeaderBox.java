package com.norvanix.media.mp4.atom;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Header of the media data box, always written in the 64-bit form: size 1, type, then the large
 * size that covers this 16-byte header and the data after it.
 */
public class MdatHeaderBox extends Atom {
    private long dataSize;

    public MdatHeaderBox() {
        super(AtomTypes.MEDIA_DATA);
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        // A size of 1 tells readers that the real size follows the type as a 64-bit field.
        file.writeInt(1);
        file.write(getTypeBytes());
        // Example: 1000 bytes of data give a large size of 1016.
        file.writeLong(getSize() + dataSize);
    }

    @Override
    public int getSize() {
        return 16;
    }
}
