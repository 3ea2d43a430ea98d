package com.norvanix.server.commons.rmi.data;

/**
 * Not Serializable, unlike IContext, so startup data does not travel through the same serialized
 * path.
 */
public interface ICallStartup {
    public String getCallId();

    public void setCallId(String callId);

    public String getRtmpUrl();

    public void setRtmpUrl(String rtmpUrl);

    /**
     * Name of the stream to publish: if empty, stream cannot be published
     * @return
     */
    public String getRtmpStream();

    /**
     * An empty value prevents publishing, as described on the getter.
     */
    public void setRtmpStream(String rtmpStream);

    public String getCallee();

    public void setCallee(String callee);

    /**
     * If audio section must be present in the output sdp
     * @return
     */
    public Boolean getHasAudio();

    /**
     * Null leaves it to the implementation whether the audio section goes into the SDP.
     */
    public void setHasAudio(Boolean hasAudio);

    /**
     * If video section must be present in the output sdp
     * @return
     */
    public Boolean getHasVideo();

    /**
     * Null leaves it to the implementation whether the video section goes into the SDP.
     */
    public void setHasVideo(Boolean hasVideo);

    /**
     * User contact visible name
     * @return
     */
    public String getVisibleName();

    /**
     * User contact visible name
     * @param visibleName
     */
    public void setVisibleName(String visibleName);

    /**
     * Stream to which resulting audio should be send:
     * if empty, audio cannot be received
     *
     * @return
     */
    public String getToStream();

    /**
     * An empty value prevents receiving audio, as described on the getter.
     */
    public void setToStream(String stream);
}
