package com.norvanix.sip.simple;

import com.norvanix.sdk.softphone.InstantMessage;

/**
 * The parts of a SIP MESSAGE (pager mode, RFC 3428) that the SIMPLE code works with: the From and
 * To addresses, the Message-Type header, the content type and the body.
 */
public class SimpleMessage {

    protected String id;
    protected String from;
    protected String to;
    protected String messageType;
    protected String contentType;
    protected String body;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * A delivery notification for this message goes back to its sender.
     */
    public String getToForDeliveryNotification() {
        return from;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * A body of type message/cpim, whatever the letter case or parameters.
     */
    public boolean isCpim() {
        // Parameters do not matter because of the prefix check: "Message/CPIM; charset=utf-8"
        // matches. The constant is compared with a lower-cased value.
        return contentType != null && contentType.toLowerCase().startsWith(ContentTypes.MESSAGE_CPIM);
    }

    /**
     * A new received instant message addressed like this message: From and To in their plain form
     * (see SipUtils.toPlainAddress) and the same Message-Type.
     */
    public InstantMessage newInstantMessage() {
        // Only addressing and Message-Type are copied; body, content type, id and date are left
        // for the caller.
        InstantMessage im = new InstantMessage();
        // A missing address stays null rather than being converted.
        im.setFrom(from != null ? SipUtils.toPlainAddress(from) : null);
        im.setTo(to != null ? SipUtils.toPlainAddress(to) : null);
        im.setMessageType(messageType);
        return im;
    }

    @Override
    public String toString() {
        // The whole body is part of the text.
        return "SimpleMessage{id='" + id + "', from='" + from + "', to='" + to + "', messageType='" + messageType
                + "', contentType='" + contentType + "', body='" + body + "'}";
    }
}
