/*
 * Holds a table of 64-bit chunk offsets, either parsed from a stream or supplied as a list, and
 * serializes it back out. The stream constructor fills both a primitive array and a boxed list.
 * write and getSize use only the list, while toString prints the array, which stays null for
 * instances built from a list.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Chunk offset atom handler with 64-bit offsets.
 */
public class ChunkOffset64Box extends AbstractAtom implements ChunkOffsets {

	private int version;

	private long[] chunkOffsets;

	private ArrayList<Long> offsetList;

	public ChunkOffset64Box() {
		super("co64");
		version = 0;
		offsetList = new ArrayList<>();
	}

	/**
	 * The caller's list is kept by reference, so later additions to it change what write emits.
	 */
	public ChunkOffset64Box(ArrayList<Long> offsetList) {
		super("co64");
		version = 0;
		this.offsetList = offsetList;
	}

	public ChunkOffset64Box(InputStream in, int size) throws IOException {
		super("co64");
		if (size < 8) {
			throw new IOException("Invalid co64 box size: " + size);
		}
		// The body is everything after the 8-byte header, which the caller has already consumed.
		byte[] data = new byte[size - 8];
		in.read(data);
		ByteBuffer bb = ByteBuffer.wrap(data);
		version = bb.get();
		bb.position(bb.position() + 3);
		int entryCount = bb.getInt();
		// Each entry takes 8 bytes, so 40 remaining bytes, for example, allow at most 5 entries.
		if (entryCount < 0 || entryCount > bb.remaining() / 8) {
			throw new IOException("Invalid co64 entry count: " + entryCount);
		}
		chunkOffsets = new long[entryCount];
		offsetList = new ArrayList<>(entryCount);
		for(int k = 0; k < entryCount; k++) {
			chunkOffsets[k] = bb.getLong();
			offsetList.add(chunkOffsets[k]);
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
		return offsetList;
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		out.writeInt(getSize());
		out.write(getTypeBytes());

		out.writeByte(version);
		for(int i = 0; i < 3; i++) {
			out.writeByte(0);
		}
		out.writeInt(offsetList.size());
		for(Long stco : offsetList) {
			out.writeLong(stco);
		}
	}

	@Override
	public int getSize() {
		// Header 8, version 1, flags 3 and count 4, then 8 bytes per entry; 3 entries give 40.
		int s = 8;

		s += 1;
		s += 3;
		s += 4;
		s += 8 * offsetList.size();

		return s;
	}

	@Override
	public String toString() {
		return "CO64{" +
				"version=" + version +
				", chunkOffsets=" + Arrays.toString(chunkOffsets) +
				'}';
	}
}
