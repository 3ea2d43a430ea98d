/*
 * Reads bytes in order across a list of DataChunk slices as if they were one buffer, and can
 * truncate such a list. readByte moves to the next non-empty chunk once the current one is used
 * up. skip advances inside chunks and calls readByte only to cross into a new chunk, and read
 * copies one byte at a time. remaining compares the bytes consumed with the length given to the
 * constructor, which readByte itself never checks.
 */
package com.norvanix.media.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class ChunkedByteReader {

	private List	chunks			= null;
	private int		chunkIndex		= -1;
	private int		chunkOffset		= 0;
	private int		position		= 0;
	private int		dataOffset		= 0;
	private byte	currentData[]	= null;
	private int		chunkLength		= 0;

	private int		limit			= 0;

	public ChunkedByteReader(List chunks, int length) {
		this.chunks = chunks;
		this.limit = length;
	}

	/**
	 * Shortens the list in place to at most length bytes. For example, chunk lengths 4, 4, 4 with
	 * length 6 become 4 and 2, and the third chunk is removed. Removals are collected first so the
	 * list is not changed while it is being iterated.
	 */
	public static void truncate(List<DataChunk> chunks, int length) {
		List<DataChunk> toRemove = null;
		int count = 0;
		for (DataChunk chunk : chunks) {
			if (count >= length) {
				if (toRemove == null) {
					toRemove = new ArrayList<DataChunk>();
				}
				toRemove.add(chunk);
			} else {
				int chunkLength = chunk.getLength();
				if (count + chunkLength <= length) {
					count += chunkLength;
				} else {
					chunk.setLength(length - count);
					count += length - count;
				}
			}
		}
		if (toRemove != null) {
			chunks.removeAll(toRemove);
		}
	}

	public int remaining() {
		return limit - position;
	}

	public int getPosition() {
		return position;
	}

	public int readByte() {
		if (chunkIndex == -1 || chunkOffset >= chunkLength) {
			// advance to the next chunk, skipping empty ones
			while (true) {
				++chunkIndex;
				currentData = null;
				if (chunkIndex < chunks.size()) {
					DataChunk chunk = (DataChunk) chunks.get(chunkIndex);
					currentData = chunk.getData();
					dataOffset = chunk.getOffset();
					chunkLength = chunk.getLength();
					// A chunk with null data ends the search, so reads then return 0.
					if (currentData == null || chunkLength > 0) {
						break;
					}
				} else {
					break;
				}
			}
			chunkOffset = 0;
		}
		int value = 0;
		// Past the last chunk, currentData is null, so 0 is returned and position does not move.
		if (currentData != null) {
			value = currentData[dataOffset + chunkOffset] & 0xFF;
			++chunkOffset;
			++position;
		}
		return value;
	}

	public void skipByte() {
		readByte();
	}

	/**
	 * For example, skip(5) from the start over chunks of 3 and 4 bytes reads one byte and takes 2
	 * more in chunk 0. readByte then takes the first byte of chunk 1 and 1 more follows, ending at
	 * position 5.
	 */
	public void skip(int length) {
		if (length > 0) {
			int totalBytesRead = 0;
			readByte();
			++totalBytesRead;
			while (true) {
				int remaining = length - totalBytesRead;
				if (remaining == 0) {
					break;
				}
				if (remaining > (chunkLength - chunkOffset)) {
					int bytesRead = chunkLength - chunkOffset;
					totalBytesRead += bytesRead;
					chunkOffset += bytesRead;
					position += bytesRead;
					readByte();
					++totalBytesRead;
				} else {
					totalBytesRead += remaining;
					chunkOffset += remaining;
					position += remaining;
				}
				if (totalBytesRead == length) {
					break;
				}
			}
		}
	}

	public void read(byte[] buf) {
		read(buf, 0, buf.length);
	}

	public void read(byte[] buf, int off, int len) {
		for (int a = 0; a < len; a++) {
			buf[(off + a)] = (byte) readByte();
		}
	}

}
