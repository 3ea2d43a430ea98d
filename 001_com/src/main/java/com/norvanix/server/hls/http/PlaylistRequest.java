package com.norvanix.server.hls.http;

import java.util.List;

import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/**
 * A low latency HLS playlist request. A client asks for a delta playlist with _HLS_skip=YES (or v2).
 */
public class PlaylistRequest {

    private final MessageEvent event;

    private final boolean delta;

    public PlaylistRequest(MessageEvent event) {
        this.event = event;
        List<String> skip = new QueryStringDecoder(((HttpRequest) event.getMessage()).getUri()).getParameters().get("_HLS_skip");
        // Only the first _HLS_skip value counts and the match is case sensitive; without the
        // parameter the full playlist is wanted.
        this.delta = skip != null && ("YES".equals(skip.get(0)) || "v2".equals(skip.get(0)));
    }

    public MessageEvent getEvent() {
        return event;
    }

    public boolean isDelta() {
        return delta;
    }
}
