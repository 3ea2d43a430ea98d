package com.norvanix.media.utils;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.rtp.PacketSink;
import com.norvanix.sdk.setting.Settings;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jitter buffer for RTP packets: reorders by sequence number and releases each to its sink once
 * the local clock reaches the packet's sync time (ms).
 */
public class RtpInBuffer extends Thread {
	private static final Logger log = LoggerFactory.getLogger("RtpInBuffer");
	
	/**
	 * Wrap-aware order: 0xFFFF sorts before 0x0000 because their difference masks to 1, under half
	 * the range. Keys equal in the low 16 bits count as duplicates.
	 */
	private static Comparator<Integer> sequenceComparator = new Comparator<Integer>() { // compares 16-bit sequence numbers with wrap-around
		public int compare(Integer o1, Integer o2) {
			if ((o1 & 0xFFFF) == (o2 & 0xFFFF)) {
				return 0;
			}
			// A difference of exactly 0x8000 compares as -1 both ways, so such a pair has no
			// consistent order.
			return ((o1 - o2) & 0xFFFF) < 0x8000 ? 1 : -1;
		}
	};
	// in milliseconds
	private final int initialSize = Settings.RTP_IN_BUFFER_INITIAL_SIZE.getValue().intValue();
	private final long pollingTime = Settings.RTP_IN_BUFFER_POLLING_TIME.getValue().longValue();
	private final Object audioLock = new Object();
	private final Object videoLock = new Object();
	private boolean running = true;
	private Clock clock = new Clock();
	private Clock audioClock = new Clock();
	private TreeMap<Integer, RtpPacket> audioBuffer = new TreeMap<Integer, RtpPacket>(sequenceComparator);
	private TreeMap<Integer, RtpPacket> videoBuffer = new TreeMap<Integer, RtpPacket>(sequenceComparator);
	private PacketSink audioSink;
	private PacketSink videoSink;
	
	public RtpInBuffer() {
	}
	
	public void setAudioSink(PacketSink audioSink) {
		this.audioSink = audioSink;
	}
	
	public void setVideoSink(PacketSink videoSink) {
		this.videoSink = videoSink;
	}
	
	@Override
	public void run() {
		try {
			if (log.isDebugEnabled()) {
				log.debug("STARTED");
			}

			// wait buffer to contain some data
			while (running && !isBufferReady()) {
				if (log.isDebugEnabled()) {log.debug("wait for data bufferization");}
				Thread.sleep(50);
			}
			// anchor each stream's clock to the first buffered packet of that stream
			synchronized (audioLock) {
				if (!audioBuffer.isEmpty()) {
					audioClock.anchor(audioBuffer.firstEntry().getValue().getSyncTime());
				}
			}
			synchronized (videoLock) {
				if (!videoBuffer.isEmpty()) {
					clock.anchor(videoBuffer.firstEntry().getValue().getSyncTime());
				}
			}

			while (running) {
				synchronized (audioLock) {
					if (audioClock.mediaTime == -1 && !audioBuffer.isEmpty()) {
						audioClock.anchor(audioBuffer.firstEntry().getValue().getSyncTime());
					}
				}
				synchronized (videoLock) {
					if (clock.mediaTime == -1 && !videoBuffer.isEmpty()) {
						clock.anchor(videoBuffer.firstEntry().getValue().getSyncTime());
					}
				}
				long now = clock.now();
				long audioNow = audioClock.now();
				if (log.isDebugEnabled()) {log.debug("Current time - " + now);}

				Map.Entry<Integer, RtpPacket> entry;
				while (true) {
					synchronized (audioLock) {
						if (audioBuffer.isEmpty()) {break;}
						// Release is gated by timestamp while order follows sequence number; a
						// packet with a later timestamp at the head holds back everything behind
						// it.
						if (audioNow < audioBuffer.firstEntry().getValue().getSyncTime()) {break;}
						entry = audioBuffer.pollFirstEntry();
					}
					if (log.isDebugEnabled()) {
						log.debug("play audio from buffer, buffer size after polling " + audioBuffer.size());
					}
					// A missing sink drops released packets instead of keeping them.
					if (audioSink != null) {
						audioSink.handle(entry.getValue());
					}
				}
				Map.Entry<Integer, RtpPacket> entry1;
				while (true) {
					synchronized (videoLock) {
						if (videoBuffer.isEmpty()) {break;}
						if (now < videoBuffer.firstEntry().getValue().getSyncTime()) {break;}
						entry1 = videoBuffer.pollFirstEntry();
					}
					if (log.isDebugEnabled()) {
						log.debug("play video from buffer, buffer size after polling " + videoBuffer.size());
					}
					if (videoSink != null) {
						videoSink.handle(entry1.getValue());
					}
				}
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

	public void putAudio(RtpPacket p) {
		if (running) {
			synchronized (audioLock) {
				// A packet with the same sequence number replaces the one already queued.
				audioBuffer.put(p.getSequenceNumber(), p);
				if (log.isDebugEnabled()) {
					log.debug("Put audio to buffer. buffsize: " + audioBuffer.size() + " " + p.getTimestamp());
				}
			}
		}
	}

	public void putVideo(RtpPacket p) {
		if (running) {
			synchronized (videoLock) {
				videoBuffer.put(p.getSequenceNumber(), p);
				if (log.isDebugEnabled()) {
					log.debug("Put video to buffer. buffsize: " + videoBuffer.size() + " " + p.getTimestamp());
				}
			}
		}
	}
	/**
	 * check buffers to contain initialSize ms
	 * @return true when either audio or video buffer is filled
	 */
	private boolean isBufferReady() {
		
		// Locks are always taken audio then video; any other code holding both must use the same
		// order to avoid deadlock.
		synchronized (audioLock) {
			synchronized (videoLock) {
				if ((audioBuffer.isEmpty() || audioBuffer.lastEntry().getValue().getSyncTime() - audioBuffer.firstEntry().getValue().getSyncTime() <= initialSize) &&
						(videoBuffer.isEmpty() || videoBuffer.lastEntry().getValue().getSyncTime() - videoBuffer.firstEntry().getValue().getSyncTime() <= initialSize)) {
					return false;
				}
			}
		}
			
		return true;
	}
	
	public void stopBuffering() {
		// Pending packets are abandoned; the thread exits after its current pass.
		this.running = false;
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
			if (mediaTime == -1)
				return 0;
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
