package com.norvanix.server.commons.rmi.data;

import com.norvanix.server.commons.rmi.data.impl.RtmpStreamStatus;

import java.util.Date;
import java.util.Map;

/**
 * Session-level call state; boxed types let unset fields stay null rather than default to zero or
 * false.
 */
public interface ICallParams extends IContext {

    /**
     * Get session Id
     *
     * @return session Id
     */
    public String getId();

    /**
     * Set session Id
     *
     * @param id session Id
     */
    public void setId(String id);

    /**
     * Get session status
     *
     * @return session status
     */
    public String getStatus();

    /**
     * Set session status
     *
     * @param status session status
     */
    public void setStatus(String status);

    /**
     * Get SIP status code
     *
     * @return SIP status code
     */
    public Integer getSipStatus();

    /**
     * Set SIP status code
     *
     * @param sipStatus SIP status code
     */
    public void setSipStatus(Integer sipStatus);

    /**
     * Get SIP callee address
     *
     * @return SIP callee address
     */
    public String getCallee();

    /**
     * Set SIP callee address
     *
     * @param callee SIP callee address
     */
    public void setCallee(String callee);

    /**
     * Get RTMP media provider URL
     *
     * @return RTMP media provider URL
     */
    public String getRtmpUrl();

    /**
     * Set RTMP media provider URL
     *
     * @param rtmpUrl RTMP media provider URL
     */
    public void setRtmpUrl(String rtmpUrl);

    /**
     * Get RTMP stream
     *
     * @return RTMP stream
     */
    public String getRtmpStream();

    /**
     * Set RTMP stream
     *
     * @param rtmpStream RTMP stream
     */
    public void setRtmpStream(String rtmpStream);

    /**
     * Get SIP callId
     *
     * @return SIP callId
     */
    public String getCallId();

    /**
     * Set SIP callId
     *
     * @param callId SIP callId
     */
    public void setCallId(String callId);

    /**
     * Boxed Boolean, so null means direction unknown rather than outgoing.
     */
    public Boolean getIncoming();

    public void setIncoming(Boolean val);

    /**
     * Whether the call has video
     *
     * @return true if the call has video
     */
    public Boolean getHasVideo();

    /**
     * Set whether the call has video
     *
     * @param hasVideo true if the call has video
     */
    public void setHasVideo(Boolean hasVideo);

    /**
     * Get SIP caller
     *
     * @return sip caller
     */
    public String getCaller();

    /**
     * Set SIP caller
     *
     * @param caller sip caller
     */
    public void setCaller(String caller);

    /**
     * Local audio codec (after transcoding)
     *
     * @return local audio codec
     */
    public String getLocalAudioCodec();

    /**
     * Local audio codec (after transcoding)
     *
     * @param codec local audio codec
     */
    public void setLocalAudioCodec(String codec);

    /**
     * Local video codec (after transcoding)
     *
     * @return local video codec
     */
    public String getLocalVideoCodec();

    /**
     * Local video codec (after transcoding)
     *
     * @param codec local video codec
     */
    public void setLocalVideoCodec(String codec);

    /**
     * Local video width (after transcoding)
     *
     * @return local video width
     */
    public Integer getLocalWidth();

    /**
     * Local video width (after transcoding)
     *
     * @param width local video width
     */
    public void setLocalWidth(Integer width);

    /**
     * Local video height (after transcoding)
     *
     * @return local video height
     */
    public Integer getLocalHeight();

    /**
     * Local video height (after transcoding)
     *
     * @param height local video height
     */
    public void setLocalHeight(Integer height);

    /**
     * Remote audio codec (after transcoding)
     *
     * @return remote audio codec
     */
    public String getRemoteAudioCodec();

    /**
     * Remote audio codec (after transcoding)
     *
     * @param remoteAudioCodec remote audio codec
     */
    public void setRemoteAudioCodec(String remoteAudioCodec);

    /**
     * Remote video codec (after transcoding)
     *
     * @return remote video codec
     */
    public String getRemoteVideoCodec();

