/*
 * Names the call to transfer by its id and the target to transfer it to, on top of Context. Both
 * are strings, null until set, with no checks on their form.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ITransferParams;

/**
 * A request to transfer a call.
 */
public class Transfer extends Context implements ITransferParams {

    private String callId;
    private String target;

    @Override
    public String getCallId() {
        return callId;
    }

    @Override
    public void setCallId(String callId) {
        this.callId = callId;
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public void setTarget(String target) {
        this.target = target;
    }
}
