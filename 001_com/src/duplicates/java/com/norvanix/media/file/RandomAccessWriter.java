/*
 * Writes a file through a RandomAccessFile, opened read-write by default. Single bytes go through
 * the file and buffers through its FileChannel, and both share one file pointer, so seek affects
 * either kind of write. Failures come back as return values rather than exceptions: 0 for writes,
 * and -1 for length, position and seek.
 */
package com.norvanix.media.file;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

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
	
	@Override
	public int write(byte b) {
		int res = 0;
		try {
			file.write(b);
			res = 1;
		} catch (IOException e) {
			// res stays 0 on error
		}
		return res;
	}

	@Override
	public int write(ByteBuffer buffer) {
		int res = 0;
		try {
			// Writes from the buffer's position up to its limit and advances that position by the
			// returned count.
			res = channel.write(buffer);
		} catch (IOException e) {
			// res stays 0 on error
		}
		return res;
	}

	@Override
	public long length() {
		long res = 0;
		try {
			res = file.length();
		} catch (IOException e) {
			res = -1;
		}
		return res;
	}

	@Override
	public long position() {
		long res = 0;
		try {
			res = file.getFilePointer();
		} catch (IOException e) {
			res = -1;
		}
		return res;
	}

	@Override
	public boolean isSeekable() {
		return true;
	}

	@Override
	public long seek(long pos) {
		long res = 0;
		try {
			file.seek(pos);
			res = file.getFilePointer();
		} catch (IOException e) {
			res = -1;
		}
		return res;
	}

	public void close() throws IOException {
		file.close();
	}

}
