/*
 * Handles the media data box header in its 64-bit size form: a size field of 1, the type, then an
 * 8-byte length, which grow raises as payload is added.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class MdatBox extends AbstractAtom {

	private byte[] data;

	private final int MARKER = 0x00000001;

	/**
	 * Starts at 16, the header's own length: marker, type and 8-byte size.
	 */
	private long extendedSize = 16;

	public long getExtendedSize() {
		return extendedSize;
	}

	public void setExtendedSize(long extendedSize) {
		this.extendedSize = extendedSize;
	}

	public void grow(long value) {
		this.extendedSize += value;
	}

	public MdatBox() {
		super("mdat");
	}

	public MdatBox(InputStream is, int atomSize) throws IOException {
		super("mdat");
		if (atomSize == MARKER || isZeroPadding(is)) {
			extendedSize = (long) readInt(is) << 32;
			// Masking keeps a low half such as 0xFFFFFFFF from sign-extending over the high half.
			extendedSize |= readInt(is) & 0xFFFFFFFFL;
		}
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public void write(RandomAccessFile randomAccessFile) throws IOException {
		randomAccessFile.writeInt(MARKER);
		randomAccessFile.write(getTypeBytes());
		randomAccessFile.writeLong(extendedSize);
	}

	@Override
	public int getSize() {
		return (int) extendedSize;
	}
}
