/*
 * Contract for jitter buffers: packets go in through insertPacket, frames come out of
 * getNextFrame, and gaps and the incomplete-frame count can be polled.
 */
package com.norvanix.media.frame.timing;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;

import java.util.List;

public abstract class AbstractJitterBuffer {
	public abstract PacketResult insertPacket(RtpPacket packet);
	public abstract List<Integer> getMissingSequenceNumbers();
	public abstract AbstractDepacketizer getNextFrame();
	public abstract void adjustDecodingState();
	public abstract void reset();
	public abstract int getIncompleteFrameCount();
}
