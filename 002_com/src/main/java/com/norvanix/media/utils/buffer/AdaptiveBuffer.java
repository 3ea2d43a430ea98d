package com.norvanix.media.utils.buffer;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of A-V buffer, that provides adaptive buffering for playback
 *
 * @param <T> audio item type
 * @param <S> video item type
 */
public class AdaptiveBuffer<T, S> implements MediaBuffer<T, S> {

	private static final Logger log = LoggerFactory.getLogger(AdaptiveBuffer.class);

	enum State {
		BUFFERING,
		HOLD
	}

	/**
	 * Window sizes and the polling time are in the same units as the queued timestamps.
	 */
	private final long startSize;
	private final long maxSize;
	private final long pollingTime;
	private final double growthFactor;
	/**
	 * A negative value allows unlimited rebufferings.
	 */
	private final int maxBufferings;
	private long currentSize;
	private int starvations;
	private boolean hasAudio = false;
	private boolean hasVideo = false;
	private long lastBufferedTime;

	private boolean running = true;
	private PlaybackClock playbackClock = new PlaybackClock();
	private PlaybackClock bufferingClock = new PlaybackClock();
	private BufferListener<T, S> listener;
	private Thread worker;
	/**
	 * Keyed by timestamp so that draining always plays the oldest item first.
	 */
	private TreeMap<Long, T> audioQueue = new TreeMap<Long, T>();
	private TreeMap<Long, S> videoQueue = new TreeMap<Long, S>();
	private final Object audioLock = new Object();
	private final Object videoLock = new Object();
	private State state;

	/**
	 * Create new buffer
	 * 
	 * @param startSize initial size of buffering window in ms
	 * @param maxSize max size of buffering window in ms
	 * @param pollingTime time between polls of AV containers in ms
	 * @param buffegringsLimit limit of allowed bufferings
	 */
	public AdaptiveBuffer(long startSize, long maxSize, long pollingTime, int buffegringsLimit) {
		this.startSize = startSize;
		this.maxSize = maxSize;
		this.pollingTime = pollingTime;
		this.currentSize = this.startSize;
		this.maxBufferings = buffegringsLimit;
		this.lastBufferedTime = -1;
		this.growthFactor = 0.25d;
		this.starvations = 0;
		setState(State.BUFFERING);

	}

	/**
	 * Start buffer's polling
	 */
	public void start() {
		if (worker != null) {
			return;
		}
		// A second call to start() does nothing while a worker exists.
		worker = new Thread(this);
		worker.setName("AdaptiveBuffer-" + worker.getName());
		worker.start();
	}

	/**
	 * Poll AV containers for data to play
	 */
	public void run() {
		try {
			// running is only cleared by stop(); the loop then ends after its current sleep.
			while (running) {
				drain();
				Thread.sleep(pollingTime);
			}
		} catch (InterruptedException e) {
			log.error("Interrupted", e);
		} catch (Exception e) {
			log.error("Failed", e);
		}
	}

	/**
	 * Drain data from buffer
	 */
	private void drain() {

		updateState();

		switch (state) {
		case BUFFERING:
			break;
		case HOLD:
			// Everything whose timestamp is at or before the playback clock is released in one
			// pass, so a late poll catches up at once.
			long ts = playbackClock.currentTime();

			synchronized (audioLock) {
				while (!audioQueue.isEmpty() && ts >= audioQueue.firstKey()) {
					if (log.isDebugEnabled()) {
						log.debug("play audio from buffer, buffer size " + audioBuffered());
					}
					Map.Entry<Long, T> e = audioQueue.pollFirstEntry();
					if (listener != null) {
						listener.onAudio(e.getKey(), e.getValue());
					}
				}
			}

			synchronized (videoLock) {
				while (!videoQueue.isEmpty() && ts >= videoQueue.firstKey()) {
					Map.Entry<Long, S> e = videoQueue.pollFirstEntry();
					if (log.isDebugEnabled()) {
						log.debug("play video from buffer, buffer size " + videoBuffered());
					}
					if (listener != null) {
						listener.onVideo(e.getKey(), e.getValue());
					}
				}
			}
			break;
		}

	}

