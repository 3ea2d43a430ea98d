/*
 * Watches incoming audio and video sync times against a wall clock started at the first time seen
 * from either track. updateAudio and updateVideo store the newest time for their track and then
 * rerun the deviation check, which compares each stored time with the clock's projected position.
 * When a track is off by more than the threshold, the note goes to the debug log, and to the
 * remote event logger for the stream last given to setStream when the SampleCounter gate allows;
 * an in-range check resets the gate.
 */
package com.norvanix.media.stats;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SampleCounter;
import com.norvanix.rels.event.SessionState;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import org.slf4j.Logger;

public class AvSyncMonitor implements Named{
	
	private final Logger logger;
	/**
	 * Allowed gap in ms between a track's time and the clock, read from settings once per monitor.
	 */
	private long threshold = Settings.STATS_INCOMING_STREAM_MONITOR_DEVIATION_THRESHOLD.getValue().intValue();
	private SyncClock clock = new SyncClock();
	/**
	 * -1 means no sample yet for this track; hasAudio, hasVideo and getDrift all rely on it.
	 */
	private long audioTs = -1;
	private long videoTs = -1;
	private String name;
	private Stream stream;
	private SampleCounter gate = new SampleCounter();
	
	public AvSyncMonitor(String name, Logger logger) {
		this.logger = logger;
		this.name = name;
	}

	public void setStream(Stream stream) {
		this.stream = stream;
	}

	public boolean hasAudio() {
		return audioTs != -1;
	}
	
	public boolean hasVideo() {
		return videoTs != -1;
	}
	
	public void updateAudio(long ts) {
		if (!clock.isSet()) {
			clock.start(ts);
		}
		audioTs = ts;
		check();
	}

	public void updateVideo(AbstractDepacketizer depack) {
		// A frame's sequence number holds its sync time in ms, the scale of the audio sync time.
		long ts = depack.getSeqNumber();
		if (!clock.isSet()) {
			clock.start(ts);
		}
		videoTs = ts;
		check();
	}
	
	public void check() {
		checkDeviation();
	}

	/**
	 * Audio minus video: audio at 5000 and video at 4800 gives 200, positive when audio leads; 0
	 * until both tracks have a time.
	 */
	public int getDrift() {
		if (audioTs != -1 && videoTs != -1) {
			return (int) (audioTs - videoTs);
		} else {
			return 0;
		}
	}
	
	private void checkDeviation() {
		long now = clock.getTime();
		// A track with no time yet gets exactly the threshold, which fails the strictly-greater
		// test and is never reported. Example: clock started at 1000 and now at 1500; audio at
		// 1200 gives -300, so with threshold 200 the note is Slow audio 300.
		long audio = audioTs != -1 ? audioTs - now : threshold;
		long video = videoTs != -1 ? videoTs - now : threshold;
		String detail = null;
		if (Math.abs(audio) > threshold) {
			detail = audio < 0 ? "Slow audio " + (-audio) : "Fast audio " + audio;
		}
		// Checked after audio, so when both tracks are out of range the video note replaces the
		// audio one.
		if (Math.abs(video) > threshold) {
			detail = video < 0 ? "Slow video " + (-video) : "Fast video " + video;
		}
		if (detail != null) {
			if (gate.tick()) {
				RemoteEventLogger.getInstance().logStreamEvent(stream, SessionState.SYNC_DEVIATION, detail);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(detail);
			}
		} else {
			gate.reset();
		}
	}
	
	@Override
	public String getName4() {
		return name;
	}
	
	class SyncClock {
		private long offset = -1;
		private long startMillis = -1;
		
		public long getTime() {
			// An offset of -1 marks an unstarted clock, which reads 0; start(-1) therefore leaves
			// it unstarted.
			if (offset == -1) {
				return 0;
			} else {
				// Elapsed wall time plus the first timestamp: started at 1000, 250 ms later this
				// returns 1250.
				return (System.currentTimeMillis() - startMillis) + offset;
			}
		}
		
		public void start(long millis) {
			offset = millis;
			startMillis = System.currentTimeMillis();
		}
		
		public boolean isSet() {
			return offset != -1;
		}
		
	}
}
