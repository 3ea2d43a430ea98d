/*
 * Emits a file type box whose body is a fixed byte sequence, so its size is the 8-byte header plus
 * the length of that sequence.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.RandomAccessFile;

import com.norvanix.server.rtmfp.util.HexUtil;

/**
 * File type atom.
 */
public class FileTypeBox extends AbstractAtom {

	/**
	 * Decoded once when the class loads and written verbatim.
	 */
	private static final byte[] payload = HexUtil.fromHex("69736f6d0000020069736f6d69736f32617663316d703431");

	public FileTypeBox() {
		super("ftyp");
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		out.writeInt(getSize());
		out.write(getTypeBytes());
		out.write(payload);
	}

	@Override
	public int getSize() {
		return 8 + payload.length;
	}
}
