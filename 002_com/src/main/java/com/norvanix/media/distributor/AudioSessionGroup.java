/*
 * Fans each audio frame out to every attached audio session. onAudioFrame runs the frame through
 * the single shared encoder once, then gives each session a data chunk for its media session and
 * its own copy of every RTP packet. Sessions are held in a concurrent map keyed by session id.
 * Removing the last session closes the encoder. onAudioPacket does nothing, so this group only
 * acts on raw frames.
 */
package com.norvanix.media.distributor;

import com.norvanix.rtp.packet.MediaType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.SampleRateResolver;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.utils.CodecLabels;
import com.norvanix.sdk.client.MediaClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioSessionGroup implements Distributor {

	protected Map<String, AudioSession> sessions;
	protected final String name;
	
	private AudioEncoder packetizer;
	
	private static final String LOG_NAME = "AudioSessionGroup";
	private static final Logger LOG = LoggerFactory.getLogger(LOG_NAME);
	protected Logger log;
	
	public AudioSessionGroup(AudioEncoder packetizer, MediaClient mediaClient, Codec codec, String name) {
		sessions = new ConcurrentHashMap<>();
		this.packetizer = packetizer;
		log = mediaClient.getWCSClient().getLogger(CodecLabels.describeCodec(LOG_NAME, codec));
		this.name = name;
	}

	@Override
	public void onAudioFrame(Codec codec, byte[] frame, long timecode, long timestamp) {
        int sampleRate = SampleRateResolver.resolveSampleRate(codec);
		// The sample rate comes from the codec via SampleRateResolver; the encoder may return
		// null, for example when it does not yet have a complete packet.
		List<RtpPacket> audio = packetizer.encode(frame, sampleRate, codec.getChannels(), timecode, timestamp);
		if (audio == null) {
			// A null result is dropped unless the codec is named "lost-packet". In that case a
			// single marker packet is built (payload type 9999, timestamp 0, empty payload), so
			// each session still receives one packet for the lost frame.
			if (!codec.getName().equals("lost-packet")) {
				return;
			}
			RtpPacket lost = new RtpPacket();
	        lost.setMediaType(MediaType.V2);
	        lost.setPayloadType(9999);
	        lost.setTimestamp(0);
	        lost.setPayload(new byte[0]);
			audio = new ArrayList<>(); 
			audio.add(lost);
		}
		
		// The outer loop is over sessions and the inner loop over packets, so each session gets
		// the whole list in encoder order before the next session starts. A new AudioDataChunk is
		// built for each packet and each session.
		for (AudioSession s : sessions.values()) {
			for (RtpPacket rtpPacket : audio) {
			    AudioDataChunk audioDataChunk = new AudioDataChunk(packetizer.getCodec(), rtpPacket.getPayload(), rtpPacket.getTimestamp(), rtpPacket.getSync());
                s.getMediaSession().onOutgoingAudio(audioDataChunk);
                if (log.isTraceEnabled()) {
                    log.trace(this + " Feed audio session " + s.getId() + " with packet " + rtpPacket);
                }
                log.trace("Send audio data over rtp");
                // Each session is sent its own clone, so the packet objects in the encoder's list
                // are not handed to more than one session's send path.
                RtpPacket packet = rtpPacket.clone();
                s.send(packet);
            }
		}
	}

	@Override
	public void onAudioPacket(Codec codec, RtpPacket packet) {//do nothing
	}
	
	@Override
	public void addSession(AudioSession session) {
		sessions.put(session.getId(), session);
	}

	@Override
	public boolean removeSession(String id) {
		// Removing an unknown id still runs the emptiness check. The method returns true only when
		// no sessions remain, and the encoder is closed at that point.
		sessions.remove(id);
		if (sessions.isEmpty()) {
			//close the codec
			if (packetizer != null) {
				packetizer.close();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return sessions.isEmpty();
	}

	@Override
	public boolean containsSession(String id) {
		return sessions.containsKey(id);
	}

	@Override
	public Collection<AudioSession> getSessions() {
		// This is a read-only live view over the concurrent map, so it reflects later adds and
		// removals.
		return Collections.<AudioSession>unmodifiableCollection(sessions.values());
	}

	@Override
	public Collection<String> getSessionIds() {
		return Collections.unmodifiableCollection(sessions.keySet());
	}

    @Override
    public Codec getCodec() {
        if (packetizer != null) {
            return packetizer.getCodec();
        }
        return null;
    }

    @Override
	public String getName2() {
		// Builds the name from the encoder codec's name and the group name, for example codec
		// "opus" and name "room1" give "AudioDistributor-opus-room1".
		return "AudioDistributor-" + getCodec().getName() + "-" + name;
	}

    @Override
    public boolean isProxy() {
        return false;
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// With no encoder the group describes itself as a proxy.
		if (packetizer != null) {
			builder.append("GROUP " + packetizer.getName() + "\n");
		} else {
			builder.append("GROUP PROXY\n");
		}
		builder.append("sessions size: " + sessions.size() + "\n");
		return builder.toString();
	}
}
