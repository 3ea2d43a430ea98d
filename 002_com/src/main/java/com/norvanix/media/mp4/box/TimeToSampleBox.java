/*
 * Holds a time-to-sample table of (count, delta) runs, either read from a stream or built empty,
 * and serializes it back in the same layout. The stream constructor is package-private, so parsing
 * goes through containers in this package such as SampleTableBox. SttsEntry carries each run and
 * is read and written count first, then delta.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Time to sample atom.
 */
public class TimeToSampleBox extends AbstractAtom {

	private int version;

	private List<SttsEntry> entryList;

	public TimeToSampleBox() {
		super("stts");

		version = 0;
		entryList = new ArrayList<>();
	}

	TimeToSampleBox(InputStream in, int size) throws IOException {
		super("stts");

		if (size < 8) {
			throw new IOException("Invalid stts box size: " + size);
		}
		byte[] data = new byte[size - 8];
		in.read(data);
		ByteBuffer bb = ByteBuffer.wrap(data);
		version = bb.get();
		bb.position(bb.position() + 3);
		int entryCount = bb.getInt();
		// Each entry takes 8 bytes, so the count is bounded by the remaining bytes divided by 8.
		if (entryCount < 0 || entryCount > bb.remaining() / 8) {
			throw new IOException("Invalid stts entry count: " + entryCount);
		}
		entryList = new ArrayList<>(entryCount);
		// Counts entryCount down to zero, reading one 8-byte entry on each pass.
		while(entryCount > 0) {
			entryList.add(new SttsEntry(bb));
			entryCount--;
		}
	}

	public int getVersion() {
		return version;
	}

	public List<SttsEntry> getEntryList() {
		return entryList;
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		out.writeInt(getSize());
		out.write(getTypeBytes());

		out.writeByte(version);
		for(int k = 0; k < 3; k++) {
			out.writeByte(0);
		}
		out.writeInt(entryList.size());
		for(SttsEntry stts : entryList) {
			out.writeInt(stts.count);
			out.writeInt(stts.delta);
		}
	}

	@Override
	public int getSize() {
		// 16 fixed bytes plus 8 per entry; two entries give 32.
		int size = 8;

		size += 1;
		size += 3;
		size += 4;
		size += 8 * entryList.size();

		return size;
	}

	@Override
	public String toString() {
		return "STTS{" +
				"version=" + version +
				", entryList=" + entryList +
				'}';
	}

	/**
	 * An {@link TimeToSampleBox} entry.
	 */
	public static class SttsEntry {

		private final int count;

		private final int delta;

		public SttsEntry(int count, int delta) {
			this.count = count;
			this.delta = delta;
		}

		/**
		 * Consumes exactly 8 bytes from bb, count first, which is the order write uses.
		 */
		SttsEntry(ByteBuffer bb) {
			count = bb.getInt();
			delta = bb.getInt();
		}

		public int getCount() {
			return count;
		}

		public int getDelta() {
			return delta;
		}

		@Override
		public String toString() {
			return "Entry{" +
					"count=" + count +
					", delta=" + delta +
					'}';
		}
	}

}
