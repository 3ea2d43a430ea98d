package com.norvanix.media.mixer;

import com.norvanix.net.rtp.RtpPacket;
import com.norvanix.media.mix.AVMixer;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.MixerSessionStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic interface for mixing of several streams
 */
public interface Mixer {

	Logger log = LoggerFactory.getLogger(Mixer.class);

	/**
	 * Root mixer instance name
	 */
	String ROOT_MIXER_NAME = "ROOT";

	/**
	 * Method to inject audio stream into mixer instance
	 *
	 * @param sessionId Session ID
	 * @param audioChunk Actual raw audio chunk
	 * @param streamId Stream ID
	 */
	void onAudio(String sessionId, AudioDataChunk audioChunk, String streamId);

	/**
	 * Method to inject video stream into mixer instance
	 *
	 * @param sessionId Session ID
	 * @param decoderResult Decoding result
	 * @param streamId Stream ID
	 */
	void onVideo(String sessionId, DecoderResult decoderResult, String streamId);

	/**
	 * Get mixer video buffer size
	 */
	long getVideoBufferSize(String sessionId);
	
	/**
	 * Get mixer audio buffer size
	 */
	long getAudioBufferSize(String sessionId);
	
	/**
	 * Returns name to identify this mixer
	 * 
	 * @return Identifier
	 */
	String getIdentifier();

	/**
	 * Generic close method. Called to release
	 * all resources.
	 */
	void close();

	/**
	 * Mix method. Returns the mixed media
	 * as RTP packets.
	 */
	List<RtpPacket> mix(Set<String> skipStreams);
	
	/**
	 * MCU mixing method. Used to perform mixing of 
	 * media streams into RTP packets.
	 *
	 * @return Mixed RTP packets by stream
	 */
	Map<String, List<RtpPacket>> mixMCU(Set<String> skipStreams);
	
	List<MixerSessionStatus> getMediaSessions();

	/**
	 * Returns mixer config
	 */
	MixerConfig getConfig();
	
	/**
	 * Adds new session to the mixer
	 */
	default void addMediaSession(String sessionId, String streamId, boolean hasAudio, boolean hasVideo) {
		addMediaSession(sessionId, streamId, streamId, hasAudio, hasVideo);
	}

	/**
	 * Adds new session to the mixer
	 */
	default void addMediaSession(String sessionId, String streamId, String resourceId, boolean hasAudio, boolean hasVideo) {
		addMediaSession(sessionId, streamId, hasAudio, hasVideo);
	}

	/**
	 * Adds new session to the mixer
	 */
	default void addMediaSessionWithConstraints(String sessionId, String streamId, String resourceId, boolean hasAudio,
										 boolean hasVideo, Integer limit, Boolean forced) {
		addMediaSession(sessionId, streamId, hasAudio, hasVideo);
	}
	
	/**
	 * Remove session from the mixer
	 */
	void removeMediaSession(String sessionId, String streamId);
	
	/**
	 * Returns optional SDP for this mixer
	 */
	String getSdp();
	
	/**
	 * Returns optional Audio SDP for this mixer
	 */
	String getAudioSdp();
	
	/**
	 * Checks if the mixer is ready for mixing
	 */
	boolean isReadyForMix();
	
	int getAudioPt();
	
	int getVideoPt();

	void setStreamConstraints(String streamId, Integer limit, Boolean forced);

	/**
	 * Realtime configs get AVMixer, all others MediaMixer.
	 */
	static Mixer createMixer(MediaClient mediaClient, MixerIdleListener listener, MixerConfig config) {
		if (config.isMixerRealtime()) {
			if (log.isDebugEnabled()) log.debug("Initializing realtime mixer");
			return new AVMixer(mediaClient, listener, config);
		} else {
			if (log.isDebugEnabled()) log.debug("Initializing non-realtime mixer");
			return new MediaMixer(mediaClient, listener, config);
		}
	}
}
