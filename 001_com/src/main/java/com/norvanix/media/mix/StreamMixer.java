/*
 * Tracks the inputs fed into a mixer, keyed by stream name, in two stages. add or
 * addStreamWithState first registers a pending session under a lock. The first getOrCreateStream
 * for that name then consumes the pending entry and builds a MixerInput, which it stores in the
 * concurrent streams map. Names without a pending entry get the shared NULL_STREAM, which is never
 * stored. remove and close shut inputs down, and the getters hand the mixers the audio and video
 * streams of the live inputs.
 */
package com.norvanix.media.mix;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.mixer.streams.AudioPacket;
import com.norvanix.media.mixer.streams.AudioSample;
import com.norvanix.media.mix.streams.NullMixerInput;
import com.norvanix.media.mixer.streams.MixerInput;
import com.norvanix.media.mixer.streams.VideoChunk;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.MixerSessionStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamMixer {
	protected static final Logger log = LoggerFactory.getLogger(StreamMixer.class);
	/**
	 * Placeholder input with its own fresh clock and a zero offset, returned for any name that has
	 * no pending session.
	 */
	protected final MixerInput NULL_STREAM;
	protected final ConcurrentHashMap<String, MixerInput> streams = new ConcurrentHashMap<String, MixerInput>();
	/**
	 * Plain HashMap, so each access is guarded by lock; an entry lives only until createStream or
	 * remove takes it out.
	 */
	protected final Map<String, PendingSession> pendingMediaSessions = new HashMap<String, PendingSession>();
	protected final MixerClock clock;
	protected final Object lock = new Object();

	protected final MixerConfig config;
	
	public static class PendingSession {
		public final String sessionId;
		public final boolean audioAdvertised;
		public final boolean videoAdvertised;
		/**
		 * Optional state: null means the input's default audio level or video mute is left
		 * unchanged.
		 */
		private Integer audioLevel;
		private Boolean videoMuted;
		
		public PendingSession(String sessionId, boolean audioAdvertised, boolean videoAdvertised) {
			this.sessionId = sessionId;
			this.audioAdvertised = audioAdvertised;
			this.videoAdvertised = videoAdvertised;
		}
		public PendingSession(String sessionId, boolean audioAdvertised, boolean videoAdvertised, Integer audioLevel, Boolean videoMuted) {
			this(sessionId, audioAdvertised, videoAdvertised);
			this.audioLevel = audioLevel;
			this.videoMuted = videoMuted;
		}
	}
	
	public StreamMixer(MixerClock clock, MixerConfig config) {
		this.clock = clock;
		this.config = config;
		NULL_STREAM = new NullMixerInput(new MixerClock(), 0L, "NULL_STREAM", config);
	}
	
	public MixerInput getOrCreateStream(String stream, long timestamp) {
		MixerInput input = streams.get(stream);
		if (input == null) {
			input = createStream(stream, timestamp);
		}
		return input;
	}
	
	public MixerInput getStream(String stream) {
		return streams.get(stream);
	}
	MixerInput findStreamBySession(String sessionId) {
		MediaSession s = SessionManager.getInstance().getSession(sessionId);
		return (s != null) ? getStream(s.getId()) : null;
	}
	
	protected MixerInput createStream(String stream, long timestamp) {
		MixerInput input;
		PendingSession session;
		synchronized (lock) {
			// Removing under the lock lets each pending entry build at most one input; later
			// lookups are served from streams by getOrCreateStream.
			session = pendingMediaSessions.remove(stream);
		}
		if (session != null) {
			MediaSession mediaSession = SessionManager.getInstance().getSession(stream);
			boolean audio = false;
			boolean useAudioFrames = false;
			boolean showSeparateAudioFrame = config.isMixerShowSeparateAudioFrame();
			// Both flags stay false unless the session is known and the config uses SDP state, and
			// a component counts only if both the media session and the pending entry advertised
			// it. With separate audio frames disabled and video advertised by both, useAudioFrames
			// is true; with neither, it is false.
			if (mediaSession != null && config.isMixerUseSdpState()) {
				audio = mediaSession.audioComponentWasAdvertised() &&  session.audioAdvertised;
				boolean video = mediaSession.videoComponentWasAdvertised() &&  session.videoAdvertised;
				useAudioFrames = showSeparateAudioFrame || video;
			}

			input = createStreamInstance(stream, timestamp, session.sessionId, audio, useAudioFrames, session.audioLevel, session.videoMuted);
		} else {
			if (log.isDebugEnabled()) log.debug("Returning NULL_STREAM for "+ stream);
			input = NULL_STREAM;
		}
		return input;
	}

	private MixerInput createStreamInstance(String stream, long timestamp, String sessionId, boolean audio, boolean useAudioFrames, Integer audioLevel, Boolean videoMuted) {
		// The input's offset is the caller's timestamp minus the mixer clock's current time, so
		// 5000 against a clock at 1200 gives 3800.
		MixerInput input = new MixerInput(clock, timestamp - clock.getTime(), stream, sessionId, audio, useAudioFrames, config);
		if (audioLevel != null) {
			// Checked after the input is constructed but before it is put into streams, so an
			// out-of-range level such as 101 or -1 leaves no stored input; 0 and 100 pass.
			if (audioLevel > 100 || audioLevel < 0) {
				throw new IllegalArgumentsException("Audio level must be in range [0-100]");
			}
			input.setAudioLevel(audioLevel);
		}
		if (videoMuted != null) {
			input.setVideoMuted(videoMuted);
		}
		streams.put(stream, input);
		if (log.isDebugEnabled()) log.debug("Create stream "+ stream);
		return input;
	}

	public void add(String stream, String sessionId, boolean audio, boolean video) {
		if (log.isDebugEnabled()) log.debug("Add stream "+stream);
		synchronized (lock) {
			// A later add for the same name replaces the earlier pending entry.
			pendingMediaSessions.put(stream, new PendingSession(sessionId, audio, video));
		}
	}

	void addStreamWithState(String stream, String sessionId, boolean audio, boolean video, Integer audioLevel, Boolean videoMuted) {
		if (log.isDebugEnabled()) log.debug("Add stream "+stream);
		synchronized (lock) {
			pendingMediaSessions.put(stream, new PendingSession(sessionId, audio, video, audioLevel, videoMuted));
		}
	}

	public void remove(String stream) {
		if (log.isDebugEnabled()) log.debug("Remove stream "+stream);
		synchronized (lock) {
			pendingMediaSessions.remove(stream);
		}
		// Clears both the pending and the live entry, so a name removed before its first lookup
		// never gets an input.
		MixerInput input = streams.remove(stream);
		if (input != null)
			input.close();
	}
	
	public void close() {
		if (log.isDebugEnabled()) log.debug("Close");
		for (MixerInput input : streams.values()) {
			input.close();
		}
		streams.clear();
	}
	
	Collection<MixerInput> getStreams() {
		// Returns the map's live values view, which reflects later additions and removals.
		return streams.values();
	}

	Enumeration<String> getStreamNames() {
		return streams.keys();
	}
	
	List<MixerSessionStatus> getSessionStatuses(final Collection<String> skipNames) {
		final ArrayList<MixerSessionStatus> statuses = new ArrayList<MixerSessionStatus>();
		// Parallelism threshold Long.MAX_VALUE keeps the lambda on the calling thread, as statuses
		// is a plain ArrayList.
		streams.forEach(Long.MAX_VALUE, (stream, input) -> {
			// The last field is true when the input's last name is not in skipNames.
			statuses.add(new MixerSessionStatus(stream, input.getAudioLevel(), input.isFeedingSessionVideoMuted(),
					input.getLastName(), !skipNames.contains(input.getLastName())));
		});
		return statuses;
	}
	
	public List<MixStream<AudioPacket, AudioSample>> getAudioStreams() {
		ArrayList<MixStream<AudioPacket, AudioSample>> result = new ArrayList<MixStream<AudioPacket, AudioSample>>();
		for (MixerInput input : streams.values()) {
			if (input.hasAudioStream())
				result.add(input.getAudioStream());
		}
		return result;
	}

	public List<MixStream<VideoChunk, VideoChunk>> getVideoStreams() {
		ArrayList<MixStream<VideoChunk, VideoChunk>> result = new ArrayList<MixStream<VideoChunk, VideoChunk>>();
		for (MixerInput input : streams.values()) {
			if (input.hasVideoStream())
				result.add(input.getVideoStream());
		}
		return result;
	}

	List<MixStream<AudioPacket, AudioSample>> getAudioStreamsFor(Collection<String> skipNames) {
		ArrayList<MixStream<AudioPacket, AudioSample>> result = new ArrayList<MixStream<AudioPacket, AudioSample>>();
		for (MixerInput input : streams.values()) {
			// Keeps only inputs that have audio and whose last name is in skipNames, the opposite
			// selection from the inclusion flag in getSessionStatuses.
			if (skipNames.contains(input.getLastName()) && input.hasAudioStream())
				result.add(input.getAudioStream());
		}
		return result;
	}

	List<MixStream<VideoChunk, VideoChunk>> getVideoStreamsFor(Collection<String> skipNames) {
		ArrayList<MixStream<VideoChunk, VideoChunk>> result = new ArrayList<MixStream<VideoChunk, VideoChunk>>();
		for (MixerInput input : streams.values()) {
			if (skipNames.contains(input.getLastName()) && input.hasVideoStream())
				result.add(input.getVideoStream());
		}
		return result;
	}

	public boolean isEmpty() {
		return streams.isEmpty();
	}
	
}