    /**
     * Remote video codec (after transcoding)
     *
     * @param remoteVideoCodec remote video codec
     */
    public void setRemoteVideoCodec(String remoteVideoCodec);

    /**
     * Remote video width (after transcoding)
     *
     * @return remote video width
     */
    public Integer getRemoteWidth();

    /**
     * Remote video width (after transcoding)
     *
     * @param width remote video width
     */
    public void setRemoteWidth(Integer width);

    /**
     * Remote video height (after transcoding)
     *
     * @return remote video height
     */
    public Integer getRemoteHeight();

    /**
     * Remote video height (after transcoding)
     *
     * @param height remote video height
     */
    public void setRemoteHeight(Integer height);

    /**
     * Call creation date
     *
     * @return connection creation date
     */
    public Date getCreateDate();

    /**
     * Call creation date
     *
     * @param date connection creation date
     */
    public void setCreateDate(Date date);

    /**
     * Get connection end date
     *
     * @return connection end date
     */
    public Date getEndDate();

    /**
     * Set connection end date
     *
     * @param date connection end date
     */
    public void setEndDate(Date date);

    /**
     * Get incoming/ outgoing connection SDP
     *
     * @return connection SDP
     */
    public String getSdp();

    /**
     * Set incoming/ outgoing connection SDP
     *
     * @param sdp incoming/ outgoing connection SDP
     */
    public void setSdp(String sdp);

    /**
     * Get the user contact visible name
     *
     * @return user contact visible name
     */
    public String getVisibleName();

    /**
     * Set the user contact visible name
     *
     * @param visibleName the user contact visible name
     */
    public void setVisibleName(String visibleName);

    /**
     * Get extraparameters for INVITE
     *
     * @return the parameters
     */
    public Map<String, String> getInviteParameters();

    /**
     * Set extra parameters for invite
     *
     * @param inviteParameters the parameters map
     */
    public void setInviteParameters(Map<String, String> inviteParameters);

    /**
     * Get media provider used for this call
     *
     * @return media provider
     */
    public String getMediaProvider();

    /**
     * Set media provider used for this call
     *
     * @param provider media provider
     */
    public void setMediaProvider(String provider);

    /**
     * Raw SIP message data
     *
     * @return SIP message
     */
    public String getSipMessageRaw();

    /**
     * Raw SIP message data
     *
     * @param sipMessageRaw SIP message
     */
    public void setSipMessageRaw(String sipMessageRaw);

    /**
     * ID of a call that this call is blind transferred from
     *
     * @return call ID
     */
    public String getParentCallId();

    /**
     * Set ID of a call that this call is blind transferred from
     *
     * @param parentCallId call ID
     */
    public void setParentCallId(String parentCallId);

    /**
     * Checks whether this call is for MSRP media
     *
     * @return
     */
    public Boolean getMsrp();

    /**
     * Sets whether this call is for MSRP media
     *
     * @param msrp
     */
    public void setMsrp(Boolean msrp);

    /**
     * Get transfer target
     *
     * @return target of the transfer request received
     */
    public String getTarget();

    /**
     * Set transfer target
     *
     * @param target target of the transfer request received
     */
    public void setTarget(String target);

    /**
     * Indicates that remote party is not reinvited to complete call transfer procedure
     *
     * @return is hold required
     */
    public Boolean getHoldForTransfer();

    /**
     * Set if remote party reinvite is not required to complete call transfer procedure
     *
     * @param holdForTransfer
     */
    public void setHoldForTransfer(Boolean holdForTransfer);

    /**
     * Get session uptime
     *
     * @return session uptime
     */
    public Long uptime();

    /**
     * Indicates if this call is not longer active (a Listener was not called for it)
     *
     * @return true if not active
     */
    public boolean isHistory();

    /**
     * Get SIP RTMP stream status
     *
     * @return SIP RTMP stream status
     */
    RtmpStreamStatus getRtmpStreamStatus();

    /**
     * Set SIP RTMP stream status
     *
     * @param rtmpStreamStatus SIP RTMP stream status
     */
    void setRtmpStreamStatus(RtmpStreamStatus rtmpStreamStatus);
}
