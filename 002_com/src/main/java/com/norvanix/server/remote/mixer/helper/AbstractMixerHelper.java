/*
 * Base for helpers that publish extra streams under a mixer agent and push RTP and RTCP into them
 * through a WCS4Handler. startStream clones the template stream, gives it a derived name and a
 * fresh media session id, publishes it and records it under the caller's name. The send methods
 * route packets to the handler's audio or video playback, using the agent's fakeAddress as the
 * source. Subclasses supply status handling, stopping and per-stream delivery, and findStreamId
 * maps a published name back to its key.
 */
package com.norvanix.server.remote.mixer.helper;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.remote.mixer.MixerAgent;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMixerHelper implements MixerHelper {

    protected static final Logger LOG = LoggerFactory.getLogger("MixerStreamHelper");
	protected final MixerAgent webRtcAgent;
	protected final boolean audio;
	protected final WCS4Handler handler;
	protected final Stream stream;
	protected final int payloadType;
	
	/**
	 * Keyed by the name given to startStream, not by the published stream name; stopStream and
	 * sendRtpPacketsToStreams look up by that same key.
	 */
	protected ConcurrentHashMap<String, Stream> streams = new ConcurrentHashMap<>();

	public AbstractMixerHelper(MixerAgent webRtcAgent, boolean audio, WCS4Handler handler, Stream stream,
			int payloadType) {
		this.webRtcAgent = webRtcAgent;
		this.audio = audio;
		this.handler = handler;
		this.stream = stream;
		this.payloadType = payloadType;
	}

	@Override
	public void startStream(String name) {
		Stream targetStream = stream.clone();
		// The published name is the template name, a dash, and the key with the delimiter
		// stripped; for example, template "mix" and key "room" give "mix-room".
		targetStream.setName(targetStream.getName() + "-" + name.replaceAll(Settings.MIXER_AUTO_CREATE_DELIMITER.getValue(),""));
		targetStream.setMediaSessionId(UUID.randomUUID().toString());
		// An audio helper publishes with the agent's own SDP, any other with the remote SDP.
		String sdp = audio ? webRtcAgent.getSdp() : webRtcAgent.getRemoteSdp();
		targetStream.setSdp(sdp);
		targetStream.setRecord(false);
		handler.publishStream(webRtcAgent, targetStream);
		// Recorded only after publishStream returns, so a publish that throws leaves no entry.
		streams.put(name, targetStream);
	}
	
	@Override
	public Set<String> getStreamNames() {
		// Returns a copy, so callers may hold or iterate it while streams start or stop.
		return new HashSet<String>(streams.keySet());
	}

	@Override
	public void sendAudioRtcp(long ntpTime, long rtpTime, long packetCount, Stream stream) {
		handler.playRtcpAudio(webRtcAgent, stream, MixerAgent.fakeAddress,
				MixerAgent.createSenderReport(ntpTime, rtpTime, packetCount));
	}
	@Override
	public void sendVideoRtcp(long ntpTime, long rtpTime, long packetCount, Stream stream) {
		handler.playRtcpVideo(webRtcAgent, stream, MixerAgent.fakeAddress,
				MixerAgent.createSenderReport(ntpTime, rtpTime, packetCount));
	}

	@Override
	public void sendRtpPackets(List<RtpPacket> packets, Stream stream) {
		for (RtpPacket packet : packets) {
			// Packets whose payload type equals the configured one go to audio playback; all
			// others go to video playback, and an audio helper sends a clone of each.
			if (packet.getPayloadType() == payloadType) {
				handler.playAudioRtpPacket(webRtcAgent, stream, MixerAgent.fakeAddress, packet);
			} else if (audio) {
				handler.playVideoRtpPacket(webRtcAgent, stream, MixerAgent.fakeAddress, packet.clone());
			} else {
				handler.playVideoRtpPacket(webRtcAgent, stream, MixerAgent.fakeAddress, packet);
			}
		}
	}
	
	@Override
	public void stopAll() {
		// stopStream removes entries during this loop; ConcurrentHashMap's key iterator tolerates
		// that without throwing.
		for (String streamId : streams.keySet()) {
			stopStream(streamId);
		}
	}

	/**
	 * Reverses the startStream naming by comparing each stored stream's full name with the
	 * template name plus "-" plus the delimiter-free id; returns the map key, or null when nothing
	 * matches.
	 */
	protected String findStreamId(String streamId) {
		String streamName = null;
		for (Map.Entry<String, Stream> entry : streams.entrySet()) {
			// Matches the whole name after removing the delimiter from the id, mirroring
			// startStream naming.
			if (entry.getValue().getName().equals(stream.getName() + "-" + streamId.replace(Settings.MIXER_AUTO_CREATE_DELIMITER.getValue(), ""))) {
				streamName = entry.getKey();
				break;
			}
		}
		return streamName;
	}
}
