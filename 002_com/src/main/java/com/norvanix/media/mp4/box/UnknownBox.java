/*
 * Stands for a box with no dedicated class, handing stream and size to the base constructor under
 * the label unknown.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;

public class UnknownBox extends AbstractAtom {
	public UnknownBox(InputStream is, int atomSize) throws IOException {
		super("unknown", is, atomSize);
	}
}
