/*
 * Sends the HTTP answer to a playlist request through the static helpers of HLSServerHandler: the
 * playlist body, a not-found reply, or a server error from sendClosed. After a playlist goes out
 * on a keep-alive connection, its channel is handed to HLSStreamManager wrapped in a
 * ChannelHolder.
 */
package com.norvanix.server.hls.http;

import com.norvanix.server.hls.ChannelHolder;
import com.norvanix.server.hls.HLSServerHandler;
import com.norvanix.server.hls.HLSStreamManager;

import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Answers low latency HLS playlist requests.
 */
public final class PlaylistResponder {

    private PlaylistResponder() {
    }

    public static void sendPlaylist(PlaylistRequest request, String contentType, byte[] body) {
        MessageEvent event = request.getEvent();
        boolean keepAlive = HLSServerHandler.isKeepAlive((HttpRequest) event.getMessage());
        // The last argument is the negation of keep-alive, so it is true exactly when the request
        // did not ask to keep the connection open.
        HLSServerHandler.sendBytes(event, contentType, body, !keepAlive);
        // A keep-alive connection stays open as long as the client uses it
        if (keepAlive) {
            HLSStreamManager.getInstance().addChannel(new ChannelHolder(event.getChannel()));
        }
    }

    public static void sendNotFound(PlaylistRequest request) {
        HLSServerHandler.sendNotFound(request.getEvent());
    }

    public static void sendClosed(PlaylistRequest request) {
        HLSServerHandler.sendServerError(request.getEvent());
    }
}
