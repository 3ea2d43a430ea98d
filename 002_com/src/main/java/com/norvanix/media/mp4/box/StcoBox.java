/*
 * Models the stco chunk-offset table. Parsed offsets are kept twice: in a long array and in a
 * list. write and getSize use only the list, and toString prints only the array. The empty
 * constructor creates an empty list and leaves the array null.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class StcoBox extends AbstractAtom implements ChunkOffsets {

	private int version;
	private long[] chunkOffsets;
	private ArrayList<Long> chunkOffsetList;

	public StcoBox() {
		super("stco");
		version = 0;
		chunkOffsetList = new ArrayList<Long>();
	}

	public StcoBox(InputStream is, int atomSize) throws IOException {
		super("stco");
		byte[] bytes = new byte[atomSize - 4 - 4];
		is.read(bytes);
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		version = bb.get();
		bb.position(bb.position() + 3);
		int numberOfOffsets = bb.getInt();
		// Each entry takes 4 bytes, so a count above remaining/4 cannot fit. A body with 8 bytes
		// after the count allows at most 2.
		if (numberOfOffsets < 0 || numberOfOffsets > bb.remaining() / 4)
			throw new IOException("Invalid stco entry count: " + numberOfOffsets);
		chunkOffsets = new long[numberOfOffsets];
		chunkOffsetList = new ArrayList<Long>();
		for (int i = 0; i < numberOfOffsets; i++) {
			// The mask reads the entry as unsigned, so a raw -16 becomes 4294967280.
			chunkOffsets[i] = bb.getInt() & 0xFFFFFFFFL;
			chunkOffsetList.add(chunkOffsets[i]);
		}
	}

	public int getVersion() {
		return version;
	}

	@Override
	public long[] getChunkOffsets() {
		return chunkOffsets;
	}

	@Override
	public ArrayList<Long> getOffsetList() {
		return chunkOffsetList;
	}

	@Override
	public void write(RandomAccessFile randomAccessFile) throws IOException {
		randomAccessFile.writeInt(getSize());
		randomAccessFile.write(getTypeBytes());
		randomAccessFile.writeByte(this.version); // 1
		for (int i = 0; i < 3; i++)
			randomAccessFile.writeByte(0); // 3
		randomAccessFile.writeInt(chunkOffsetList.size()); // 4
		for (Long offset : chunkOffsetList) {
			// Each entry has 4 bytes, so only offsets from 0 to 4294967295 can be written.
			if (offset < 0 || offset > 0xFFFFFFFFL)
				throw new ArithmeticException("integer overflow");
			// The cast keeps the low 32 bits, so 4294967280 is written as 0xFFFFFFF0.
			randomAccessFile.writeInt((int) offset.longValue());
		}
	}

	@Override
	public int getSize() {
		int res = 8; // header
		res += 1; // version
		res += 3; // flags
		res += 4; // count
		// For 3 offsets the size is 16 + 12 = 28.
		res += 4 * chunkOffsetList.size(); // chunks
		return res;
	}

	@Override
	public String toString() {
		return "STCO{" + "version=" + version + ", chunkOffsets=" + Arrays.toString(chunkOffsets) + '}';
	}
}
