/*
 * Represents an sdtp box with no fields of its own, passing type, stream and size to the base
 * constructor.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;

class SdtpBox extends AbstractAtom {
	SdtpBox(InputStream is, int size) throws IOException {
		super("sdtp", is, size);
	}
}
