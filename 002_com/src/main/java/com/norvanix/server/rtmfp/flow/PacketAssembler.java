/*
 * Joins the fragments of one packet by copying each fragment's bytes onto a growing array and
 * counting them. build then wraps the result in a PacketBuffer whose flags hold that count.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketAssembler {

	private static final Logger LOGGER = LoggerFactory.getLogger("Packet");

	private byte[] payload = new byte[0];

	private PacketBuffer buffer;

	private int fragmentCount;

	public PacketAssembler(PacketBuffer first) {
		payload = first.toByteArray();

		fragmentCount = 1;
	}

	/**
	 * Copies only remaining() bytes of the fragment, and each call reallocates and copies the
	 * whole payload so far.
	 */
	public void append(PacketBuffer fragment) {
		byte[] tmp = new byte[payload.length + fragment.remaining()];

		System.arraycopy(payload, 0, tmp, 0, payload.length);
		System.arraycopy(fragment.toByteArray(), 0, tmp, payload.length, fragment.remaining());

		payload = tmp;
		fragmentCount++;
	}

	/**
	 * build is one-shot: a second call logs an error and returns the first buffer, so fragments
	 * appended after the first build are not included.
	 */
	public PacketBuffer build() {
		if (buffer != null) {
			LOGGER.error("Packet already released");
			return buffer;
		}
		buffer = new PacketBuffer(payload, payload.length);
		buffer.setFlags(fragmentCount);
		return buffer;
	}

	public int getFragmentCount() {
		return fragmentCount;
	}
}
