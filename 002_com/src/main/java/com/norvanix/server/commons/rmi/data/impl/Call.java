/*
 * Mutable call record holding identifiers, parties, status values, codecs and frame sizes for each
 * side, timing, SDP and SIP text, and RTMP stream settings. Its id is not stored. It is built on
 * each read from the call id and the inherited session id, and the id setter ignores its input.
 * Uptime is worked out on each call from the creation date, and isHistory always reports false.
 * Every other accessor reads or writes a single field with no checks.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ICallParams;

import java.util.Date;
import java.util.Map;

public class Call extends Context implements ICallParams {

    /**
     * Joined with the inherited session id to form getId, so two calls with the same callId but
     * different sessions get different ids.
     */
    private String callId              ;
    private String parentCallId        ;
    /**
     * Boolean and Integer wrappers let a value be null. Unboxing such a null into boolean or int
     * throws NullPointerException.
     */
    private Boolean incoming          ;
    private String status              ;
    private String caller              ;
    private String callee              ;
    private String localAudioCodec     ;
    private String localVideoCodec     ;
    private Integer localWidth          ;
    private Integer localHeight         ;
    private String remoteAudioCodec    ;
    private String remoteVideoCodec    ;
    private Integer remoteWidth         ;
    private Integer remoteHeight        ;
    /**
     * Date objects are stored and returned as given, so a caller that mutates one also changes
     * this call's timing and uptime.
     */
    private Date   createDate          ;
    private Date endDate             ;
    /**
     * Start values are audio on and video off. The MSRP and hold-for-transfer flags below also
     * start false.
     */
    private Boolean hasAudio           = true;
    private Boolean hasVideo           = false;
    private String sdp                 ;
    private String visibleName         ;
    /**
     * The map is stored and returned by reference, so edits made through either side are shared.
     */
    private Map<String, String> inviteParameters;
    private String mediaProvider       ;
    private Integer sipStatus           ;
    private String rtmpUrl             ;
    private String rtmpStream          ;
    private String streamName          ;
    private RtmpStreamStatus rtmpStreamStatus  ;
    private String sipMessageRaw       ;
    private Boolean isMsrp              = false;
    private String target              ;
    private Boolean holdForTransfer     = false;

    /**
     * Starts null. Only whether it is set, not its content, appears in toString.
     */
    private String[] sipSDP = null;

    @Override
    public String getId() {
        // Joins the call id and the inherited sessionId with an underscore: callId "c7" and
        // sessionId "s2" give "c7_s2". A null part prints as "null".
        return callId + "_" + sessionId;
    }

    /**
     * The id is always derived in getId, so any value passed here is dropped.
     */
    @Override
    public void setId(String id) {
        //do nothing
    }

    @Override
    public String getCallId() {
        return callId;
    }

    @Override
    public void setCallId(String callId) {
        this.callId = callId;
    }

    @Override
    public Boolean getIncoming() {
        return incoming;
    }

    @Override
    public void setIncoming(Boolean incoming) {
        this.incoming = incoming;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Integer getSipStatus() {
        return sipStatus;
    }

    @Override
    public void setSipStatus(Integer sipStatus) {
        this.sipStatus = sipStatus;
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
    public String getRtmpStream() {
        return rtmpStream;
    }

    @Override
    public void setRtmpStream(String rtmpStream) {
        this.rtmpStream = rtmpStream;
    }

    @Override
    public RtmpStreamStatus getRtmpStreamStatus() {
        return rtmpStreamStatus;
    }

    @Override
    public void setRtmpStreamStatus(RtmpStreamStatus rtmpStreamStatus) {
        this.rtmpStreamStatus = rtmpStreamStatus;
    }

    @Override
    public String getCaller() {
        return caller;
    }

    @Override
    public void setCaller(String caller) {
        this.caller = caller;
    }

    @Override
    public String getCallee() {
        return callee;
    }

    @Override
    public void setCallee(String callee) {
        this.callee = callee;
    }

    @Override
    public String getLocalAudioCodec() {
        return localAudioCodec;
    }

    @Override
    public void setLocalAudioCodec(String localAudioCodec) {
        this.localAudioCodec = localAudioCodec;
    }

    @Override
    public String getLocalVideoCodec() {
        return localVideoCodec;
    }

    @Override
    public void setLocalVideoCodec(String localVideoCodec) {
        this.localVideoCodec = localVideoCodec;
    }

    @Override
    public Integer getLocalWidth() {
        return localWidth;
    }

    @Override
    public void setLocalWidth(Integer localWidth) {
        this.localWidth = localWidth;
    }

    @Override
    public Integer getLocalHeight() {
        return localHeight;
    }

    @Override
    public void setLocalHeight(Integer localHeight) {
        this.localHeight = localHeight;
    }

    @Override
    public String getRemoteAudioCodec() {
        return remoteAudioCodec;
    }

    @Override
    public void setRemoteAudioCodec(String remoteAudioCodec) {
        this.remoteAudioCodec = remoteAudioCodec;
    }

    @Override
    public String getRemoteVideoCodec() {
        return remoteVideoCodec;
    }

    @Override
    public void setRemoteVideoCodec(String remoteVideoCodec) {
        this.remoteVideoCodec = remoteVideoCodec;
    }

    @Override
    public Integer getRemoteWidth() {
        return remoteWidth;
    }

    @Override
    public void setRemoteWidth(Integer remoteWidth) {
        this.remoteWidth = remoteWidth;
    }

    @Override
    public Integer getRemoteHeight() {
        return remoteHeight;
    }

    @Override
    public void setRemoteHeight(Integer remoteHeight) {
        this.remoteHeight = remoteHeight;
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

    public Boolean getHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(Boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    @Override
    public Boolean getHasVideo() {
        return hasVideo;
    }

    @Override
    public void setHasVideo(Boolean hasVideo) {
        this.hasVideo = hasVideo;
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
    public String getVisibleName() {
        return visibleName;
    }

    @Override
    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    @Override
    public Map<String, String> getInviteParameters() {
        return inviteParameters;
    }

    @Override
    public void setInviteParameters(Map<String, String> inviteParameters) {
        this.inviteParameters = inviteParameters;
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
    public String getSipMessageRaw() {
        return sipMessageRaw;
    }

    @Override
    public void setSipMessageRaw(String sipMessageRaw) {
        this.sipMessageRaw = sipMessageRaw;
    }

    @Override
    public String getParentCallId() {
        return parentCallId;
    }

    @Override
    public void setParentCallId(String parentCallId) {
        this.parentCallId = parentCallId;
    }

    @Override
    public Boolean getMsrp() {
        return isMsrp;
    }

    /**
     * Writes the isMsrp field that getMsrp reads.
     */
    @Override
    public void setMsrp(Boolean msrp) {
        isMsrp = msrp;
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public Boolean getHoldForTransfer() {
        return holdForTransfer;
    }

    @Override
    public void setHoldForTransfer(Boolean holdForTransfer) {
        this.holdForTransfer = holdForTransfer;
    }


    @Override
    public Long uptime() {
        // Without a creation date no uptime can be computed, so null is returned.
        if (createDate != null) {
            // Whole seconds since creation, truncated by long division: a call created 90 500 ms
            // ago gives 90. A creation date in the future gives a negative value.
            return ((new Date()).getTime() - createDate.getTime()) / 1000;
        } else {
            return null;
        }
    }

    @Override
    public boolean isHistory() {
        // Fixed false; no field of this call changes the answer.
        return false;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String[] getSipSDP() {
        // Returns the stored array itself, so changes made through it alter this call.
        return sipSDP;
    }

    public void setSipSDP(String[] sipSDP) {
        this.sipSDP = sipSDP;
    }

    @Override
    public String toString() {
        // Lists every field, then a space and the superclass text. sipSDP shows only as true or
        // false for whether it is set, so SDP lines never reach the log.
        return "Call{" +
                "callId='" + callId + '\'' +
                ", parentCallId='" + parentCallId + '\'' +
                ", incoming=" + incoming +
                ", status='" + status + '\'' +
                ", caller='" + caller + '\'' +
                ", callee='" + callee + '\'' +
                ", localAudioCodec='" + localAudioCodec + '\'' +
                ", localVideoCodec='" + localVideoCodec + '\'' +
                ", localWidth=" + localWidth +
                ", localHeight=" + localHeight +
                ", remoteAudioCodec='" + remoteAudioCodec + '\'' +
                ", remoteVideoCodec='" + remoteVideoCodec + '\'' +
                ", remoteWidth=" + remoteWidth +
                ", remoteHeight=" + remoteHeight +
                ", createDate=" + createDate +
                ", endDate=" + endDate +
                ", hasAudio=" + hasAudio +
                ", hasVideo=" + hasVideo +
                ", sdp='" + sdp + '\'' +
                ", visibleName='" + visibleName + '\'' +
                ", inviteParameters=" + inviteParameters +
                ", mediaProvider='" + mediaProvider + '\'' +
                ", sipStatus=" + sipStatus +
                ", rtmpUrl='" + rtmpUrl + '\'' +
                ", rtmpStream='" + rtmpStream + '\'' +
                ", streamName='" + streamName + '\'' +
                ", rtmpStreamStatus=" + rtmpStreamStatus +
                ", sipMessageRaw='" + sipMessageRaw + '\'' +
                ", isMsrp=" + isMsrp +
                ", target='" + target + '\'' +
                ", holdForTransfer=" + holdForTransfer +
                ", sipSDP=" + (sipSDP != null) +
                '}' + " " + super.toString();
    }
}
