/*
 * Tracks the presentation-time bounds of one HLS segment as audio and video writer tasks arrive,
 * and decides for each task whether it belongs here and when the segment is complete. add widens
 * the overall, audio and video start/end pts through the two updatePts overloads, where -1 means
 * unset. A key frame that arrives once the segment is long enough closes video, and after that
 * only tasks inside the closed video range are accepted. ready judges completion from the audio
 * and video end pts, and backupAudioEndPts lets the caller pull the audio end back to an earlier
 * buffered pts; the task list is stored by the caller through setData.
 */
package com.norvanix.media.output.hls;

import com.norvanix.media.codec.CodecType;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriterTask;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

public class Segment {
    private final Logger log;

    private List<WriterTask> data;
    private int id;
    private String filename;
    private String name;

    /**
     * Overall earliest pts: it comes from the constructor and updatePts(long) only ever lowers it.
     */
    private long startPts;
    /**
     * The per-codec and overall end bounds use -1 as unset; updatePts replaces -1 on first use
     * instead of comparing against it.
     */
    private long audioStartPts = -1;
    private long videoStartPts = -1;
    private long audioEndPts = -1;
    private long videoEndPts = -1;
    private long endPts = -1;

    private long targetDurationMs = 2000l;

    /**
     * Set by the closing key frame and never cleared; after that add only accepts tasks inside the
     * finished video range.
     */
    private boolean videoEOS = false;
    private boolean hasAudio = false;
    private boolean startedWithKeyFrame = false;
    private boolean hasVideo = false;

    private boolean continuous = true;

    private boolean hasGap = false;

    public Segment(long startPts, int id, long targetDurationMs, Logger log) {
        this.startPts = startPts;
        this.id = id;
        this.targetDurationMs = targetDurationMs;
        this.log = log;
    }

    /**
     * Presets endPts, so getDuration has a value before any task arrives and the first
     * updatePts(long) widens from it instead of resetting it.
     */
    public Segment(long startPts, int id, long targetDurationMs, Logger log, long endPts) {
        this(startPts, id, targetDurationMs, log);
        this.endPts = endPts;
    }

    public void setId(int id) {
        this.id = id;
    }
    public long getStartPts() {
        return startPts;
    }
    public long getEndPts() {
        return endPts;
    }

    public void setVideoEOS() {
        videoEOS = true;
    }

    /**
     * Closes video at pts once the segment spans at least the target minus 150 ms; with a 2000 ms
     * target, a key frame at a duration of 1850 ms or more qualifies. The key frame pts becomes
     * the video end and, if later, the overall end, even though add then rejects that frame.
     */
    public boolean setVideoEOS(long pts) {
        //if duration at least target duration - 150ms
        if (getDuration()>=targetDurationMs-150) {
            setVideoEOS();
            updatePts(pts, CodecType.VIDEO);
            updatePts(pts);
            return true;
        }
        return false;
    }
    public long getVideoEndPts() {
        return videoEndPts;
    }

    /**
     * Returns true when this segment takes the task; false tells the caller to offer it to another
     * segment. Video is checked against the closed range first, then the first frame is taken as
     * the start and any later key frame as a possible close; audio is only range-checked once
     * video is closed.
     */
    public boolean add(WriterTask task) {
        long pts = task.getTimeInMS();
        CodecType codec = task.getCodec().getType();
        switch (codec) {
            case VIDEO :
                AbstractDepacketizer frame = ((VideoWriterTask)task).getFrame();
                hasVideo = true;
                // After close, video is accepted only strictly between startPts and videoEndPts,
                // so the closing key frame at videoEndPts goes to the next segment.
                if (videoEOS) {
                    if (pts > startPts && pts < videoEndPts) {
                        return true;
                    } else {
                        return false;
                    }
                }
                // A first frame that is not a key frame is still accepted; it is only logged and
                // recorded in startedWithKeyFrame.
                if (videoStartPts==-1) {
                    if (!FrameType.videoFrameKey.equals(frame.getHeader())) {
                        log.warn("Segment starting with non I-Frame, pts "+pts);
                    }
                    startedWithKeyFrame = FrameType.videoFrameKey.equals(frame.getHeader());
                } else {
                    if (videoStartPts!=-1 && FrameType.videoFrameKey.equals(frame.getHeader())) {
                        // A key frame that closes the segment is rejected so that it can start the
                        // next one.
                        if (setVideoEOS(pts)) {
                            return false;
                        }
                    }
                }
                //update video start and end pts
                updatePts(pts, codec);
                break;
            case AUDIO :
                hasAudio = true;
                if (videoEOS) {
                    // Audio up to 20 ms past videoEndPts is still accepted: with videoEndPts 4000,
                    // 4015 is taken and 4021 refused. Audio taken here widens only the audio
                    // bounds, not startPts or endPts.
                    if (pts < startPts || (pts > videoEndPts && !checkBoundary(pts, videoEndPts))) {
                        return false;
                    } else {
                        updatePts(pts, codec);
                        return true;
                    }
                } else {
                    updatePts(pts, codec);
                }
                break;
            default:
                break;
        }
        updatePts(pts);
        return true;
    }

