/*
 * Writes an MP4 "free" box: a 4-byte size, the type bytes, then padding zero bytes.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FreeBox extends AbstractAtom {

	private int padding = 0;
	
	public FreeBox() {
		super("free");
	}
	
	public int getPadding() {
		return padding;
	}
	
	public void setPadding(int padding) {
		this.padding = padding;
	}

	@Override
	public void write(RandomAccessFile file) throws IOException {
		file.writeInt(getSize());
		file.write(getTypeBytes());
		
		if (padding > 0) {
			file.write(new byte[padding]);
		}
	}

	@Override
	public int getSize() {
		// For example, a padding of 24 gives a size of 32.
		return 8 + padding;
	}
}
