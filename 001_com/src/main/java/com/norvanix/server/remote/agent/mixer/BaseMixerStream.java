/*
 * Shared logic for mixer outputs that republish mixed media as server streams through a
 * WCS4Handler on behalf of one MixerAgent. publish derives a new Stream from a template and
 * records it under the caller's name. Subclasses decide duplicate handling, status handling and
 * how packet batches reach playRtpPackets. playRtpPackets routes each packet to the audio or video
 * play call by its payload type. Entries are found either by the caller's key, in processEvent and
 * unpublish, or by the generated stream name, in findStreamKey.
 */
package com.norvanix.server.remote.agent.mixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.remote.agent.MixerAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMixerStream implements MixerStream {
	protected static final Logger log = LoggerFactory.getLogger("MixerStreamHelper");
	protected final MixerAgent agent;
	protected final boolean video;
	protected final WCS4Handler handler;
	protected final Stream streamTemplate;
	/**
	 * Packets whose payload type equals this value go to the audio play call; every other payload
	 * type goes to the video one.
	 */
	protected final int audioPayloadType;
	/**
	 * Keyed by the name passed to publish, not the generated stream name; the value is the Stream
	 * handed to the handler.
	 */
	protected ConcurrentHashMap<String, Stream> streams = new ConcurrentHashMap<>();

	public BaseMixerStream(MixerAgent agent, boolean pVideo, WCS4Handler handler, Stream pStream, int pYAFUA) {
		this.agent = agent;
		this.video = pVideo;
		this.handler = handler;
		this.streamTemplate = pStream;
		this.audioPayloadType = pYAFUA;
	}

	@Override
	public void publish(String name) {
		Stream stream = streamTemplate.clone();
		// For example, a template named "mix" and the name "a" give "mix-a"; replaceAll treats the
		// delimiter setting as a regex and strips every match.
		stream.setName(stream.getName() + "-" + name.replaceAll(Settings.MIXER_AUTO_CREATE_DELIMITER.getValue(), ""));
		stream.setMediaSessionId(UUID.randomUUID().toString());
		stream.setSdp(video? agent.getSdp() : agent.getAudioSdp());
		stream.setRecord(false);
		handler.publishStream(agent, stream);
		// The entry is stored only after publishStream returns, so a publish that throws leaves no
		// record.
		streams.put(name, stream);
	}

	@Override
	public Set<String> getStreamNames() {
		return new HashSet<>(streams.keySet());
	}

	@Override
	public void sendAudioSenderReport(long ntpTimeStamp, long rtpTimeStamp, long packetCount, Stream stream) {
		handler.playRtcpAudio(agent, stream, MixerAgent.fakeAddress,
				MixerAgent.createSenderReport(ntpTimeStamp, rtpTimeStamp, packetCount));
	}

	@Override
	public void sendVideoSenderReport(long ntpTimeStamp, long rtpTimeStamp, long packetCount, Stream stream) {
		handler.playRtcpVideo(agent, stream, MixerAgent.fakeAddress,
				MixerAgent.createSenderReport(ntpTimeStamp, rtpTimeStamp, packetCount));
	}

	@Override
	public void playRtpPackets(List<RtpPacket> packets, Stream stream) {
		for (RtpPacket packet : packets) {
			if (packet.getPayloadType() == audioPayloadType) {
				handler.playAudioRtpPacket(agent, stream, MixerAgent.fakeAddress, packet);
			} else {
				if (video) {
					// With the video flag set, each non-audio packet is cloned before it is handed
					// over; otherwise the original object is passed.
					handler.playVideoRtpPacket(agent, stream, MixerAgent.fakeAddress, packet.clone());
				} else {
					handler.playVideoRtpPacket(agent, stream, MixerAgent.fakeAddress, packet);
				}
			}
		}
	}

	@Override
	public void unpublishAll() {
		// ConcurrentHashMap key sets tolerate removal during iteration, so the subclass unpublish
		// can remove entries while this loop runs.
		for (String stream : streams.keySet()) {
			unpublish(stream);
		}
	}

	protected String findStreamKey(String pName) {
		String key = null;
		for (Map.Entry<String, Stream> entry : streams.entrySet()) {
			// Match on the whole generated name, as publish builds it; here replace is literal,
			// unlike the regex used in publish.
			if (entry.getValue().getName().equals(streamTemplate.getName() + "-" + pName.replace(Settings.MIXER_AUTO_CREATE_DELIMITER.getValue(), ""))) {
				key = entry.getKey();
				break;
			}
		}
		return key;
	}

	@Override
	public void processEvent(String name, StreamEvent pEvent, String pStreamName) {
		Stream stream = streams.get(name);
		if(stream == null) return;

		StreamEvent dzeEventClone = pEvent.clone();
		// The session id is never set in publish, so it is the one carried over from the template
		// clone.
		MediaWCSClient client = (MediaWCSClient) WCSClients.getInstance().findByClientId(stream.getSessionId());
		Map payload;
		// The payload is copied into a new map, so adding streamName leaves the caller's event
		// payload untouched.
		if (dzeEventClone.getPayload() == null) {
			payload = new HashMap();
		} else {
			payload = new HashMap(dzeEventClone.getPayload());
		}
		payload.put("streamName", pStreamName);
		dzeEventClone.setPayload(payload);
		dzeEventClone.setMediaSessionId(stream.getMediaSessionId());
		client.processStreamEvent(dzeEventClone);
	}
}
