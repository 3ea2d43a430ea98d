/*
 * Contract for mixer stream helpers: start and stop named output streams, react to status changes,
 * and deliver RTP and RTCP to them.
 */
package com.norvanix.server.remote.mixer.helper;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MixerHelper {
	
	public void startStream(String name);
	/**
	 * Implementations return true when the id belongs to one of their streams, as a signal that
	 * the status was theirs.
	 */
	public boolean onStreamStatus(String streamId, StreamStatus status);
	public Set<String> getStreamNames();
	public void stopStream(String name);
	
	public void sendRtpPacketsToStreams(Map<String, List<RtpPacket>> packets);
	
	public void sendAudioRtcp(long ntpTime, long rtpTime, long packetCount, Stream stream);
	public void sendVideoRtcp(long ntpTime, long rtpTime, long packetCount, Stream stream);
	public void sendRtpPackets(List<RtpPacket> packets, Stream stream);
	public void stopAll();

}
