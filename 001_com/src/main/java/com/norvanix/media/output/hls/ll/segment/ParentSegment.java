/*
 * Groups timed audio and video writer tasks into one segment that is split into parts ordered by
 * start pts. add passes each accepted task to the first part that takes it, or opens a new part at
 * the segment's current end. The segment closes on a key frame once its duration reaches 85% of
 * the target. After that it only takes video inside its range and audio catching up to the video
 * end. A caller checks partialReady, takes parts with getPartialSegment, and checks ready for the
 * whole segment.
 */
package com.norvanix.media.output.hls.ll.segment;

import com.norvanix.media.codec.CodecType;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;

import java.util.Comparator;
import java.util.Date;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentSegment extends AbstractSegment {

    private static final Logger mainLog = LoggerFactory.getLogger(ParentSegment.class);

    /**
     * Segment parts list
     */
    private TreeSet<PartialSegment> partialSegments;

    private int partialSegmentId = 0;

    /**
     * Partial segments target duration
     */
    private long partialTargetDurationMs;

    /**
     * Create segment with specified start pts
     *
     * @param startPts
     * @param id
     * @param targetDurationMs
     * @param partialTargetDurationMs
     */
    public ParentSegment(long startPts, int id, long targetDurationMs, long partialTargetDurationMs, Logger log) {
        super(startPts, id, targetDurationMs, log);
        // Parts with the same start pts compare equal, so the set keeps only the one added first;
        // first() is the earliest part and last() the latest.
        partialSegments = new TreeSet<>(new Comparator<PartialSegment>() {
            @Override
            public int compare(PartialSegment o1, PartialSegment o2) {
                return new Long(o1.getStartPts()).compareTo(o2.getStartPts());
            }
        });
        this.partialTargetDurationMs = partialTargetDurationMs;

        PartialSegment partialSegment = new PartialSegment(this, log, startPts, partialSegmentId++, partialTargetDurationMs);
        partialSegments.add(partialSegment);

        // Stamps the segment with its wall-clock creation time, in UTC with milliseconds.
        setDateTime(formatter.format(new Date()));
    }

    public ParentSegment(long startPts, int id, long targetDurationMs, long partialTargetDurationMs, Logger log, long endPts) {
        this(startPts, id, targetDurationMs, partialTargetDurationMs, log);
        // The first part was already created by the delegated constructor before endPts is set
        // here.
        this.endPts = endPts;
    }


    @Override
    public boolean add(WriterTask task) {
        long time = task.getTimeInMS();
        CodecType type = task.getCodec().getType();
        switch (type) {
            case VIDEO:
                AbstractDepacketizer videoFrame = ((VideoWriterTask) task).getFrame();
                hasVideo = true;

                // Once closed, a video pts strictly inside start and video end is reported as
                // accepted but not stored; any other frame marks the segment full and is refused.
                if (videoEOS) {
                    if (time > startPts && time < videoEndPts) {
                        return true;
                    }
                    setFull(true);
                    return false;
                }

                // The first video frame only records whether the segment began on a key frame; a
                // non key frame is logged but still taken.
                if (videoStartPts == -1) {
                    if (!FrameType.videoFrameKey.equals(videoFrame.getHeader())) {
                        log.warn("Segment starting with non I-Frame, pts " + time);
                    }
                    startedWithKeyFrame = FrameType.videoFrameKey.equals(videoFrame.getHeader());
                } else if (videoStartPts != -1 &&
                        FrameType.videoFrameKey.equals(videoFrame.getHeader()) &&
                        setVideoEOS(time)) {
                    // A later key frame closes the segment when its duration is at least 85% of
                    // the target, e.g. 1700 of 2000: start 0, end so far 1720, key at 1760 closes
                    // it and moves the end to 1760. The latest part is flagged last and stretched
                    // to that pts, and the frame is refused.
                    if (!partialSegments.isEmpty()) {
                        partialSegments.last().setLastSegment(true);
                        partialSegments.last().updatePts(time, type);
                        partialSegments.last().updatePts(time);
                    }
                    return false;
                }

                // Only video widens the overall start and end; audio moves just the audio pts.
                updatePts(time);
                break;
            case AUDIO:
                hasAudio = true;

                if (videoEOS) {
                    // After closing, audio is kept if it lies within 20 ms of the video end (video
                    // 1760, audio 1775) or if audio has not yet passed the video end; it only
                    // moves pts and is not stored in a part.
                    boolean delta = audioEndPts <= videoEndPts;
                    if (time >= startPts && (checkBoundary(time, videoEndPts) || delta)) {
                        updatePts(time, type);
                        if (partialSegments.size() > 0) {
                            partialSegments.last().updatePts(time, type);
                        }
                        return true;
                    }

                    setFull(true);
                    return false;
                }
                break;
        }

        updatePts(time, type);

        addTaskToPartialSegment(task);

        return true;
    }

    @Override
    public boolean partialReady() {
        // Parts go out in start order, and the earliest counts once ready or once flagged last.
        return !partialSegments.isEmpty() &&
                (partialSegments.first().ready() || partialSegments.first().isLastSegment());
    }

    @Override
    public boolean ready() {
        // With both media the segment needs closing plus audio within 20 ms of the video end or
        // past it; audio alone needs the full target duration; video alone needs only closing.
        if (hasAudio && hasVideo) {
            if (videoEOS) {
                if (checkBoundary(audioEndPts, videoEndPts)) {
                    if (log.isDebugEnabled()) log.debug(id + " Within boundaries, ready");
                    return true;
                } else if (audioEndPts > videoEndPts) {
                    if (log.isDebugEnabled()) log.debug(id + " Audio behind video, ready");
                    return true;
                } else {
                    if (log.isDebugEnabled()) log.debug(id + " Not ready but videoEOS set");
                }
            } else {
                if (log.isDebugEnabled()) log.debug(id + " videoEOS false, not ready");
                return false;
            }
        } else if (hasAudio) {
            if (endPts - startPts >= targetDurationMs) {
                return true;
            }
        } else if (hasVideo) {
            return videoEOS;
        }

        return false;
    }

    public ISegment getPartialSegment() {
        // Removes and returns the earliest part, or null when none is left, so each part goes out
        // once.
        return partialSegments.pollFirst();
    }

    public void setVideoEOS() {
        videoEOS = true;
    }

    public boolean setVideoEOS(long time) {
        // Duration is measured before this frame counts; the frame's pts then becomes the video
        // and overall end.
        if (isDurationAcceptable()) {
            setVideoEOS();
            updatePts(time, CodecType.VIDEO);
            updatePts(time);
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "Segment{" +
                "partialSegments=" + partialSegments.size() +
                ", partialSegmentId=" + partialSegmentId +
                ", partialTargetDurationMs=" + partialTargetDurationMs +
                '}';
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public ISegment getParentSegment() {
        return this;
    }

    private void addTaskToPartialSegment(WriterTask task) {
        boolean added = false;
        // The first part, earliest first, that accepts the task also takes the segment's media
        // flags.
        for (PartialSegment partialSegment : partialSegments) {
            if (partialSegment.add(task)) {
                partialSegment.setHasAudio(hasAudio);
                partialSegment.setHasVideo(hasVideo);
                added = true;
                break;
            }
        }

        if (!added) {
            nextPartialSegment(task);
        }
    }

    private void nextPartialSegment(WriterTask task) {
        // Opened only when every part refused the task; it starts at the segment's end pts and
        // takes the next id.
        PartialSegment partialSegment = new PartialSegment(this, this.log,
                endPts, partialSegmentId++, partialTargetDurationMs);
        partialSegment.setHasVideo(hasVideo);
        partialSegment.setHasAudio(hasAudio);
        partialSegments.add(partialSegment);

        partialSegment.add(task);
    }

}
