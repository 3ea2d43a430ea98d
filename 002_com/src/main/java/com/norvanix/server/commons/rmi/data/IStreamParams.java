package com.norvanix.server.commons.rmi.data;

import com.norvanix.server.commons.rmi.data.impl.MediaState;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;

import java.util.Date;

/**
 * Stream params
 */
public interface IStreamParams extends IContext {

    /**
     * Stream name
     *
     * @return Stream name
     */
    public String getName();

    /**
     * Stream name
     *
     * @param name Stream name
     */
    public void setName(String name);

    /**
     * Stream is published
     *
     * @return Stream is published
     */
    public Boolean isPublished();

    /**
     * Stream is published
     *
     * @param published Stream is published
     */
    public void setPublished(Boolean published);

    /**
     * Stream has video
     *
     * @return Stream has video
     */
    public Boolean isHasVideo();

    /**
     * Stream has video
     *
     * @param hasVideo Stream has video
     */
    public void setHasVideo(Boolean hasVideo);

    /**
     * Stream id
     *
     * @return Stream id
     */
    public String getMediaSessionId();

    /**
     * Stream id
     *
     * @param mediaSessionId Stream id
     */
    public void setMediaSessionId(String mediaSessionId);

    /**
     * Stream status
     *
     * @return Stream status
     */
    public StreamStatus getStatus();

    /**
     * Stream status
     *
     * @param status Stream status
     */
    public void setStatus(StreamStatus status);

    /**
     * Stream Session Description Protocol
     *
     * @return Stream SDP
     */
    public String getSdp();

    /**
     * Stream Session Description Protocol
     *
     * @param sdp Stream SDP
     */
    public void setSdp(String sdp);

    /**
     * Stream audio codec
     *
     * @return Stream audio codec
     */
    public String getAudioCodec();

    /**
     * Stream audio codec
     *
     * @param audioCodec Stream audio codec
     */
    public void setAudioCodec(String audioCodec);

    /**
     * Stream video codec
     *
     * @return Stream video codec
     */
    public String getVideoCodec();

    /**
     * Stream video codec
     *
     * @param codec Stream video codec
     */
    public void setVideoCodec(String codec);

    /**
     * Stream info
     *
     * @return Stream info
     */
    public String getInfo();

    /**
     * Stream info
     *
     * @param info Stream info
     */
    public void setInfo(String info);

    /**
     * Indicates if stream must be recorded, or information about current recording state
     *
     * @return Record stream
     */
    public Boolean getRecord();

    /**
     * Indicates if stream must be recorded, or information about current recording state
     *
     * @param record Record stream
     */
    public void setRecord(Boolean record);

    /**
     * Set recorded stream file name.
     * Should not be used in API, exists only to inflate filed obtained from nodes
     *
     * @param recordName - recording file name
     */
    public void setRecordName(String recordName);

    /**
     * Get recorded stream file name. Exists for information purposes only,
     * Use getRecord() to check record state
     *
     * @return recording file name
     */
    public String getRecordName();

    /**
     * Information about audio state (see MediaState)
     *
     * @return Audio state
     */
    public MediaState getAudioState();

    /**
     * Information about audio state (see MediaState)
     *
     * @param audioState Audio state
     */
    public void setAudioState(MediaState audioState);

    /**
     * Information about video state (see MediaState)
     *
     * @return Video state
     */
    public MediaState getVideoState();

    /**
     * Information about video state (see MediaState)
     *
     * @param videoState Video state
     */
    public void setVideoState(MediaState videoState);

    /**
     * Media provider to be used for playback
     *
     * @return media provider
     */
    public String getMediaProvider();

    /**
     * Media provider to be used for playback
     *
     * @param mediaProvider media provider
     */
    public void setMediaProvider(String mediaProvider);

    /**
     * Video width
     *
     * @param width video width
     */
    void setWidth(Integer width);

    /**
     * Video width
     *
     * @return video width
     */
    public Integer getWidth();

    /**
     * Video height
     *
     * @param height video height
     */
    void setHeight(Integer height);

    /**
     * Video height
     *
     * @return height video height
     */
    public Integer getHeight();

    /**
     * Video bitrate
     *
     * @param bitrate video bitrate
     */
    void setBitrate(Long bitrate);

    /**
     * Video bitrate
     *
     * @return video bitrate
     */
    public Long getBitrate();

    /**
     * Video min bitrate is only applicable when forceStreamBandwidth option is used
     *
     * @return min bitrate value
     */
    public Long getMinBitrate();

    /**
     * Video min bitrate is only applicable when forceStreamBandwidth option is used
     *
     * @param minBitrate min bitrate value
     */
    public void setMinBitrate(Long minBitrate);

    /**
     * Video max bitrate is only applicable when forceStreamBandwidth option is used
     *
     * @return max bitrate value
     */
    public Long getMaxBitrate();

