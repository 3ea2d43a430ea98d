package com.norvanix.media.generator;

import com.norvanix.rtp.packet.RtpPacket;

import java.util.List;

/**
 * Generators call this from their own threads, so implementations must tolerate calls from a
 * non-caller thread.
 */
public interface GeneratorListener {
	
	/**
	 * Invoked when audio or video packets are generated
	 */
	public void generated(List<RtpPacket> packets);

}
