package com.norvanix.server.remote.mixer.helper;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoopMixerHelper implements MixerHelper {

	@Override
	public void startStream(String name) {
	}

	@Override
	public boolean onStreamStatus(String streamId, StreamStatus status) {
		// Always false, meaning no status event ever belongs to this helper.
		return false;
	}

	@Override
	public Set<String> getStreamNames() {
		// An empty set, as no streams are ever started.
		return Collections.emptySet();
	}

	@Override
	public void stopStream(String name) {
	}

	@Override
	public void sendRtpPacketsToStreams(Map<String, List<RtpPacket>> packets) {
	}

	@Override
	public void sendAudioRtcp(long ntpTime, long rtpTime, long packetCount, Stream stream) {
	}

	@Override
	public void sendVideoRtcp(long ntpTime, long rtpTime, long packetCount, Stream stream) {
	}

	@Override
	public void sendRtpPackets(List<RtpPacket> packets, Stream stream) {
	}

	@Override
	public void stopAll() {
	}

}
