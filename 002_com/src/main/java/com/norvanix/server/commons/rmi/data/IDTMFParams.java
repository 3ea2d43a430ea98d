/*
 * DTMF request parameters within an IContext: the target call id, the DTMF string and its
 * DTMFType.
 */
package com.norvanix.server.commons.rmi.data;

import com.norvanix.server.commons.rmi.data.impl.DTMFType;

public interface IDTMFParams extends IContext {
    public String getCallId();

    public void setCallId(String callId);

    public String getDtmf();

    public void setDtmf(String dtmf);

    /**
     * The type is the DTMFType enum, so only its declared constants or null fit here.
     */
    public DTMFType getType();

    public void setType(DTMFType type);
}
