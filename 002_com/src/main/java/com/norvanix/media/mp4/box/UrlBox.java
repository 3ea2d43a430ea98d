/*
 * Models a url data-reference box. Parsing is left to the base constructor. write emits the size,
 * the type, one HEADER_FLAGS byte and a 4-byte ENTRY_COUNT. getSize adds 4 to the 8-byte header.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class UrlBox extends AbstractAtom {

	private static final byte HEADER_FLAGS = 0x14;
	private static final int ENTRY_COUNT = 1;

	public UrlBox() {
		super("url");
	}

	public UrlBox(InputStream is, int atomSize) throws IOException {
		super("url", is, atomSize);
	}

	@Override
	public void write(RandomAccessFile randomAccessFile) throws IOException {
		randomAccessFile.writeInt(getSize());
		randomAccessFile.write(getTypeBytes());
		randomAccessFile.writeByte(HEADER_FLAGS); // 1
		randomAccessFile.writeInt(ENTRY_COUNT); // 4
	}

	@Override
	public int getSize() {
		int res = 8; // header
		res += 4;
		return res;
	}
}
