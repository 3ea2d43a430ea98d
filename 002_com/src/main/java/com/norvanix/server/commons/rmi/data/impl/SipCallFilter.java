/*
 * Holds five optional string criteria for picking SIP calls: call id, caller, callee, RTMP URL and
 * status. The class does no matching itself; it only stores the values, each null until set. The
 * fixed serialVersionUID of 1 keeps deserialization accepting stored objects as long as the field
 * layout stays compatible.
 */
package com.norvanix.server.commons.rmi.data.impl;

import java.io.Serializable;

/**
 * Fields to match SIP calls against; a null field matches any value.
 */
public class SipCallFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String callId;
    private String caller;
    private String callee;
    private String rtmpUrl;
    private String status;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
