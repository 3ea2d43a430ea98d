/*
 * Models one media stream as a mutable bean over Context, with plain getters and setters for its
 * identity (name and media session ids), status, codecs, frame sizes and bitrates, dates,
 * recording and media options. A few methods go beyond storage. uptime derives elapsed
 * milliseconds from the two dates, and processStreamEvent swaps in new audio or video MediaState
 * objects on mute events. matchesFilter tests the stream against a StreamFilter, getStreamInfo
 * builds a StreamInfo from it, and clone and copyMediaStateFrom copy state between Stream objects.
 * No method locks, so concurrent writers must synchronize among themselves.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IStreamParams;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A media stream as the handlers and REST hooks exchange it: name, status, codecs, media options and the session it belongs to.
 */
public class Stream extends Context implements IStreamParams, Cloneable {

    // Flags and sizes start set, since callers test them without null checks.
    private String name;
    private Boolean published = false;
    private Boolean hasVideo = true;
    private String mediaSessionId;
    private StreamStatus status;
    private String sdp;
    private String audioCodec;
    private String videoCodec;
    private String info;
    private Boolean record = false;
    private String recordName;
    /**
     * Null until a mute event, copyMediaStateFrom or the setter assigns it, unlike the preset
     * flags above; readers must check for null. videoState follows the same rule.
     */
    private MediaState audioState;
    private MediaState videoState;
    private String mediaProvider;
    /**
     * Because these sizes and rates start at 0, code that unboxes them gets 0 rather than a
     * NullPointerException, unless a setter has stored null.
     */
    private Integer width = 0;
    private Integer height = 0;
    private Long bitrate = 0L;
    private Long minBitrate = 0L;
    private Long maxBitrate = 0L;
    private Long audioBitrate = 0L;
    private Integer gop = 0;
    private Integer fps = 0;
    private String codecImpl;
    private Integer quality = 0;
    private String rtmpUrl;
    private String parentMediaSessionId;
    /**
     * timeShift, profile and level have no default and stay null until set, so unboxing them needs
     * a check.
     */
    private Long timeShift;
    /**
     * createDate and endDate are the only inputs uptime reads. Both are stored by reference, so
     * changing either Date object after setting it changes the uptime.
     */
    private Date createDate;
    private Date endDate;
    private Integer profile;
    private Integer level;
    private String preset;
    private Boolean hasAudio = true;
    private Boolean history = false;
    private String mediaType;
    private String transport;
    private Boolean cvoExtension = false;
    /**
     * Stored by reference; null until setProfiles runs.
     */
    private VideoStreamProfileList profiles;
    /**
     * Kept apart from status; nothing in this class copies status into it, so it holds only what
     * setLastStatus stored.
     */
    private StreamStatus lastStatus;
    private String description;
    private String watermark;
    /**
     * A primitive, so it reads false by default and has no null case, unlike the boxed flags
     * above.
     */
    private boolean mixerStream;

