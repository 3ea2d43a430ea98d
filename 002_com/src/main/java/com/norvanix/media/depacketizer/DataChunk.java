/*
 * Describes a slice of a byte array by offset and length, plus a marker flag. ChunkedByteReader
 * reads across lists of these, and its truncate method shortens them through setLength.
 */
package com.norvanix.media.depacketizer;

public class DataChunk {

	private byte[]	data	= null;
	private int		offset	= 0;
	private int		length	= 0;
	private boolean marker = false;

	public DataChunk(byte[] data, int offset, int length, boolean marker) {
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.marker = marker;
	}

	public byte[] getData() {
		return data;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean isMarker() {
		return marker;
	}
}