	/**
	 * Update buffer state
	 */
	private void updateState() {

		switch (state) {
		case BUFFERING:

			// In BUFFERING nothing plays until every source seen so far holds at least currentSize
			// of media.
			if (hasEnoughBuffered(currentSize)) {

				if (log.isDebugEnabled()) {
					log.debug("Buffered audio:" + audioBuffered() + " video:" + videoBuffered());
				}

				// bufferingClock is set only after a starvation, so the window grows on
				// rebuffering only and not on the first fill. Example: 100 becomes 125, then 156,
				// capped at maxSize.
				if (bufferingClock.hasTime()) {
					lastBufferedTime = Math.max(lastBufferedTime, bufferingClock.currentTime());
					bufferingClock.reset();
					// increase buffering window a bit
					currentSize = Math.min(maxSize, currentSize + (long) (currentSize * growthFactor));
				}

				// The clock keeps its reference across a rebuffering only if it was not reset;
				// after a starvation it is re-anchored to the earliest queued timestamp.
				if (!playbackClock.hasTime()) {
					updateClock();
				}

				setState(State.HOLD);

			}

			break;
		case HOLD:
			if (isStarved()) {

				if (log.isDebugEnabled()) {
					log.debug("Buffer starving, audio:" + audioBuffered() + " video:" + videoBuffered());
					log.debug("Current buffering size " + currentSize);
				}
				// Once the limit is reached the buffer stays in HOLD and keeps playing whatever
				// arrives, with no further rebuffering.
				if (maxBufferings < 0 || starvations < maxBufferings) {
					starvations++;
					bufferingClock.setMediaTime(System.currentTimeMillis());
					playbackClock.reset();
					setState(State.BUFFERING);
				}
			}
			break;
		}

	}

	/**
	 * @return true if audio/video thread is not receiving data
	 */
	private boolean isStarved() {
		// Starved only when every seen source is empty; a source never seen is ignored.
		return (!hasVideo || videoQueue.isEmpty()) && (!hasAudio || audioQueue.isEmpty());
	}

	/**
	 * Set buffer state
	 * 
	 * @param state new state
	 */
	private void setState(State state) {
		if (log.isDebugEnabled()) {
			log.debug("Set state " + state);
		}
		this.state = state;
	}

	/**
	 * Update buffer's clock, to share reference time
	 */
	private void updateClock() {
		long audioTs = Long.MAX_VALUE;
		long videoTs = Long.MAX_VALUE;

		synchronized (audioLock) {
			if (!audioQueue.isEmpty()) {
				audioTs = audioQueue.firstKey();
			}
		}

		synchronized (videoLock) {
			if (!videoQueue.isEmpty()) {
				videoTs = videoQueue.firstKey();
			}
		}
		// Anchors playback at the earlier of the two first timestamps so neither stream starts
		// late; Long.MAX_VALUE stands for an empty queue.
		playbackClock.setMediaTime(Math.min(audioTs, videoTs));

	}

	/**
	 * Check if enough data buffered to start
	 */
	private boolean hasEnoughBuffered(long size) {
		// With no data ever put, the buffer waits in BUFFERING indefinitely.
		if (!hasVideo && !hasAudio) {
			// if no video or audio sources added - do not start
			return false;
		}
		synchronized (audioLock) {
			if (hasAudio && audioBuffered() < size) {
				return false;
			}
		}
		synchronized (videoLock) {
			if (hasVideo && videoBuffered() < size) {
				return false;
			}
		}

		return !(hasVideo && videoQueue.isEmpty()) && !(hasAudio && audioQueue.isEmpty());
	}

	private long audioBuffered() {

		synchronized (audioLock) {
			if (audioQueue.isEmpty()) {
				return 0;
			} else if (audioQueue.size() == 1) {
				// A single item counts as 1 rather than 0 so a lone item still meets a window of
				// 1.
				return 1;// one interval
			}
			// Buffered length is the timestamp span, not the item count: keys 40 and 140 give 100.
			return audioQueue.lastKey() - audioQueue.firstKey();
		}
	}

	private long videoBuffered() {
		synchronized (videoLock) {
			if (videoQueue.isEmpty()) {
				return 0;
			} else if (videoQueue.size() == 1) {
				return 1;// one interval
			}
			return videoQueue.lastKey() - videoQueue.firstKey();
		}
	}

	/**
	 * Stop buffer
	 */
	public void stop() {
		this.running = false;
	}

	/*
	 * Receivers
	 */

	@Override
	public void putAudio(long ts, T obj) {
		// After stop(), input is dropped rather than queued.
		if (!running) {
			return;
		}

		synchronized (audioLock) {
			hasAudio = true;

			// Equal timestamps would overwrite one another in the map, so a duplicate is moved to
			// the next free key: 10, 10, 10 are stored as 10, 11, 12.
			while (audioQueue.containsKey(ts)) {
				ts++;
			}

			audioQueue.put(ts, obj);

			if (log.isDebugEnabled()) {
				log.debug("Put audio to buffer. buffsize: " + audioBuffered());
			}
		}

	}

	@Override
	public void putVideo(long ts, S obj) {
		if (!running) {
			return;
		}
		synchronized (videoLock) {
			hasVideo = true;
			while (videoQueue.containsKey(ts)) {
				ts++;
			}

			videoQueue.put(ts, obj);

			if (log.isDebugEnabled()) {
				log.debug("Put video to buffer. buffsize: " + videoBuffered());
			}
		}
	}

	/**
	 * Set buffer's listener, that receives polled data
	 */
	public void setListener(BufferListener<T, S> bufferListener) {
		this.listener = bufferListener;
	}

}
