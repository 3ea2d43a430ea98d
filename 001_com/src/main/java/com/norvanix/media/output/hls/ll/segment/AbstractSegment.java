package com.norvanix.media.output.hls.ll.segment;

import com.norvanix.media.codec.CodecType;
import com.norvanix.media.output.ffmpeg.WriterTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for HLS segments that track source pts per stream in milliseconds; -1 in any pts field
 * means no task has been seen yet.
 */
public abstract class AbstractSegment implements ISegment {

    protected static final Logger mainLog = LoggerFactory.getLogger(AbstractSegment.class.getSimpleName());

    /**
     * Logger for segment instance
     */
    protected Logger log;

    /**
     * Data to save
     */
    protected List<WriterTask> data = new ArrayList<>();

    /**
     * Segment index
     */
    protected int id;

    /**
     * Segment filename
     */
    protected String filename;

    /**
     * Segment name, not full path, eg segment.ts
     */
    protected String name;

    /**
     * Source start pts
     */
    protected long startPts = -1;

    /**
     * Per-stream bounds let the segment end on a video key frame while audio up to that point can
     * still be accepted.
     */
    protected long audioStartPts = -1;
    protected long videoStartPts = -1;

    protected long audioEndPts = -1;
    protected long videoEndPts = -1;

    /**
     * Source end pts
     */
    protected long endPts = -1;

    /**
     * Target duration in milliseconds
     */
    protected long targetDurationMs = 2000;

    /**
     * Largest gap in milliseconds between audio and video end pts that still counts as aligned,
     * used by checkBoundary.
     */
    protected static final long maximumAudioDelta = 20;

    /**
     * Determines whether video stream has ended
     */
    protected boolean videoEOS = false;

    /**
     * Determines if segment has audio
     */
    protected boolean hasAudio = false;

    /**
     * Determines if segment started with key frame
     */
    protected boolean startedWithKeyFrame = false;

    /**
     * Determines if segment has video
     */
    protected boolean hasVideo = false;

    /**
     * Determines if segment is continuous (without discontinue pauses)
     */
    protected boolean continuous = true;

    /**
     * Determines if media source has gap
     */
    protected boolean hasGap = false;

    /**
     * Determines if segment size is limited by config limits
     */
    protected boolean isFull = false;

    /**
     * Determines if partial segment starts with I-frame
     */
    protected boolean independent = false;

    /**
     * Determines if partial segment has EOS
     */
    protected boolean last = false;

    /**
     * Wall-clock time of segment creation in UTC ISO form, set by ParentSegment.
     */
    protected String dateTime = null;

