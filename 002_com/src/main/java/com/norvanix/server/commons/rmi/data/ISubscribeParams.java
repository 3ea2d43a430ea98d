/*
 * SIP subscription parameters within an IContext: event, expiry, status, request body, a terminate
 * flag and the raw SIP message.
 */
package com.norvanix.server.commons.rmi.data;

public interface ISubscribeParams extends IContext {

    public String getEvent();

    public void setEvent(String event);

    /**
     * Expires is a primitive int, so it cannot be null and always holds a number.
     */
    public int getExpires();

    public void setExpires(int expires);

    public String getStatus();

    public void setStatus(String status);

    public String getRequestBody();

    public void setRequestBody(String body);

    /**
     * The terminate flag is a primitive boolean, separate from the status string.
     */
    public boolean isTerminate();

    public void setTerminate(boolean terminate);

    public String getSipMessageRaw();

    public void setSipMessageRaw(String sipMessageRaw);
}
