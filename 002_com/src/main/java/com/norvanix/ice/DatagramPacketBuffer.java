/*
 * Fills an ObjectBuffer to capacity with packets, each backed by its own 1500-byte array.
 */
package com.norvanix.ice;

import java.net.DatagramPacket;

public class DatagramPacketBuffer extends ObjectBuffer<DatagramPacket> {
	public DatagramPacketBuffer(int capacity) {
		super(capacity);
		init();
	}

	private void init() {
		for (int i = 0; i < capacity; ++i) {
			buffer.add(new DatagramPacket(new byte[1500], 1500));
		}
	}
}
