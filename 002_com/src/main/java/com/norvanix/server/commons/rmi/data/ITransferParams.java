package com.norvanix.server.commons.rmi.data;

/**
 * Pairs the transferred call's callId with its target.
 */
public interface ITransferParams extends IContext {

    /**
     * Get session callId
     *
     * @return transferred session callId
     */
    public String getCallId();

    /**
     * Set session callId
     *
     * @param id transferred session callId
     */
    public void setCallId(String id);


    /**
     * Get transfer target
     *
     * @return target of the transfer
     */
    public String getTarget();

    /**
     * Set transfer target
     *
     * @param target to transfer this call to
     */
    public void setTarget(String target);

}
