/*
 * Splits a file into records, each stored as a 4-byte big-endian length followed by that many
 * bytes, the layout LengthPrefixedWriter produces.
 */
package com.norvanix.media.utils.dump;

import java.io.FileNotFoundException;

import org.jboss.netty.buffer.ChannelBuffers;

/**
 * File splitter for files written with {@link LengthPrefixedWriter}
 */
public class LengthPrefixedReader extends AbstractFrameReader {

	public LengthPrefixedReader(String fileName) throws FileNotFoundException {
		super(fileName);
	}

	public byte[] readFrame() {
		try {
			// Any failure, such as a negative length, makes this return null instead of throwing.
			return readBytes(ChannelBuffers.wrappedBuffer(readBytes(4)).readInt());
		} catch (Exception e) {
			return null;
		}
	}

}
