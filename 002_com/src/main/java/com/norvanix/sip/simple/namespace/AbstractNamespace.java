/*
 * Keeps a namespace's prefix and uri plus an ordered list of headers, and renders them as text. A
 * subclass sets prefix and uri, then calls init, which builds the list with an NS header first.
 * addHeader, encode and findHeaderByName all use that list, so they fail with a null list if init
 * has not run. Headers added by name get the prefix in front, and lookups by short name apply the
 * same prefix, so the two match.
 */
package com.norvanix.sip.simple.namespace;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.simple.SimpleHeader;
import com.norvanix.sip.simple.error.SipProtocolException;
import com.norvanix.sip.simple.SipHeaderNames;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNamespace {

    private static Logger logger = LoggerFactory.getLogger(AbstractNamespace.class);

    protected String prefix;
    protected String uri;

    protected List<SipHeaderNames> headers;

    public void addHeader(SipHeaderNames header) {
        headers.add(header);
    }

    public void addHeader(String name, String contentType) {
        headers.add(new SimpleHeader(qualifyName(name), contentType));
    }

    public String encode() {
        StringBuffer sb = new StringBuffer();
        for (SipHeaderNames header : headers) {
            sb.append(header.getDateTime());
        }
        return sb.toString();
    }

    public abstract InstantMessage createDeliveryNotificationMessage(String toUri, String state) throws SipProtocolException;


    protected void init() {
        headers = new ArrayList<SipHeaderNames>();
        headers.add(new SimpleHeader("NS", prefix + " " + uri));
    }



    /**
     * With prefix "imdn", the name "Message-ID" becomes "imdn.Message-ID". A null or empty prefix
     * returns the name unchanged.
     */
    private String qualifyName(String name) {
        if (prefix != null && !"".equals(prefix)) {
            return prefix + "." + name;
        } else {
            return name;
        }
    }

    /**
     * Qualifies the name, compares it case-insensitively with each header's getSubject value, and
     * returns the first match or null.
     */
    public SipHeaderNames findHeaderByName(String name) {
        logger.debug("findHeaderByName: {}", name);
        for (SipHeaderNames header : headers) {
            if (qualifyName(name).equalsIgnoreCase(header.getSubject())) {
                return header;
            }
        }
        return null;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return prefix + " " + uri + "\n" + encode();
    }

}
