/*
 * Tracks the timing of one part of a segment, fed by the parent's add. A part closes on the first
 * video frame once its duration reaches 85% of its own target, refusing that frame. After closing
 * it only takes video inside its range and audio catching up with the video end. ready reports
 * when the audio and video ends line up.
 */
package com.norvanix.media.output.hls.ll.segment;

import com.norvanix.media.codec.CodecType;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.frame.timing.FrameType;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartialSegment extends AbstractSegment {

    private static final Logger mainLog = LoggerFactory.getLogger(PartialSegment.class);

    private ISegment parent;

    /**
     * Creates segment instance
     *
     * @param startPts
     * @param id
     * @param targetDurationMs
     * @param log
     */
    public PartialSegment(ISegment parent, Logger log, long startPts, int id, long targetDurationMs) {
        // The base constructor leaves start pts at -1, so the given start is set afterwards.
        super(log, id, targetDurationMs);
        this.startPts = startPts;
        this.parent = parent;
    }

    public boolean add(WriterTask task) {
        long time = task.getTimeInMS();

        if (log.isTraceEnabled())
            log.trace("Add " + task.getCodec().getType() + " with time " + time + " to partial segment " + getIdWithParent());

        CodecType type = task.getCodec().getType();
        switch (type) {
            case VIDEO:
                // After closing, a pts strictly between start and video end is taken without
                // changes; others are refused.
                if (videoEOS) {
                    if (time > startPts && time < videoEndPts) {
                        mainLog.error(getIdWithParent() + " no need to update");
                        return true;
                    }
                    return false;
                }

                // The frame that closes the part extends its end but is refused, so the parent
                // puts it in the next part, which alone takes its key frame flag.
                if (setVideoEOS(time)) {
                    return false;
                }

                // Any key frame in the part marks it independent.
                if (((VideoWriterTask) task).getFrame().getHeader().equals(FrameType.videoFrameKey)) {
                    independent = true;
                }
                hasVideo = true;

                // Only video moves the part's overall start and end, so its duration follows video
                // pts.
                updatePts(time);

                break;
            case AUDIO:
                hasAudio = true;

                // Same rule as the parent: audio within 20 ms of the video end, or not yet past
                // it, is accepted.
                if (videoEOS) {
                    boolean delta = audioEndPts <= videoEndPts;
                    if (time >= startPts && (checkBoundary(time, videoEndPts) || delta)) {
                        mainLog.warn(getIdWithParent() + " add task after videoEOS");
                        updatePts(time, type);
                        return true;
                    }

                    return false;
                }
                break;
        }

        updatePts(time, type);

        return true;
    }

    public boolean setVideoEOS(long time) {
        // The limit is 85% of this part's target, e.g. 425 of 500; any video frame can close a
        // part, not only a key frame.
        if (isDurationAcceptable()) {
            setVideoEOS();
            updatePts(time, CodecType.VIDEO);
            updatePts(time);

            return true;
        }

        return false;
    }

    public void setVideoEOS() {
        videoEOS = true;
    }

    @Override
    public boolean ready() {
        // E.g. audio end 1745 and video end 1760 differ by 15, within 20, so the part is ready.
        if (videoEOS) {
            if (checkBoundary(audioEndPts, videoEndPts)) {
                if (log.isDebugEnabled()) log.debug(getIdWithParent() + " Within boundaries, ready");
                return true;
            } else if (audioEndPts > videoEndPts) {
                if (log.isDebugEnabled()) log.debug(getIdWithParent() + " Video behind audio, ready");
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    public ISegment getParentSegment() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PartialSegment segment = (PartialSegment) o;
        // Equality uses only the id, while the parent's set orders parts by start pts.
        return this.id == segment.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public float getIdWithParent() {
        // Parent id plus a tenth of the part id, e.g. 7 and 3 give 7.3, used in the log lines.
        return parent.getId() + id / 10F;
    }
}
