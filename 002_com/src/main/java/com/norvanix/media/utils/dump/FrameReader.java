package com.norvanix.media.utils.dump;

import java.io.IOException;

/**
 * File splitter, that splits AV container file into frames
 */
public interface FrameReader {

	/**
	 * @return true if next frame exists in file
	 */
	boolean hasNext();

	/**
	 * Read one frame from main data file
	 */
	byte[] readFrame();
	
	void close() throws IOException;
	
}
