/*
 * Reads a file through a RandomAccessFile and its FileChannel. Both are opened in the constructor
 * and share one file pointer, so single-byte reads, buffer reads, skips and seeks all move the
 * same position. Each operation turns an IOException into a return value instead of throwing it: 0
 * for reads and skips, and -1 for length, position and seek. Callers must close the reader to
 * release both handles.
 */
package com.norvanix.media.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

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

	@Override
	public byte readByte() {
		byte res = 0;
		try {
			res = file.readByte();
		} catch (IOException e) {
			// res stays 0 on error
		}
		return res;
	}

	@Override
	public int read(ByteBuffer buf) {
		int res = 0;
		try {
			res = channel.read(buf);
		} catch (IOException e) {
			// res stays 0 on error
		}
		return res;
	}

	@Override
	public long skip(long count) {
		long res = 0;
		try {
			res = file.skipBytes((int) count);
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

	@Override
	public void close() throws IOException {
		channel.close();
		file.close();
	}

}
