/*
 * Contract for turning a stream's RTP packets into assembled H.264 frames.
 */
package com.norvanix.media.rtp.depacketizer;

import gov.nist.jrtp.RtpPacket;

public interface IRTPDePacketizer {

	public H264Packet handleRTPPacket(RTPData rtpData, RtpPacket packet);
}
