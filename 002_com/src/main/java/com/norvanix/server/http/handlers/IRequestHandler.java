/*
 * HTTP handler contract; overloads take the URI, the query parameters, or both, plus the Netty
 * event whose channel carries the reply.
 */
package com.norvanix.server.http.handlers;

import java.util.List;
import java.util.Map;

import org.jboss.netty.channel.MessageEvent;

/**
 * Request handler interface
 *
 */
public interface IRequestHandler {

    void process(String uri, MessageEvent e);

    void process(Map<String, List<String>> parameters, MessageEvent e);

    void process(String uri, Map<String, List<String>> parameters, MessageEvent e);

}
