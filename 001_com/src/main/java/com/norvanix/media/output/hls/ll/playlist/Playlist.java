package com.norvanix.media.output.hls.ll.playlist;

import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Low-latency media playlist: a sliding window of at most HLS_LIST_SIZE complete segments, and the
 * partial segments of the last three target durations, including the parts of the segment still
 * in progress. write returns null until HLS_MIN_LIST_SIZE complete segments exist.
 */
public class Playlist {
    private static final String RETURN = "\n";
    private static final String M3U = "#EXTM3U";
    private static final String VERSION = "#EXT-X-VERSION:";
    private static final String TARGETDURATION = "#EXT-X-TARGETDURATION:";
    private static final String SERVER_CONTROL = "#EXT-X-SERVER-CONTROL:";
    private static final String PART_INF = "#EXT-X-PART-INF:PART-TARGET=";
    private static final String SEQUENCE = "#EXT-X-MEDIA-SEQUENCE:";
    private static final String DISCONTINUITY_SEQUENCE = "#EXT-X-DISCONTINUITY-SEQUENCE:";
    private static final String SKIP = "#EXT-X-SKIP:SKIPPED-SEGMENTS=";
    private static final String PROGRAM_DATE_TIME = "#EXT-X-PROGRAM-DATE-TIME:";
    private static final String PART = "#EXT-X-PART:DURATION=";
    private static final String INF = "#EXTINF:";
    private static final String DISCONTINUITY = "#EXT-X-DISCONTINUITY";
    private static final String GAP = "#EXT-X-GAP";
    private static final String TRAILING_END = "#EXT-X-ENDLIST";
    /**
     * Parts are listed for this many target durations back from the live edge.
     */
    private static final int PART_WINDOW_TARGET_DURATIONS = 3;
    /**
     * A delta update may skip segments older than this many target durations (the least the
     * protocol allows).
     */
    private static final int SKIP_TARGET_DURATIONS = 6;

    private final int maxSegments = Settings.HLS_LIST_SIZE.getValue();
    private final int minSegments = Settings.HLS_MIN_LIST_SIZE.getValue();
    private final int version = Settings.HLS_VERSION.getValue();
    private final List<ISegment> segments = new ArrayList<>();
    private final List<ISegment> parts = new ArrayList<>();
    private final long partialTargetDurationMs;
    private long targetDurationMs;
    private long mediaSequence = 0;
    private long discontinuitySequence = 0;
    private String playlist;
    private String deltaPlaylist;

    public Playlist(long targetDurationMs, long partialTargetDurationMs, String stream) {
        this.targetDurationMs = targetDurationMs;
        this.partialTargetDurationMs = partialTargetDurationMs;
    }

    /**
     * Adds a part at the live edge.
     *
     * @return the oldest part when it left the part window, else null
     */
    public synchronized ISegment addPartialSegment(ISegment part) {
        parts.add(part);
        long maxParts = (long) Math.ceil((double) PART_WINDOW_TARGET_DURATIONS * targetDurationMs / partialTargetDurationMs);
        if (parts.size() > maxParts) {
            ISegment removed = parts.remove(0);
            removeFile(removed);
            return removed;
        }
        return null;
    }

    /**
     * Adds a complete segment; its parts stay listed while they are in the part window.
     *
     * @return the oldest segment when it left the window, else null
     */
    public synchronized ISegment addCompleteSegment(ISegment segment) {
        ISegment removed = null;
        if (segments.size() >= maxSegments) {
            removed = segments.remove(0);
            removeFile(removed);
            mediaSequence++;
            if (!removed.isContinuous()) {
                discontinuitySequence++;
            }
        }
        segments.add(segment);
        targetDurationMs = Math.max(targetDurationMs, segment.getDuration());
        return removed;
    }

    public synchronized String write() {
        if (segments.size() < minSegments) {
            return null;
        }
        playlist = write(0);
        // Segments that end at least SKIP_TARGET_DURATIONS target durations before the live edge
        // may be skipped in a delta update.
        long skipWindowMs = SKIP_TARGET_DURATIONS * targetDurationMs;
        long liveMs = 0;
        int skipped = segments.size();
        while (skipped > 0 && liveMs < skipWindowMs) {
            skipped--;
            liveMs += segments.get(skipped).getDuration();
        }
        deltaPlaylist = write(skipped);
        return playlist;
    }

    private String write(int skipped) {
        StringBuilder sb = new StringBuilder();
        sb.append(M3U).append(RETURN);
        // parts need protocol version 6, a skip tag version 9
        sb.append(VERSION).append(Math.max(version, skipped > 0 ? 9 : 6)).append(RETURN);
        sb.append(TARGETDURATION).append((int) Math.ceil(targetDurationMs / 1000.0)).append(RETURN);
        sb.append(SERVER_CONTROL).append("CAN-BLOCK-RELOAD=YES,PART-HOLD-BACK=")
                .append(seconds(PART_WINDOW_TARGET_DURATIONS * partialTargetDurationMs))
                .append(",CAN-SKIP-UNTIL=").append(seconds(SKIP_TARGET_DURATIONS * targetDurationMs)).append(RETURN);
        sb.append(PART_INF).append(seconds(partialTargetDurationMs)).append(RETURN);
        sb.append(SEQUENCE).append(mediaSequence).append(RETURN);
        sb.append(DISCONTINUITY_SEQUENCE).append(discontinuitySequence).append(RETURN);
        if (skipped > 0) {
            sb.append(SKIP).append(skipped).append(RETURN);
        }
        for (int i = skipped; i < segments.size(); i++) {
            ISegment segment = segments.get(i);
            if (!segment.isContinuous()) {
                sb.append(DISCONTINUITY).append(RETURN);
            } else if (segment.isHasGap()) {
                sb.append(GAP).append(RETURN);
            }
            if (segment.getDateTime() != null) {
                sb.append(PROGRAM_DATE_TIME).append(segment.getDateTime()).append(RETURN);
            }
            writeParts(sb, segment);
            sb.append(INF).append(seconds(segment.getDuration())).append(',').append(RETURN);
            sb.append(segment.getName()).append(RETURN);
        }
        // parts of the segment still in progress
        for (ISegment part : parts) {
            if (!segments.contains(part.getParentSegment())) {
                writePart(sb, part);
            }
        }
        return sb.toString();
    }

    private void writeParts(StringBuilder sb, ISegment segment) {
        for (ISegment part : parts) {
            if (part.getParentSegment() == segment) {
                writePart(sb, part);
            }
        }
    }

    private static void writePart(StringBuilder sb, ISegment part) {
        sb.append(PART).append(seconds(part.getDuration())).append(",URI=\"").append(part.getName()).append('"');
        if (part.isIndependent()) {
            sb.append(",INDEPENDENT=YES");
        }
        sb.append(RETURN);
    }

    private static String seconds(long ms) {
        return String.valueOf(ms / 1000.0);
    }

    public synchronized String getPlaylist() {
        return playlist;
    }

    /**
     * Playlist for a delta update request; the same as getPlaylist while nothing may be skipped.
     */
    public synchronized String getDeltaPlaylist() {
        return deltaPlaylist;
    }

    /**
     * Returns null, like write, until HLS_MIN_LIST_SIZE complete segments exist.
     */
    public String writeWithTrailingEnd() {
        String text = write();
        return text != null ? new StringBuilder().append(text).append(TRAILING_END).append(RETURN).toString() : null;
    }

    private static void removeFile(ISegment segment) {
        if (segment.getFilename() != null) {
            // The delete result is ignored, so a failed delete leaves the file on disk.
            new File(segment.getFilename()).delete();
        }
    }
}
