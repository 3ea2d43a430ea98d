package com.norvanix.server.commons.rmi.data;

public interface IStatusParams extends IContext {
    /**
     * Listener status
     *
     * @return Listener status or API method error code
     */
    public String getStatus();

    /**
     * Listener status
     *
     * @param status Listener status or API method error code
     */
    public void setStatus(String status);

    /**
     * Status info
     *
     * @return status info
     */
    public String getInfo();

    /**
     * Status info
     *
     * @param info status info
     */
    public void setInfo(String info);

    /**
     * Raw SIP message content
     *
     * @return SIP message content
     */
    public String getSipMessageRaw();

    /**
     * Raw SIP message content
     *
     * @param sipMessageRaw SIP message content
     */
    public void setSipMessageRaw(String sipMessageRaw);

    /**
     * API method
     *
     * @return API method that is called
     */
    public String getApiMethod();

    /**
     * API method
     *
     * @param apiMethod API method that is called
     */
    public void setApiMethod(String apiMethod);

    /**
     * Id of the object operated with
     *
     * @return Id of the object operated with
     */
    public String getId();

    /**
     * Id of the object operated with
     *
     * @param id Id of the object operated with
     */
    public void setId(String id);
}
