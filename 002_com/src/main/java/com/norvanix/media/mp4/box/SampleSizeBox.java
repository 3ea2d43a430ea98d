/*
 * Holds the per-sample sizes of an stsz box. On input they may be a single uniform size or a
 * table; write always emits them as an explicit table.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sample size atom handler.
 */
public class SampleSizeBox extends AbstractAtom {

	private int version;

	private long[] sampleSizes;

	private ArrayList<Long> sizeList;

	public SampleSizeBox() {
		super("stsz");
		version = 0;
		sizeList = new ArrayList<>();
	}

	public SampleSizeBox(InputStream in, int size) throws IOException {
		super("stsz");
		if (size < 8) {
			throw new IOException("Invalid stsz box size: " + size);
		}
		byte[] data = new byte[size - 8];
		in.read(data);
		ByteBuffer bb = ByteBuffer.wrap(data);
		version = bb.get();
		bb.position(bb.position() + 3);
		// A nonzero uniform size means no table follows, and every sample takes that size.
		int size1 = bb.getInt();
		int entryCount = bb.getInt();
		// The table bound applies only when a table is present, at 4 bytes per entry.
		if (entryCount < 0 || (size1 == 0 && entryCount > bb.remaining() / 4)) {
			throw new IOException("Invalid stsz entry count: " + entryCount);
		}
		sampleSizes = new long[entryCount];
		if(size1 == 0) {
			for(int i = 0; i < entryCount; i++) {
				sampleSizes[i] = bb.getInt();
			}
		} else {
			// For example, a uniform size of 512 with 3 samples yields {512, 512, 512}.
			for(int i = 0; i < entryCount; i++) {
				sampleSizes[i] = size1;
			}
		}
		sizeList = new ArrayList<>();
		for (long sampleSize : sampleSizes) {
			sizeList.add(sampleSize);
		}
	}

	public int getVersion() {
		return version;
	}

	public long[] getSampleSizes() {
		return sampleSizes;
	}

	public ArrayList<Long> getSizeList() {
		return sizeList;
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		out.writeInt(getSize());
		out.write(getTypeBytes());

		out.writeByte(version);
		for(int i = 0; i < 3; i++) {
			out.writeByte(0);
		}
		// Writes a uniform size of 0 so that readers use the explicit table that follows.
		out.writeInt(0);
		out.writeInt(sizeList.size());
		for(Long stsz : sizeList) {
			// toIntExact throws ArithmeticException for a size outside the int range.
			out.writeInt(Math.toIntExact(stsz));
		}
	}

	@Override
	public int getSize() {
		int s = 8;

		s += 1;
		s += 3;
		s += 4;
		s += 4;
		// 20 fixed bytes plus 4 per sample; the 3-sample example gives 32.
		s += 4 * sizeList.size();

		return s;
	}

	@Override
	public String toString() {
		return "STSZ{" +
				"version=" + version +
				", sampleSizes=" + Arrays.toString(sampleSizes) +
				'}';
	}
}
