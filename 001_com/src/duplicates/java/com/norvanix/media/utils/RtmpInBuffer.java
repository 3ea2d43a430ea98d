package com.norvanix.media.utils;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.handler.wcs4.FlashStreamingHandler;
import com.norvanix.server.rtmfp.streams.PublishRequest;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jitter buffer for incoming RTMP audio and video: packets are held until each non-empty queue spans
 * initialSize ms, then released to the parent handler when the local clock reaches each packet's
 * timestamp.
 */
public class RtmpInBuffer extends FlashStreamingHandler implements Runnable {
	private static final Logger log = LoggerFactory.getLogger("RtmpInBuffer");
	
	private final long initialSize = Settings.RTMP_IN_BUFFER_INITIAL_SIZE.getValue().longValue();
	private final long pollingTime = Settings.RTMP_IN_BUFFER_POLLING_TIME.getValue().longValue();
	private boolean playing = true;
	private Clock clock = new Clock();
	private IClient client;
	private PublishRequest stream;
	/**
	 * Keyed by timestamp, so a TreeMap replays packets in timestamp order regardless of arrival
	 * order.
	 */
	private TreeMap<Integer, byte[]> audioBuffer = new TreeMap<Integer, byte[]>();
	private TreeMap<Integer, byte[]> videoBuffer = new TreeMap<Integer, byte[]>();
	private final Object audioLock = new Object();
	private final Object videoLock = new Object();

	public RtmpInBuffer(IClient client, PublishRequest stream) {
		super();
		this.client = client;
		this.stream = stream;
	}

	@Override
	public void run() {
		try {
			if (log.isDebugEnabled()) {
				log.debug("STARTED");
			}
			// wait buffer to contain some data
			while (playing && !isBufferReady()) {
				if (log.isDebugEnabled()) {log.debug("wait for data bufferization");}
				Thread.sleep(50);
			}
			// isBufferReady only returns true with a non-empty audio or video buffer, so firstKey
			// cannot throw here unless stop() ended the wait early, in which case the exception is
			// logged and the thread exits.
			synchronized (audioLock) {
				synchronized (videoLock) {
					clock.anchor(audioBuffer.isEmpty() ? videoBuffer.firstKey() : audioBuffer.firstKey());
				}
			}

			while (playing) {
				// One time sample per pass, so audio and video are released against the same
				// cutoff.
				long now = clock.now();
				
				Map.Entry<Integer, byte[]> entry;
				while (true) {
					synchronized (audioLock) {
						if (audioBuffer.isEmpty()) {break;}
						// Packets stamped in the future stay queued; the loop resumes after the
						// polling sleep.
						if (now < audioBuffer.firstKey()) {break;}
						entry = audioBuffer.pollFirstEntry();
					}
					
					if (log.isDebugEnabled()) {
						log.debug("play audio from buffer, buffer size after polling " + audioBuffer.size());
					}
					// Playback runs outside the lock so a slow handler does not block producers
					// calling onAudioPacket.
					super.playAudio(client, stream, entry.getKey(), entry.getValue());
				}
				Map.Entry<Integer, byte[]> entry1;
				while (true) {
					synchronized (videoLock) {
						if (videoBuffer.isEmpty()) {break;}
						if (now < videoBuffer.firstKey()) {break;}
						entry1 = videoBuffer.pollFirstEntry();
					}
					
					if (log.isDebugEnabled()) {
						log.debug("play video from buffer, buffer size after polling " + videoBuffer.size());
					}
					super.playVideo(client, stream, entry1.getKey(), entry1.getValue());
				}
				// A polling time of zero busy-spins with yield instead of sleeping.
				if (pollingTime == 0) {
					Thread.yield();
				} else {
					Thread.sleep(pollingTime);	
				}
			}
		} catch (InterruptedException e) {
			log.error("Interrupted", e);
		} catch (Exception e) {
			log.error("Failed", e);
		}
	}

	@Override
	public void onAudioPacket(IClient client, PublishRequest stream, int timestamp, byte[] data) {
		if (playing) {
			synchronized (audioLock) {
				// Only one bump is tried: if timestamp+1 is also taken, that packet is replaced.
				// Two packets at 100 and one at 101 leave only two entries.
				if (audioBuffer.containsKey(timestamp)) {
					timestamp ++;
				}
				audioBuffer.put(timestamp, data);
				if (log.isDebugEnabled()) {
					log.debug("Put audio to buffer. buffsize: " + audioBuffer.size());
				}
			}
		}
	}

	@Override
	public void onVideoPacket(IClient client, PublishRequest stream, int timestamp, byte[] data) {
		if (playing) {
			synchronized (videoLock) {
				if (videoBuffer.containsKey(timestamp)) {
					timestamp ++;
				}
				videoBuffer.put(timestamp, data);
				if (log.isDebugEnabled()) {
					log.debug("Put video to buffer. buffsize: " + videoBuffer.size());
				}
			}
		}
	}
	/**
	 * check buffers to contain initialSize ms
	 * @return true when every non-empty buffer is filled and at least one buffer is non-empty
	 */
	private boolean isBufferReady() {
		boolean audioEmpty;
		synchronized (audioLock) {
			// Compares the span of buffered timestamps, not packet count; with initialSize 500,
			// keys 1000..1499 are not ready, 1000..1500 are.
			if (!audioBuffer.isEmpty() && audioBuffer.lastKey() - audioBuffer.firstKey() < initialSize) {
				return false;
			}
			audioEmpty = audioBuffer.isEmpty();
		}
		synchronized (videoLock) {
			if (videoBuffer.isEmpty() ? audioEmpty : videoBuffer.lastKey() - videoBuffer.firstKey() < initialSize) {
				return false;
			}
		}
			
		return true;
	}
	
	public void stop() {
		// Only stops the loops; packets still queued are never played and new ones are ignored.
		this.playing = false;
	}
	
	
	/**
	 * <p>
	 * Simple clock used to calculate current time. User should anchor clock at
	 * the given media time, so all subsequent calls to now() return current
	 * time.
	 * </p>
	 */
	class Clock {
		private long mediaTime = -1;
		private long anchorMillis = -1;

		/**
		 * <p>
		 * Gets a media time corresponding to the current time
		 * </p>
		 * @return current time
		 */
		public long now() {
			// Until anchored, now() returns 0, so only packets stamped 0 or less would be
			// released.
			if (mediaTime == -1)
				return 0;
			// Anchored at media time 1000, 250 ms of wall time later now() gives 1250.
			long time = (System.currentTimeMillis() - anchorMillis) + mediaTime;
			return time;
		}

		/**
		 * <p>
		 * Anchor clock so all subsequent calls to {@link #now()} return media
		 * time, that corresponds to current machine's time.
		 * </p>
		 * 
		 * @param time media time in milliseconds
		 */
		public void anchor(long time) {
			mediaTime = time;
			anchorMillis = System.currentTimeMillis();
		}
	}
}
