/*
 * Writes each record as a 4-byte big-endian length followed by the data, the layout
 * LengthPrefixedReader splits back into frames.
 */
package com.norvanix.media.utils.dump;

import com.norvanix.sdk.client.MediaClient;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * File dumper. Writes length, followed by bytes from data source
 */
public class LengthPrefixedWriter extends AbstractFileDumper {

	public LengthPrefixedWriter(MediaClient client, String path) throws IOException {
		super(client, path);

	}

	public void write(byte[] data) {

		try {
			// A 10-byte array gets the prefix 00 00 00 0A, followed by its 10 bytes.
			ChannelBuffer buff = ChannelBuffers.buffer(4);
			buff.writeInt(data.length);
			super.writeBytes(buff.array());
			super.writeBytes(data);
		} catch (Exception e) {
			// Failures are logged and swallowed, so no dump error reaches the caller; a failure
			// after the prefix leaves a partial record in the file.
			log.warn("Failed to dump data: " + e.getMessage());
		}

	}

	@Override
	public void write(ChannelBuffer data) {
		try {
			ChannelBuffer buff = ChannelBuffers.buffer(4);
			// The length comes from the readable bytes, matching what writeBuffer copies.
			buff.writeInt(data.readableBytes());
			super.writeBytes(buff.array());
			super.writeBuffer(data);
		} catch (Exception e) {
			log.warn("Failed to dump data: " + e.getMessage());
		}

	}

}
