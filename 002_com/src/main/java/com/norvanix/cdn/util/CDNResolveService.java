/*
 * Turns a host name or address string into either its IP address text or its host name, depending
 * on the flag given at construction, and falls back to the input string when the lookup fails.
 */
package com.norvanix.cdn.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNResolveService{
    
    private static final Logger log = LoggerFactory.getLogger(CDNResolveService.class);
    
    private final boolean resolve;
    
    public CDNResolveService(boolean resolve) {
        super();
        this.resolve = resolve;
    }

    public String resolve(String address) {
        try {
            InetAddress inet = InetAddress.getByName(address);
            if (!resolve) {
                if (log.isDebugEnabled()) {
                    log.debug("Resolve " + address  + " -> " + inet.getHostAddress());
                }
                return inet.getHostAddress();
            }
            if (log.isDebugEnabled()) {
                log.debug("Resolve " + address  + " -> " + inet.getHostName());
            }
            // For input given as a name, getHostName returns that name, while for an IP literal it
            // performs a reverse lookup.
            return inet.getHostName();
        } catch (UnknownHostException e) {
            log.error("Failed to resolve " + address);
            return address;
        }
    }

}
