/*
 * Holds the header values shared by request parameter sets: user agent, Via list, Call-ID, CSeq
 * number, From and To. Subclasses add their own fields. Every accessor just stores or returns the
 * reference, so a list passed to setVia stays shared with the caller.
 */
package com.norvanix.sdk.sip.request_params;

import java.util.List;

import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;

public abstract class AbstractParams {
    protected UserAgentHeader userAgentHeader;
    protected List <ViaHeader> via;

    protected CallIdHeader callIdHeader;
    /**
     * Primitive, so it reads 0 until setCseq is called, while every header field reads null until
     * set.
     */
    protected long cseq;

    protected FromHeader fromHeader;
    protected ToHeader toHeader;

    public FromHeader getFromHeader() {
        return fromHeader;
    }

    public void setFromHeader(FromHeader fromHeader) {
        this.fromHeader = fromHeader;
    }

    public ToHeader getToHeader() {
        return toHeader;
    }

    public void setToHeader(ToHeader toHeader) {
        this.toHeader = toHeader;
    }

    public List <ViaHeader> getVia() {
        return via;
    }

    public void setVia(List <ViaHeader> via) {
        this.via = via;
    }


    public CallIdHeader getCallIdHeader() {
        return callIdHeader;
    }

    public void setCallIdHeader(CallIdHeader callIdHeader) {
        this.callIdHeader = callIdHeader;
    }

    public long getCseq() {
        return cseq;
    }

    public void setCseq(long cseq) {
        this.cseq = cseq;
    }

    public UserAgentHeader getUserAgentHeader() {
        return userAgentHeader;
    }

    public void setUserAgentHeader(UserAgentHeader userAgentHeader) {
        this.userAgentHeader = userAgentHeader;
    }
}
