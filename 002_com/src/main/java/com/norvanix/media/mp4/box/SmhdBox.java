/*
 * Models the smhd box. The constructor reads the version byte, skips 3 flag bytes, reads the
 * 2-byte balance and skips 2 reserved bytes. write emits the same 8-byte body with zero flags, so
 * any flags that were read are not kept. getSize is always 16.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class SmhdBox extends AbstractAtom {
	private int version;
	private int balance;

	public SmhdBox() {
		super("smhd");
	}

	public SmhdBox(InputStream is, int atomSize) throws IOException {
		super("smhd");
		// The caller has already read the 8-byte header, so this buffer holds only the body.
		byte[] bytes = new byte[atomSize - 4 - 4];
		is.read(bytes);
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		version = bb.get();
		bb.position(bb.position() + 3);
		balance = bb.getShort();
		bb.position(bb.position() + 2);
	}

	public int getVersion() {
		return version;
	}

	public int getBalance() {
		return balance;
	}

	@Override
	public void write(RandomAccessFile randomAccessFile) throws IOException {
		randomAccessFile.writeInt(getSize());
		randomAccessFile.write(getTypeBytes());
		randomAccessFile.writeByte(this.version); // 1
		for (int i = 0; i < 3; i++)
			randomAccessFile.writeByte(0); // 3
		randomAccessFile.writeShort(balance); // 2
		for (int i = 0; i < 2; i++)
			randomAccessFile.writeByte(0); // 2
	}

	@Override
	public int getSize() {
		// Always 8 + 1 + 3 + 2 + 2 = 16, whatever the field values.
		int res = 8; // header
		res += 1; // version
		res += 3; // flags
		res += 2; // balance
		res += 2; // reserved
		return res;
	}

	@Override
	public String toString() {
		return "SMHD{" + "version=" + version + ", balance=" + balance + '}';
	}
}
