package com.norvanix.sip.simple;

/**
 * A header of a CPIM body or namespace, as CpimMessage and the namespaces read and write it (see
 * SimpleHeader for how the names map onto the header name and value).
 */
public interface SipHeaderNames {

    /**
     * Subject can only be read through this interface; there is no setter for it.
     */
    String getSubject();

    void setDateTime(String datetime);

    String getContentType();

    void setContentType(String contentType);

    String getDateTime();
}
