/*
 * Mutable set of call start parameters: call id, callee, RTMP URL and stream, media flags, a
 * visible name and a target stream. These sit on top of whatever the Connection superclass holds.
 * Every accessor reads or writes one field with no checks, and anything left unset stays null
 * except the two media flags.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ICallStartup;

public class CallStartup extends Connection implements ICallStartup {

    private String callId;
    private String callee;
    private String rtmpUrl;
    private String rtmpStream;
    /**
     * Defaults ask for audio without video. The wrapper type allows null, which callers must
     * handle before unboxing.
     */
    private Boolean hasAudio   = true;
    private Boolean hasVideo   = false;
    private String visibleName;
    private String toStream;

    @Override
    public String getCallId() {
        return callId;
    }

    @Override
    public void setCallId(String callId) {
        this.callId = callId;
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
    public Boolean getHasAudio() {
        return hasAudio;
    }

    @Override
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
    public String getVisibleName() {
        return visibleName;
    }

    @Override
    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    @Override
    public void setToStream(String toStream) {
        this.toStream = toStream;
    }

    @Override
    public String getToStream() {
        return toStream;
    }

    @Override
    public String toString() {
        // toStream is printed under the key streamName, followed by a space and the Connection
        // superclass text.
        return "CallStartup{" +
                "callId='" + callId + '\'' +
                ", callee='" + callee + '\'' +
                ", rtmpUrl='" + rtmpUrl + '\'' +
                ", rtmpStream='" + rtmpStream + '\'' +
                ", hasAudio=" + hasAudio +
                ", hasVideo=" + hasVideo +
                ", visibleName='" + visibleName + '\'' +
                ", streamName='" + toStream + '\'' +
                '}' +
                " " + super.toString();
    }
}