    /**
     * A copy of this stream with the same field values.
     */
    @Override
    public Stream clone() {
        // Stream implements Cloneable, which Object.clone requires, and the catch turns the
        // checked exception into an unchecked one so callers need no try block. The copy may share
        // mutable members with this stream. processStreamEvent replaces MediaState objects instead
        // of changing them, so a mute on one copy does not reach the other.
        try {
            return (Stream) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Boolean isPublished() {
        return published;
    }

    @Override
    public void setPublished(Boolean published) {
        this.published = published;
    }

    @Override
    public Boolean isHasVideo() {
        return hasVideo;
    }

    @Override
    public void setHasVideo(Boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    @Override
    public String getMediaSessionId() {
        return mediaSessionId;
    }

    @Override
    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    @Override
    public StreamStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(StreamStatus status) {
        this.status = status;
    }

    @Override
    public String getSdp() {
        return sdp;
    }

    @Override
    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    @Override
    public String getAudioCodec() {
        return audioCodec;
    }

    @Override
    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    @Override
    public String getVideoCodec() {
        return videoCodec;
    }

    @Override
    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public Boolean getRecord() {
        return record;
    }

    @Override
    public void setRecord(Boolean record) {
        this.record = record;
    }

    @Override
    public String getRecordName() {
        return recordName;
    }

    @Override
    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    @Override
    public MediaState getAudioState() {
        return audioState;
    }

    @Override
    public void setAudioState(MediaState audioState) {
        this.audioState = audioState;
    }

    @Override
    public MediaState getVideoState() {
        return videoState;
    }

    @Override
    public void setVideoState(MediaState videoState) {
        this.videoState = videoState;
    }

    @Override
    public String getMediaProvider() {
        return mediaProvider;
    }

    @Override
    public void setMediaProvider(String mediaProvider) {
        this.mediaProvider = mediaProvider;
    }

    @Override
    public Integer getWidth() {
        return width;
    }

    @Override
    public void setWidth(Integer width) {
        this.width = width;
    }

    @Override
    public Integer getHeight() {
        return height;
    }

    @Override
    public void setHeight(Integer height) {
        this.height = height;
    }

    @Override
    public Long getBitrate() {
        return bitrate;
    }

    @Override
    public void setBitrate(Long bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public Long getMinBitrate() {
        return minBitrate;
    }

    @Override
    public void setMinBitrate(Long minBitrate) {
        this.minBitrate = minBitrate;
    }

    @Override
    public Long getMaxBitrate() {
        return maxBitrate;
    }

    @Override
    public void setMaxBitrate(Long maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    @Override
    public Long getAudioBitrate() {
        return audioBitrate;
    }

    @Override
    public void setAudioBitrate(Long audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    @Override
    public Integer getGop() {
        return gop;
    }

    @Override
    public void setGop(Integer gop) {
        this.gop = gop;
    }

    @Override
    public Integer getFps() {
        return fps;
    }

    @Override
    public void setFps(Integer fps) {
        this.fps = fps;
    }

    @Override
    public String getCodecImpl() {
        return codecImpl;
    }

    @Override
    public void setCodecImpl(String codecImpl) {
        this.codecImpl = codecImpl;
    }

    @Override
    public Integer getQuality() {
        return quality;
    }

    @Override
    public void setQuality(Integer quality) {
        this.quality = quality;
    }

    @Override
    public String getRtmpUrl() {
        return rtmpUrl;
    }

    @Override
    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    @Override
    public String getParentMediaSessionId() {
        return parentMediaSessionId;
    }

    @Override
    public void setParentMediaSessionId(String parentMediaSessionId) {
        this.parentMediaSessionId = parentMediaSessionId;
    }

    @Override
    public Long getTimeShift() {
        return timeShift;
    }

    @Override
    public void setTimeShift(Long timeShift) {
        this.timeShift = timeShift;
    }

    @Override
    public Date getCreateDate() {
        return createDate;
    }

    @Override
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public Integer getProfile() {
        return profile;
    }

    @Override
    public void setProfile(Integer profile) {
        this.profile = profile;
    }

    @Override
    public Integer getLevel() {
        return level;
    }

    @Override
    public void setLevel(Integer level) {
        this.level = level;
    }

    @Override
    public String getPreset() {
        return preset;
    }

    @Override
    public void setPreset(String preset) {
        this.preset = preset;
    }

    @Override
    public Boolean isHasAudio() {
        return hasAudio;
    }

    @Override
    public void setHasAudio(Boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    @Override
    public Boolean isHistory() {
        return history;
    }

    @Override
    public String getMediaType() {
        return mediaType;
    }

    @Override
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public String getTransport() {
        return transport;
    }

    @Override
    public void setTransport(String transport) {
        this.transport = transport;
    }

    @Override
    public Boolean getCvoExtension() {
        return cvoExtension;
    }

    @Override
    public void setCvoExtension(Boolean cvoExtension) {
        this.cvoExtension = cvoExtension;
    }

    @Override
    public VideoStreamProfileList getProfiles() {
        return profiles;
    }

    @Override
    public void setProfiles(VideoStreamProfileList profiles) {
        this.profiles = profiles;
    }

    /**
     * Time since the stream was created, up to its end date once it has one; 0 if it has no
     * creation date.
     */
    @Override
    public Long uptime() {
        if (createDate == null) {
            return 0L;
        }
        // Without an end date the span runs to the current clock; Date.getTime and
        // currentTimeMillis are both epoch milliseconds. Example: created at 10000 ms and ended at
        // 70000 ms gives 60000, one minute.
        long end = endDate != null ? endDate.getTime() : System.currentTimeMillis();
        return end - createDate.getTime();
    }

    public StreamStatus getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(StreamStatus lastStatus) {
        this.lastStatus = lastStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public boolean isMixerStream() {
        return mixerStream;
    }

    public void setMixerStream(boolean mixerStream) {
        this.mixerStream = mixerStream;
    }

    @JsonIgnore
    public boolean isPublishingStatus() {
        // Enum constants are singletons, so == is an exact test and cannot throw when status is
        // null.
        return status == StreamStatus.PUBLISHING;
    }

    @JsonIgnore
    public boolean isPlayingStatus() {
        return status == StreamStatus.PLAYING;
    }

    /**
     * A parameter the client sent with the stream, null if absent or not text.
     */
    public String getNamedParameter(String name) {
        return getCustomAsString(name, null);
    }

    /**
     * The name and media session of this stream, for the client's stream info event.
     */
    @JsonIgnore
    public StreamInfo getStreamInfo() {
        StreamInfo info = new StreamInfo();
        // override runs first and the two setters run after it, so the name and media session id
        // in the result are always this stream's, whatever override copied.
        info.override(this);
        info.setMediaSessionId(mediaSessionId);
        info.setName(name);
        return info;
    }

    /**
     * Mute and unmute events change the audio or video state; other events leave the stream as it
     * is.
     */
    public void processStreamEvent(StreamEvent event) {
        // A null type would make the enum switch throw NullPointerException, so both null cases
        // return before it.
        if (event == null || event.getType() == null) {
            return;
        }
        switch (event.getType()) {
            case audioMuted:
                // A new MediaState is built instead of calling setMuted on the old one, so any
                // other Stream holding the old object through clone or copyMediaStateFrom keeps
                // its own state. Example: after copyMediaStateFrom, an audioMuted event here
                // leaves the source stream's audio unmuted.
                audioState = new MediaState(true);
                break;
            case audioUnmuted:
                audioState = new MediaState(false);
                break;
            case videoMuted:
                videoState = new MediaState(true);
                break;
            case videoUnmuted:
                videoState = new MediaState(false);
                break;
            default:
                break;
        }
    }

    /**
     * Copies both MediaState references from other, so the two streams share the objects until one
     * of them is replaced. A null other throws NullPointerException, and null states in other are
     * copied as null.
     */
    public void copyMediaStateFrom(Stream other) {
        this.audioState = other.getAudioState();
        this.videoState = other.getVideoState();
    }

    /**
     * True if every non-null field of the filter equals the field of this stream; a null filter
     * matches every stream.
     */
    public boolean matchesFilter(StreamFilter filter) {
        if (filter == null) {
            return true;
        }
        // Each clause passes when its filter field is null; the strings and published use equals,
        // and status uses ==. published is compared boxed, so a filter of true does not match a
        // stream whose published was set to null. Example: a filter holding only the name cam1
        // matches every stream named cam1, whatever its session, published flag or status.
        return (filter.getMediaSessionId() == null || filter.getMediaSessionId().equals(mediaSessionId))
                && (filter.getName() == null || filter.getName().equals(name))
                && (filter.getPublished() == null || filter.getPublished().equals(published))
                && (filter.getStatus() == null || filter.getStatus() == status);
    }
}
