/*
 * Wraps a single data reference child. Parsing reads one child header and hands the rest to
 * DataReferenceBox, and writing emits this header followed by the child when it is set.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Data information atom handler.
 */
public class DataInformationBox extends AbstractAtom {

	private DataReferenceBox dataReference;

	public DataInformationBox() {
		super("dinf");
	}

	public DataInformationBox(InputStream in, int size) throws IOException {
		super("dinf");

		// The child's size is passed on and its type is read and discarded, so the first child is
		// parsed as dref whatever its type.
		int s = readInt(in);
		readFourCc(in);
		dataReference = new DataReferenceBox(in, s);
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		out.writeInt(getSize());
		out.write(getTypeBytes());

		if(dataReference != null) {
			dataReference.write(out);
		}
	}

	public void setDataReference(DataReferenceBox dataReference) {
		this.dataReference = dataReference;
	}

	public DataReferenceBox getDataReference() {
		return dataReference;
	}

	@Override
	public int getSize() {
		int size = 8;

		if(dataReference != null) {
			size += dataReference.getSize();
		}

		return size;
	}

	@Override
	public String toString() {
		return "DINF{" +
				"dref=" + dataReference +
				'}';
	}
}