    /**
     * Video max bitrate is only applicable when forceStreamBandwidth option is used
     *
     * @param maxBitrate max bitrate value
     */
    public void setMaxBitrate(Long maxBitrate);

    /**
     * Audio bitrate
     *
     * @return audio bitrate
     */
    public Long getAudioBitrate();

    /**
     * Audio bitrate
     *
     * @param audioBitrate audio bitrate
     */
    public void setAudioBitrate(Long audioBitrate);

    /**
     * GoP value, seconds
     *
     * @return GoP value, seconds
     */
    public Integer getGop();

    /**
     * GoP value, seconds
     *
     * @param gop GoP value, seconds
     */
    public void setGop(Integer gop);

    /**
     * Video fps
     *
     * @return fps value
     */
    public Integer getFps();

    /**
     * Video fps
     *
     * @param fps fps value
     */
    public void setFps(Integer fps);

    /**
     * Codec implementation
     *
     * @return codec implementation
     */
    public String getCodecImpl();

    /**
     * Codec implementation
     *
     * @param codecImpl codec implementation
     */
    public void setCodecImpl(String codecImpl);

    /**
     * H264 Quality option
     *
     * @param quality h264 quality. default is 3.
     */
    void setQuality(Integer quality);

    /**
     * H264 Quality option
     *
     * @return h264 quality. default is 3.
     */
    public Integer getQuality();

    /**
     * Push publishing stream to RTMP server
     * URL in format rtmp://[{ip} | {host}][:{port}]/[{application}]
     *
     * @return RTMP server URL
     */
    public String getRtmpUrl();

    /**
     * Push publishing stream to RTMP server
     * URL to set to packets sent to RTMP server
     *
     * @param rtmpUrl RTMP server URL
     */
    public void setRtmpUrl(String rtmpUrl);


    /**
     * Parent stream session id, only for screenCapture streams
     *
     * @return
     */
    public String getParentMediaSessionId();

    /**
     * Parent stream session id, only for screenCapture streams
     *
     * @param val
     */
    public void setParentMediaSessionId(String val);

    /**
     * Get stream time shift
     *
     * @return time shift
     */
    public Long getTimeShift();

    /**
     * Set stream time shift
     *
     * @param timeShift time shift
     */
    public void setTimeShift(Long timeShift);

    /**
     * Get stream creation date
     *
     * @return stream creation date
     */
    public Date getCreateDate();

    /**
     * Set stream creation date
     *
     * @param date stream creation date
     */
    public void setCreateDate(Date date);

    /**
     * Get stream end date
     *
     * @return stream end date
     */
    public Date getEndDate();

    /**
     * Set stream end date
     *
     * @param date stream end date
     */
    public void setEndDate(Date date);

    /**
     * Video codec profile
     * 0 = Baseline
     * 1 = Main
     * 2 = High
     *
     * @return
     */
    public Integer getProfile();

    /**
     * 0 is Baseline, 1 is Main, 2 is High, per the getter's javadoc.
     */
    public void setProfile(Integer profile);

    /**
     * Video codec level
     * Supported levels: 10, 11, 12, 13, 20-22,30-32,40-42,50-52
     *
     * @return
     */
    public Integer getLevel();

    /**
     * Must be one of the levels listed on the getter, for example 31 for level 3.1.
     */
    public void setLevel(Integer level);

    /**
     * Encoder options preset
     *
     * @return
     */
    public String getPreset();

    /**
     * Free-form preset string passed to the encoder.
     */
    public void setPreset(String preset);

    /**
     * wcs-core stream uptime parameter, works for push / pull connections
     *
     * @return uptime, in ms
     */
    public Long uptime();

    /**
     * Has audio track
     *
     * @return
     */
    public Boolean isHasAudio();

    /**
     * Boxed, so null means audio presence is unknown.
     */
    public void setHasAudio(Boolean hasAudio);

    /**
     * Indicates if this stream is not longer active (a Listener was not called for it)
     * This flag is set by backend from let value -> true, so there is no need to set it during initiation
     *
     * @return true if not active
     */
    public Boolean isHistory();

    /**
     * Get media type
     *
     * @return media type
     */
    public String getMediaType();

    /**
     * Set media type
     *
     * @param mediaType media type
     */
    public void setMediaType(String mediaType);

    /**
     * Get transport
     *
     * @return transport
     */
    public String getTransport();

    /**
     * Set transport
     *
     * @param transport transport
     */
    public void setTransport(String transport);

    /**
     * Get CVO extension status
     *
     * @return CVO extension status
     */
    public Boolean getCvoExtension();

    /**
     * Set CVO extension status
     *
     * @param cvoExtension CVO extension status
     */
    public void setCvoExtension(Boolean cvoExtension);

    /**
     * Get video profiles
     *
     * @return video profiles
     */
    public VideoStreamProfileList getProfiles();

    /**
     * Set video profiles
     *
     * @param profiles video profiles
     */
    public void setProfiles(VideoStreamProfileList profiles);

}