    /**
     * SimpleDateFormat is not thread safe and this instance is shared by all segments, so
     * concurrent formatting would need outside locking.
     */
    protected static final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(tz);
    }

    /**
     * A segment may close at 85% of target duration, e.g. a 2000 ms target closes at 1700 ms or
     * more.
     */
    protected static final double minimumDurationCoff = 0.85;

    /**
     * Create segment
     *
     * @param id
     * @param targetDurationMs
     */
    public AbstractSegment(Logger log, int id, long targetDurationMs) {

        // Start pts -1 lets the first updatePts call set the start.
        this(-1, id, targetDurationMs, log);
    }

    /**
     * Create segment with specified start pts
     *
     * @param startPts
     * @param id
     * @param targetDurationMs
     */
    public AbstractSegment(long startPts, int id, long targetDurationMs, Logger log) {
        this.startPts = startPts;
        this.id = id;
        this.targetDurationMs = targetDurationMs;
        this.log = log;
    }

    /**
     * Get segment number
     *
     * @return
     */
    public int getId() {
        return id;
    }

    /**
     * Set segment number
     *
     * @param id
     */
    public void setId(int id) {
        this.id = id;
    }

    public Logger getLog() {
        return log;
    }

    public void setLog(Logger log) {
        this.log = log;
    }

    /**
     * Get media source start pts of segment
     *
     * @return
     */
    public long getStartPts() {
        return startPts;
    }

    /**
     * Get media source start pts of audio stream
     *
     * @return
     */
    public long getAudioStartPts() {
        return audioStartPts;
    }

    /**
     * Get media source start pts of video stream
     *
     * @return
     */
    public long getVideoStartPts() {
        return videoStartPts;
    }

    /**
     * Set media source start pts of segment
     *
     */
    public void setStartPts(long startPts) {
        this.startPts = startPts;
    }

    /**
     * Set media source start pts of audio stream
     */
    public void setAudioStartPts(long audioStartPts) {
        this.audioStartPts = audioStartPts;
    }

    /**
     * Set media source start pts of video stream
     */
    public void setVideoStartPts(long videoStartPts) {
        this.videoStartPts = videoStartPts;
    }

    public long getAudioEndPts() {
        return audioEndPts;
    }

    public void setAudioEndPts(long audioEndPts) {
        this.audioEndPts = audioEndPts;
    }

    public long getVideoEndPts() {
        return videoEndPts;
    }

    public void setVideoEndPts(long videoEndPts) {
        this.videoEndPts = videoEndPts;
    }

    public long getEndPts() {
        return endPts;
    }

    public void setEndPts(long endPts) {
        this.endPts = endPts;
    }

    public boolean isVideoEOS() {
        return videoEOS;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public boolean isStartedWithKeyFrame() {
        return startedWithKeyFrame;
    }

    public void setStartedWithKeyFrame(boolean startedWithKeyFrame) {
        this.startedWithKeyFrame = startedWithKeyFrame;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public boolean isHasGap() {
        return hasGap;
    }

    public void setHasGap(boolean hasGap) {
        this.hasGap = hasGap;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
        // Keeps only the part after the last slash, e.g. "hls/a/segment.ts" becomes "segment.ts";
        // a filename without a slash is kept whole, and a null filename throws.
        this.name = filename.substring(filename.lastIndexOf("/") + 1);
    }

    /**
     * Get duration in milliseconds
     *
     * @return
     */
    public long getDuration() {
        // Only meaningful once both bounds are set; with both at -1 this returns 0.
        return endPts - startPts;
    }

    /**
     * Get segment name
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Set segment name
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get segment data
     *
     * @return
     */
    public List<WriterTask> getData() {
        return data;
    }

    /**
     * Set segment data
     *
     * @param data
     */
    public void setData(List<WriterTask> data) {
        this.data = data;
    }

    public boolean isFull() {
        return isFull;
    }

    public void setFull(boolean full) {
        isFull = full;
    }

    /**
     * Only subclasses that belong to a parent override this; plain segments have none.
     */
    public ISegment getParentSegment() {
        return null;
    }

    /**
     * Base segments have no hierarchical id; PartialSegment reports parent id plus a tenth of its
     * own.
     */
    public float getIdWithParent(){
        return 0;
    }

    /**
     * Backup endPts of audio if it greater than video endPts
     *
     * @param audioEndPts New audio position to backup
     */
    public void backupAudioEndPts(long audioEndPts) {
        // Acts only when audio has run past video; the stored audio end is then replaced and
        // endPts becomes the later of video end and the new value.
        if (this.audioEndPts > videoEndPts) {
            this.audioEndPts = audioEndPts;
            endPts = Math.max(videoEndPts, audioEndPts);
        }
    }

    /**
     * Does segment contain an I-frame
     *
     * @return
     */
    public boolean isIndependent() {
        return independent;
    }

    /**
     * Does partial segment has EOS
     *
     * @return
     */
    public boolean isLastSegment() {
        return last;
    }

    public void setLastSegment(boolean last) {
        this.last = last;
    }

    @Override
    public boolean partialReady() {
        return false;
    }

    /**
     * Update start and end pts of segment with each coming task, depending on task media type
     *
     * @param time
     * @param type
     */
    public void updatePts(long time, CodecType type) {
        // The first task sets both start and end to its time; later tasks only widen the range, so
        // out-of-order timestamps never shrink it. Other codec types are ignored.
        switch (type) {
            case AUDIO:
                if (audioStartPts == -1) {
                    this.audioStartPts = time;
                } else {
                    this.audioStartPts = Math.min(audioStartPts, time);
                }

                if (audioEndPts == -1) {
                    this.audioEndPts = audioStartPts;
                } else {
                    this.audioEndPts = Math.max(this.audioEndPts, time);
                }
                break;
            case VIDEO:
                if (videoStartPts == -1) {
                    this.videoStartPts = time;
                } else {
                    this.videoStartPts = Math.min(videoStartPts, time);
                }

                if (videoEndPts == -1) {
                    this.videoEndPts = videoStartPts;
                } else {
                    this.videoEndPts = Math.max(this.videoEndPts, time);
                }
                break;
        }
    }

    /**
     * Same widening rule as the per-stream overload, applied to the whole-segment bounds.
     */
    public void updatePts(long time) {
        if (startPts == -1) {
            this.startPts = time;
        } else {
            this.startPts = Math.min(startPts, time);
        }

        if (endPts == -1) {
            this.endPts = startPts;
        } else {
            this.endPts = Math.max(this.endPts, time);
        }
    }

    protected boolean isDurationAcceptable() {
        return getDuration() >= targetDurationMs * minimumDurationCoff;
    }

    /**
     * Inclusive, e.g. audio 4020 and video 4000 pass, 4021 does not.
     */
    public static boolean checkBoundary(long audioEndPts, long videoEndPts) {
        return Math.abs(audioEndPts - videoEndPts) <= maximumAudioDelta;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