    /**
     * Acts only when audio runs past video: pulls audioEndPts back to endPoint and sets endPts to
     * the later of videoEndPts and endPoint, so video end 4000 and endPoint 3990 give endPts 4000.
     */
    void backupAudioEndPts(long endPoint) {
        if (audioEndPts>videoEndPts) {
            audioEndPts = endPoint;
            endPts = Math.max(videoEndPts, endPoint);
        }
    }

    /**
     * The first value sets both start and end, so a single frame gives a zero-length range; later
     * values only lower the start or raise the end.
     */
    private void updatePts(long ts, CodecType codecType) {
        switch (codecType) {
            case VIDEO:
                if (videoStartPts==-1) {
                    videoStartPts = ts;
                } else {
                    videoStartPts = Math.min(videoStartPts, ts);
                }
                if (videoEndPts==-1) {
                    videoEndPts = videoStartPts;
                } else {
                    videoEndPts = Math.max(videoEndPts, ts);
                }
                break;
            case AUDIO:
                if (audioStartPts==-1) {
                    audioStartPts = ts;
                } else {
                    audioStartPts = Math.min(audioStartPts, ts);
                }
                if (audioEndPts==-1) {
                    audioEndPts = audioStartPts;
                } else {
                    audioEndPts = Math.max(audioEndPts, ts);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same rule for the overall range, but startPts usually comes from the constructor, so the
     * first call sets endPts to startPts (the lower of that value and ts), not to ts.
     */
    private void updatePts(long ts) {
        if (startPts==-1) {
            startPts = ts;
        } else {
            startPts = Math.min(startPts, ts);
        }
        if (endPts==-1) {
            endPts = startPts;
        } else {
            endPts = Math.max(endPts, ts);
        }
    }

    /**
     * With both codecs, ready needs closed video plus audio that ends within 20 ms of the video
     * end or after it. Audio-only segments are ready once they span targetDurationMs, video-only
     * ones once video is closed, and a segment with no tasks never is.
     */
    public boolean ready() {
        if (hasAudio && hasVideo) {
            if (!videoEOS) {
                if (log.isDebugEnabled()) {
                    log.debug(id+" videoEOS false, not ready");
                }
                return false;
            }
            if (checkBoundary(audioEndPts, videoEndPts)) {
                if (log.isDebugEnabled()) {
                    log.debug(id + " Within boundaries, ready");
                }
                return true;
            } else if (audioEndPts>videoEndPts) {
                if (log.isDebugEnabled()) {
                    log.debug(id + " Audio behind video, ready");
                }
                return true;
            } else {
                // Audio ends more than 20 ms before video, so the segment waits for more audio.
                if (log.isDebugEnabled()) {
                    log.debug(id + " Not ready but videoEOS set");
                }
            }
        } else if (hasAudio) {
            if (endPts-startPts >= targetDurationMs) {
                return true;
            }
        } else if (hasVideo) {
            return videoEOS;
        }



        return false;
    }

    /**
     * Two pts count as aligned when they are at most 20 ms apart, inclusive; Segmenter uses this
     * check for audio alignment as well.
     */
    public static boolean checkBoundary(long v1, long v2) {
        return Math.abs(v1-v2) <= 20;
    }

    public List<WriterTask> getData() {
        return data;
    }

    public void setData(List<WriterTask> data) {
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * name keeps the part after the last '/', or the whole string when there is none, since
     * lastIndexOf gives -1 and substring then starts at 0; a null filename throws
     * NullPointerException.
     */
    public void setFilename(String filename) {
        this.filename = filename;
        this.name = filename.substring(filename.lastIndexOf("/")+1);
    }

    public String getName() {
        return name;
    }

    /**
     * Negative while endPts is still -1, that is before the first task unless the five-argument
     * constructor preset endPts.
     */
    public long getDuration() {
        return endPts - startPts;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public long getAudioStartPts() {
        return audioStartPts;
    }

    public long getVideoStartPts() {
        return videoStartPts;
    }

    public long getAudioEndPts() {
        return audioEndPts;
    }

    public boolean isVideoEOS() {
        return videoEOS;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    public boolean isHasGap() {
        return hasGap;
    }

    public void setHasGap(boolean hasGap) {
        this.hasGap = hasGap;
    }

    public boolean isStartedWithKeyFrame() {
        return startedWithKeyFrame;
    }

    /**
     * Identity is the id alone, so two segments with the same id are equal whatever their pts;
     * hashCode matches this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Segment segment = (Segment) o;
        return id == segment.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "Segment{" +
                "id=" + id +
                ", filename='" + filename + '\'' +
                ", startPts=" + startPts +
                ", audioStartPts=" + audioStartPts +
                ", videoStartPts=" + videoStartPts +
                ", audioEndPts=" + audioEndPts +
                ", videoEndPts=" + videoEndPts +
                ", endPts=" + endPts +
                ", targetDurationMs=" + targetDurationMs +
                ", duration " + (endPts - startPts) +
                ", videoEOS=" + videoEOS +
                ", hasAudio=" + hasAudio +
                ", hasVideo=" + hasVideo +
                ", hasGap=" + hasGap +
                '}';
    }
}
