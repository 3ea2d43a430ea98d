package com.norvanix.server.commons.rmi.data;

/**
 * Parameters for a SIP MESSAGE exchange; the addresses are the client-side view.
 */
public interface IMessageParams extends IContext {

    /**
     * Message Id
     * 
     * @return message id
     */
    public String getId();

    /**
     * Set message Id
     * 
     * @param id message id
     */
    public void setId(String id);

    /**
     * Get SIP callee address (CLIENT)
     * 
     * @return SIP callee address
     */
    public String getTo();

    /**
     * Set SIP callee address (CLIENT)
     * 
     * @param to SIP callee address
     */
    public void setTo(String to);
    
    /**
     * Get SIP from address (CLIENT)
     * 
     * @return SIP from address
     */
    public String getFrom();

    /**
     * Set SIP from address (CLIENT)
     * 
     * @param from SIP from address
     */
    public void setFrom(String from);
    
    /**
     * Get body content type
     *
     * @return Content type
     */
    public String getContentType();

    /**
     * Set body content type
     *
     * @param contentType content type
     */
    public void setContentType(String contentType);

    /**
     * Get message body
     *
     * @return message body
     */
    public java.lang.String getBody();

    /**
     * Set message body
     *
     * @param body message body
     */
    public void setBody(java.lang.String body);

    /**
     * If IMDN required
     * 
     * @return is imdn required
     */
    public Boolean getIsImdnRequired();

    /**
     * If IMDN required
     * 
     * @param value is imdn required
     */
    public void setIsImdnRequired(Boolean value);
    
    /**
     * Get destination user contact visible name
     * 
     * @return user contact visible name
     */
    public String getVisibleName();
    
    /**
     * Set destination user contact visible name
     * 
     * @param visibleName the user contact visible name
     */
    public void setVisibleName(String visibleName);
    
    /**
     * Get message status
     *
     * @return message status
     */
    public String getStatus();

    /**
     * Set message status
     *
     * @param status message status
     */
    public void setStatus(String status);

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
    public void setSipMessageRaw(java.lang.String sipMessageRaw);
}
