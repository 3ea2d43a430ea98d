/*
 * Keeps the sliding window of HLS media segments for one rendition and renders the media playlist
 * text. addSegment appends a segment and, once the window holds HLS_LIST_SIZE segments, first
 * drops the oldest one, advancing the media sequence and possibly the discontinuity sequence, and
 * recomputing the target duration. Dropped segment files are deleted at once or after passing
 * through a bounded hold queue. write renders only when at least HLS_MIN_LIST_SIZE segments exist
 * and caches the result for getPlaylist. Durations are in milliseconds and are divided by 1000 for
 * the tags.
 */
package com.norvanix.media.output.hls.playlist;

import com.norvanix.media.output.hls.Segment;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
	private static final String RETURN = "\n";
	private static final String COMMA = ",";
	private static final String M3U = "#EXTM3U";
	private static final String VERSION = "#EXT-X-VERSION:";
	private static final String TARGETDURATION = "#EXT-X-TARGETDURATION:";
	private static final String SEQUENCE = "#EXT-X-MEDIA-SEQUENCE:";
	private static final String INF = "#EXTINF:";
	private static final String DISCONTINUITY = "#EXT-X-DISCONTINUITY";
	private static final String DISCONTINUITY_SEQUENCE = "#EXT-X-DISCONTINUITY-SEQUENCE:";
	private static final String GAP = "#EXT-X-GAP";
	private final static String TRAILING_END = "#EXT-X-ENDLIST";

	private final int maxSegments = Settings.HLS_LIST_SIZE.getValue();
	private final int minSegments = Settings.HLS_MIN_LIST_SIZE.getValue();
	List<Segment> segments = new ArrayList<Segment>();
	private List<Segment> holdSegmentsList = new ArrayList<Segment>();
	private final int holdSegmentsSize = Settings.HLS_HOLD_SEGMENTS_SIZE.getValue();
	private final boolean holdSegments = Settings.HLS_HOLD_SEGMENTS_BEFORE_DELETE.getValue();

	private final int version = Settings.HLS_VERSION.getValue();
	private long targetDuration = 0;
	private long mediaSequence = 0;
	private long discontinuitySequence = 0;

	private String playlist;

	public Playlist(long targetDuration) {
		this.targetDuration = targetDuration;
	}

	/**
	 * This returns the segment dropped from the window, or null; unlike write it is not
	 * synchronized.
	 */
	public Segment addSegment(Segment segment) {
		Segment cutBehind = null;
		// Dropping the oldest segment advances the media sequence, and also the discontinuity
		// sequence if that segment was written with a discontinuity tag. This keeps players aligned when the
		// window slides.
		if (segments.size() >= maxSegments) {
			cutBehind = segments.remove(0);
			holdSegment(cutBehind);
			mediaSequence++;
			// The target duration is reset and recomputed over the remaining segments and the new
			// one, so it can shrink once a long segment leaves. For example, a full window of
			// 6000, 4000 and 4000 ms plus a new 4000 ms segment drops 6000, and the target becomes
			// 4000.
			targetDuration = 0;
			// When discontinuities are enabled globally, every segment is written with the tag, so
			// every drop advances the counter.
			if (Settings.HLS_DISCONTINUITY_ENABLED.getValue() || !cutBehind.isContinuous())
				discontinuitySequence++;
			for (Segment s : segments)
				updateTargetDuration(s.getDuration());
		}

		segments.add(segment);
		updateTargetDuration(segment.getDuration());

		return cutBehind;
	}

	private void updateTargetDuration(long duration ) {
		targetDuration = Math.max(targetDuration, duration);
	}
	
	public synchronized String write() {
		if (segments.size() >= minSegments) {
			StringBuilder sb = new StringBuilder();
			sb.append(M3U).append(RETURN);
			sb.append(VERSION).append(version).append(RETURN);
			// The millisecond maximum is rounded up to whole seconds, so 4001 ms is written as 5.
			sb.append(TARGETDURATION).append((int)Math.ceil(targetDuration/1000.0)).append(RETURN);
			sb.append(SEQUENCE).append(mediaSequence).append(RETURN);
			sb.append(DISCONTINUITY_SEQUENCE).append(discontinuitySequence).append(RETURN);
			for (Segment segment : segments) {
				if (Settings.HLS_DISCONTINUITY_ENABLED.getValue()) {
					sb.append(DISCONTINUITY).append(RETURN);
				} else {
					if (!segment.isContinuous()) {
						sb.append(DISCONTINUITY).append(RETURN);
					} else if (segment.isHasGap() && version >= 8) {
						sb.append(GAP).append(RETURN);
					}
				}

				sb.append(INF).append(segment.getDuration()/1000.0).append(COMMA).append(RETURN);
				sb.append(segment.getName()).append(RETURN);
			}

			String result = sb.toString();
			playlist = result;
			return result;
		} else {
			return null;
		}
	}

	public synchronized String getPlaylist() {
		return playlist;
	}

	/**
	 * Returns null, like write, until HLS_MIN_LIST_SIZE segments exist.
	 */
	public String writeWithTrailingEnd() {
		String data = write();
		return data != null ? new StringBuilder().append(data).append(TRAILING_END).append(RETURN).toString() : null;
	}

	private void holdSegment(Segment segment) {
		if (holdSegments) {
			// The hold queue is capped at HLS_HOLD_SEGMENTS_SIZE; when it is full, the oldest held
			// file is deleted, so deletion lags behind the window by that many drops.
			if (holdSegmentsList.size() >= holdSegmentsSize) {
				removeSegment(holdSegmentsList.remove(0));
			}
			holdSegmentsList.add(segment);
		} else {
			removeSegment(segment);
		}
	}

	private void removeSegment(Segment segment) {
		File file = new File(segment.getFilename());
		// The result of delete is ignored, so a file that can't be removed stays on disk silently.
		file.delete();
	}

}
