/*
 * Base for frame readers over a buffered file stream; subclasses build readFrame from readBytes.
 */
package com.norvanix.media.utils.dump;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractFrameReader implements FrameReader {

	private InputStream input;

	public AbstractFrameReader(String fileName) throws FileNotFoundException {
		input = new BufferedInputStream(new FileInputStream(new File(fileName)));
	}

	public boolean hasNext() {
		try {
			// available() reporting zero is taken as end of data, and any I/O error is also read
			// as no more data.
			return input.available() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public byte[] readBytes(int bytes) throws IOException {
		byte[] b = new byte[bytes];
		// One read may fill fewer bytes than requested; the rest of the array then stays zero.
		input.read(b);
		return b;
	}
	
	@Override
	public void close() throws IOException {
		input.close();
	}
}
