/*
 * Adapts a RandomAccessFile and its FileChannel to SeekableReader. Single bytes, skips, length,
 * position and seek go through the file, and bulk reads go through the channel. Both share one
 * file pointer, so the two kinds of read and seeks can be mixed. I/O errors are not thrown but
 * come back as 0 or -1.
 */
package com.norvanix.media.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Wrapper for below raw RandomAccessFile(s) to provide
 * seeking capabilities.
 */
public class RandomAccessReader implements SeekableReader, AutoCloseable {
    
    RandomAccessFile file = null;
    FileChannel channel = null;

    public RandomAccessReader(String path) throws FileNotFoundException, IOException {
        file = new RandomAccessFile(path, "r");
        channel = file.getChannel();
    }

    public RandomAccessReader(String path, String mode) throws FileNotFoundException, IOException {
        file = new RandomAccessFile(path, mode);
        channel = file.getChannel();
    }

    /**
     * End of file raises EOFException, which is an IOException, so a result of 0 may mean a zero
     * byte, end of file or an error.
     */
    @Override
    public byte readByte() {
        try {
	    return file.readByte();
	} catch (IOException e) {
	    return (byte) 0;
	}
    }

    @Override
    public int read(ByteBuffer bb) {
        try {
	    return channel.read(bb);
	} catch (IOException e) {
	    return 0;
	}
    }

    /**
     * skipBytes stops at the end of the file, so the result can be smaller than n; an error gives
     * 0.
     */
    @Override
    public long skip(long n) {
        try {
            return file.skipBytes((int)n);
	} catch (IOException e) {
	    return 0;
	}
    }

    @Override
    public long getLength() {
        try {
	    return file.length();
	} catch (IOException e) {
	    return -1;
	}
    }

    @Override
    public long getPosition() {
        try {
	    return file.getFilePointer();
	} catch (IOException e) {
	    return -1;
	}
    }
    
    @Override
    public boolean isSeekable() {
        return true;
    }

    /**
     * Returns the new file pointer, which equals pos on success. Seeking past the end is allowed
     * and does not change the length. A negative pos or an I/O error gives -1.
     */
    @Override
    public long seek(long pos) {
        try {
	    file.seek(pos);
	    return file.getFilePointer();
        } catch (IOException e) {
	    return -1;
	}
    }

    @Override
    public void close() throws IOException {
        channel.close();
	file.close();
    }
}
