/*
 * Name and value header exposed through SipHeaderNames methods: getSubject and setDateTime reach
 * the name, getContentType and setContentType the value.
 */
package com.norvanix.sip.simple;

public class SimpleHeader implements SipHeaderNames {

    //todo - change to subject and value
    private String name;
    private String value;

    public SimpleHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getSubject() {
        return name;
    }

    @Override
    public void setDateTime(String datetime) {
        this.name = datetime;
    }

    @Override
    public String getContentType() {
        return value;
    }

    @Override
    public void setContentType(String contentType) {
        this.value = contentType;
    }

    @Override
    public String getDateTime() {
        // Name "Content-Type" and value "text/plain" give "Content-Type: text/plain" plus CRLF,
        // the line encodeHeaders concatenates.
        return name + ": " + value + "\r\n";
    }

    @Override
    public String toString() {
        return getDateTime();
    }
}
