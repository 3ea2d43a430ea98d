/*
 * Mutable holder for one byte array and a list of byte-array fragments.
 */
package com.norvanix.media.depacketizer;

import java.util.List;

public class PacketPayload {
	public byte[]			data		= null;
	public List<byte[]>		fragments	= null;
}
