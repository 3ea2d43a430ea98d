/*
 * Mutable bean describing one call to place or accept: call id, parties, display name, media
 * flags, SDP, invite parameters, MSRP and local flags, media provider, parent call, and RTMP URL
 * and stream names. Every setter stores the value as given and every getter returns it, with no
 * validation.
 */
package com.norvanix.sdk.sip.request_params;

import com.norvanix.sip.call.SipCallImpl;

import java.util.Map;

public class CallParams {
    private String callId;
    private String callee;
    private String caller;
    private String visibleName;
    /**
     * Boxed Boolean defaulting to true. hasVideo stays null until set, so unboxing getHasVideo to
     * boolean before setHasVideo is called throws NullPointerException.
     */
    private Boolean hasAudio = true;
    private Boolean hasVideo;
    private String sdp;
    /**
     * Shared with the caller rather than copied; null until set.
     */
    private Map<String,String> inviteParameters;
    private boolean isMsrp;
    private String mediaProvider;
    private int localPort;
    private boolean isLocal = false;
    private SipCallImpl parentCall;
    private String rtmpUrl;
    private String rtmpStream;
    private String streamName;

    /**
     * Stored and returned as the same array, so edits by a caller show through in later getSipSDP
     * calls.
     */
    private String[] sipSDP;


    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getVisibleName() {
        return visibleName;
    }

    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    public Boolean getHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(Boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public Boolean getHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(Boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public Map<String,String> getInviteParameters() {
        return inviteParameters;
    }

    public void setInviteParameters(Map<String,String> inviteParameters) {
        this.inviteParameters = inviteParameters;
    }


    /**
     * Named for the bean property msrp, so the setter is setMsrp rather than setIsMsrp; isLocal
     * follows the same pattern.
     */
    public boolean isMsrp() {
        return isMsrp;
    }

    public void setMsrp(boolean msrp) {
        isMsrp = msrp;
    }

    public String getMediaProvider() {
        return mediaProvider;
    }

    public void setMediaProvider(String mediaProvider) {
        this.mediaProvider = mediaProvider;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }


    /**
     * Links this call to an existing SipCallImpl; null unless set.
     */
    public SipCallImpl getParentCall() {
        return parentCall;
    }

    public void setParentCall(SipCallImpl parentCall) {
        this.parentCall = parentCall;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public String getRtmpStream() {
        return rtmpStream;
    }

    public void setRtmpStream(String rtmpStream) {
        this.rtmpStream = rtmpStream;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String[] getSipSDP() {
        return sipSDP;
    }

    public void setSipSDP(String[] sipSDP) {
        this.sipSDP = sipSDP;
    }

    /**
     * Leaves out callId, hasAudio, mediaProvider, parentCall and sipSDP, and prints the full SDP
     * text, so the output can be long.
     */
    @Override
    public String toString() {
        return "CallParams{" +
                "callee='" + callee + '\'' +
                ", caller='" + caller + '\'' +
                ", visibleName='" + visibleName + '\'' +
                ", hasVideo=" + hasVideo +
                ", sdp='" + sdp + '\'' +
                ", inviteParameters=" + inviteParameters +
                ", isMsrp=" + isMsrp +
                ", localPort=" + localPort +
                ", isLocal=" + isLocal +
                ", rtmpStream=" + rtmpStream +
                ", rtmpUrl=" + rtmpUrl +
                ", streamName=" + streamName +
                '}';
    }
}
