/*
 * A do-nothing MixerStream: it only tracks the names passed to publish and unpublish, reports
 * every status as unhandled, and drops all packets, reports and events.
 */
package com.norvanix.server.remote.agent.mixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NullMixerStream implements MixerStream {
	private Set<String> streamNames = new HashSet<>();

	@Override
	public void publish(String name) {
		streamNames.add(name);
	}

	@Override
	public boolean onStatus(String pName, StreamStatus pStatus) {
		// Always false, so this output never claims a status.
		return false;
	}

	@Override
	public Set<String> getStreamNames() {
		// Returns a copy, so callers cannot change the tracked set.
		return new HashSet<>(streamNames);
	}

	@Override
	public void processEvent(String name, StreamEvent pEvent, String pStreamName) {
	}

	@Override
	public void unpublish(String name) {
		streamNames.remove(name);
	}

	@Override
	public void sendPackets(Map<String, List<RtpPacket>> packetMap) {

	}

	@Override
	public void sendAudioSenderReport(long ntpTimeStamp, long rtpTimeStamp, long packetCount, Stream stream) {

	}

	@Override
	public void sendVideoSenderReport(long ntpTimeStamp, long rtpTimeStamp, long packetCount, Stream stream) {

	}

	@Override
	public void playRtpPackets(List<RtpPacket> packets, Stream stream) {

	}

	/**
	 * Does not clear the tracked names; only unpublish removes them.
	 */
	@Override
	public void unpublishAll() {

	}
}
