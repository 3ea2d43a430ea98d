/*
 * Writes to a file, opened read-write unless another mode is given, through a RandomAccessFile and
 * its FileChannel. The two share one file pointer, so single-byte writes, buffer writes and seeks
 * all act on the same position. Errors come back as 0 or -1 instead of being thrown.
 */
package com.norvanix.media.file;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Wrapper for below raw RandomAccessFile(s) to provide
 * seeking capabilities.
 */
public class RandomAccessWriter implements SeekableWriter {
    
    RandomAccessFile file = null;
    FileChannel channel = null;

    public RandomAccessWriter(String path) throws IOException {
        file = new RandomAccessFile(path, "rw");
        channel = file.getChannel();
    }

    public RandomAccessWriter(String path, String mode) throws IOException {
        file = new RandomAccessFile(path, mode);
        channel = file.getChannel();
    }

    /**
     * Returns 1 after a successful single-byte write and 0 if it failed.
     */
    @Override
    public int write(byte b) {
        try {
	    file.write(b);
	} catch (IOException e) {
	    return (byte) 0;
	}
        return 1;
    }

    @Override
    public int write(ByteBuffer bb) {
        try {
	    return channel.write(bb);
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
     * Seeking past the end and then writing grows the file, and the bytes in the gap are
     * unspecified.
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

    public void close() throws IOException {
	file.close();
    }
}
