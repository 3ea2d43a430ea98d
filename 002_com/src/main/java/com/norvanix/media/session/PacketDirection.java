/*
 * Two values telling whether a packet is inbound or outbound.
 */
package com.norvanix.media.session;

public enum PacketDirection {
	INBOUND,
	OUTBOUND;
}
