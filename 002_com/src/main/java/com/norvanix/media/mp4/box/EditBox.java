/*
 * Holds one edit list child. Parsing reads a single child header and passes its size to
 * EditListAtom; write and getSize include the child only when it is set.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Edit box handler.
 */
public class EditBox extends AbstractAtom {

	private EditListAtom editList;

	public EditBox() {
		super("edts");
	}

	public EditBox(InputStream in, int size) throws IOException {
		super("edts");

		// The child's type is read and dropped, so the first child is parsed as an edit list
		// whatever its type.
		int s = readInt(in);
		readFourCc(in);
		editList = new EditListAtom(in, s);
	}

	public EditListAtom getEditList() {
		return editList;
	}

	public void setEditList(EditListAtom editList) {
		this.editList = editList;
	}

	@Override
	public void write(RandomAccessFile out) throws IOException {
		out.writeInt(getSize());
		out.write(getTypeBytes());

		if(editList != null) {
			editList.write(out);
		}
	}

	@Override
	public int getSize() {
		int size = 8;

		if(editList != null) {
			size += editList.getSize();
		}

		return size;
	}

	@Override
	public String toString() {
		return "EDTS{" +
				"elst=" + editList +
				'}';
	}
}
