/*
 * Handles every callback under /apps/StreamingEchoApp the same way: the method name taken from the
 * path and the params are logged at info level, and the params go back unchanged as the response.
 */
package com.norvanix.rest.server.apps.echo_apps;

import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.RestRequestContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/apps/StreamingEchoApp")
public class StreamingEchoApp {

    private static Logger log = LoggerFactory.getLogger(StreamingEchoApp.class);

    @RestMapping("/{method}")
    public Map<String, Object> handleRequest(Map<String, Object> params) {
        String method = RestRequestContext.getPathVariable("method");
        log.info("handleRequest method: " + method + " params:" + params);
        return params;
    }
}
