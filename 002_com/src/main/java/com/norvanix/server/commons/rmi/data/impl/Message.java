/*
 * Carries one text message: sender and recipient addresses, content type and body, a display name,
 * a status, a flag for an IMDN delivery notification, and the raw SIP text. Every field is a plain
 * reference with no default, so each getter returns null until its setter runs. In particular,
 * getIsImdnRequired returns a Boolean that may be null, and unboxing it to boolean without a check
 * throws NullPointerException.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IMessageParams;

/**
 * A text message sent between clients, or over SIP.
 */
public class Message extends Context implements IMessageParams {

    private String id;
    private String to;
    private String from;
    private String contentType;
    private String body;
    /**
     * A boxed Boolean: null means the flag was never set, which is distinct from false.
     */
    private Boolean isImdnRequired;
    private String visibleName;
    private String status;
    /**
     * Holds the whole SIP message as text alongside the parsed fields above; nothing in this class
     * keeps the two in step.
     */
    private String sipMessageRaw;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getTo() {
        return to;
    }

    @Override
    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public Boolean getIsImdnRequired() {
        return isImdnRequired;
    }

    @Override
    public void setIsImdnRequired(Boolean isImdnRequired) {
        this.isImdnRequired = isImdnRequired;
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
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getSipMessageRaw() {
        return sipMessageRaw;
    }

    @Override
    public void setSipMessageRaw(String sipMessageRaw) {
        this.sipMessageRaw = sipMessageRaw;
    }
}
