package com.norvanix.media.output.hls.ll.segment;

import com.norvanix.media.output.ffmpeg.WriterTask;

import java.util.List;

import org.slf4j.Logger;

/**
 * Common contract for full and partial LL-HLS segments, both held as pts ranges in milliseconds.
 */
public interface ISegment {

    /**
     * Get segment number
     *
     * @return
     */
    public int getId();

    /**
     * Set segment number
     */
    public void setId(int id);

    /**
     * Hierarchical id, e.g. part 3 of segment 12 gives 12.3.
     */
    public float getIdWithParent();

    Logger getLog();

    void setLog(Logger log);

    /**
     * Get media source start pts of segment
     *
     * @return
     */
    public long getStartPts();

    /**
     * Set media source start pts of segment
     *
     */
    void setStartPts(long startPts);

    /**
     * Get media source start pts of audio stream
     *
     * @return
     */
    public long getAudioStartPts();

    void setAudioStartPts(long audioStartPts);

    /**
     * Get media source start pts of video stream
     *
     * @return
     */
    public long getVideoStartPts();

    void setVideoStartPts(long videoStartPts);

    /**
     * Get media source end pts of audio stream
     *
     * @return
     */
    public long getAudioEndPts();

    void setAudioEndPts(long audioEndPts);

    /**
     * Get media source end pts of video stream
     *
     * @return
     */
    public long getVideoEndPts();

    void setVideoEndPts(long videoEndPts);

    /**
     * Get media source end pts of segment
     *
     * @return
     */
    public long getEndPts();

    void setEndPts(long endPts);

    /**
     * Determines whether video stream has ended
     */
    public boolean isVideoEOS();

    /**
     * Determines if segment has audio
     */
    public boolean isHasAudio();

    void setHasAudio(boolean hasAudio);

    /**
     * Determines if segment started with key frame
     */
    public boolean isStartedWithKeyFrame();

    void setStartedWithKeyFrame(boolean startedWithKeyFrame);

    /**
     * Determines if segment has video
     */
    public boolean isHasVideo();

    void setHasVideo(boolean hasVideo);

    /**
     * Determines if segment is continuous (without discontinue pauses)
     */
    public boolean isContinuous();

    public void setContinuous(boolean continous);

    /**
     * Determines if media source has gap
     */
    public boolean isHasGap();

    void setHasGap(boolean hasGap);

    /**
     * Get filename
     *
     * @return
     */
    public String getFilename();

    /**
     * Set filename
     */
    public void setFilename(String name);

    /**
     * Get duration in milliseconds
     *
     * @return
     */
    public long getDuration();

    /**
     * Get segment name
     *
     * @return
     */
    public String getName();

    /**
     * Set segment name
     *
     * @param name
     */
    public void setName(String name);

    /**
     * Get segment data
     *
     * @return
     */
    public List<WriterTask> getData();

    /**
     * Set segment data
     *
     * @param data
     */
    public void setData(List<WriterTask> data);

    /**
     * Set once a task had to be rejected because the segment already ended.
     */
    public boolean isFull();

    void setFull(boolean full);

    /**
     * Is segment ready to be saved
     *
     * @return
     */
    public boolean ready();

    /**
     * For parent segments, whether the oldest part can be handed out.
     */
    public boolean partialReady();

    /**
     * Returns false when the task belongs to the next segment; the caller must then place it
     * elsewhere.
     */
    public boolean add(WriterTask task);

    /**
     * A parent returns itself, a part returns its owner, and a base segment returns null.
     */
    ISegment getParentSegment();

    /**
     * Backup end pts for audio pos
     *
     * @param audioEndPts
     */
    public void backupAudioEndPts(long audioEndPts);

    /**
     * True when the segment holds at least one video key frame.
     */
    public boolean isIndependent();

    /**
     * Is last segment
     */
    public boolean isLastSegment();

    /**
     * Set last segment status
     */
    public void setLastSegment(boolean last);

    public String getDateTime();

    public void setDateTime(String dateTime);
}
