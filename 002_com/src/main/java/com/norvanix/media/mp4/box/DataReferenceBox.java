/*
 * Writes a dref box whose body is a zeroed version and flags, an entry count of one, and an
 * optional url entry.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Data reference atom handler.
 */
public class DataReferenceBox extends AbstractAtom {

	private static final int entryCount = 1;

	private UrlBox dataEntry;

	public DataReferenceBox() {
		super("dref");
	}

	public DataReferenceBox(InputStream in, int size) throws IOException {
		// This constructor does not set dataEntry, so write and getSize leave the entry out until
		// setDataEntry is called.
		super("dref", in, size);
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		out.writeInt(getSize());
		out.write(getTypeBytes());

		for(int k = 0; k < 4; k++) {
			out.writeByte(0);
		}
		out.writeInt(entryCount);
		if(dataEntry != null) {
			dataEntry.write(out);
		}
	}

	public void setDataEntry(UrlBox dataEntry) {
		this.dataEntry = dataEntry;
	}

	@Override
	public int getSize() {
		int size = 8;

		// Version and flags (4) plus entry count (4) give 16 with the header, before adding the
		// entry's own size.
		size += 4;
		size += 4;
		if(dataEntry != null) {
			size += dataEntry.getSize();
		}
		return size;
	}
}
