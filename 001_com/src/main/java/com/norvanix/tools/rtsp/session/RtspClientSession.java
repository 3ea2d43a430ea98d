/*
 * Tracks one client's progress through a captured exchange: each handled request sends the next
 * unsent captured response in time order, and the first PLAY starts the stream's serving thread
 * for this channel. Each session keeps its own copy of the responses, so several clients can
 * replay the same stream independently.
 */
package com.norvanix.tools.rtsp.session;

import com.norvanix.tools.rtsp.RTSPStream;

import java.util.ArrayList;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;

public class RtspClientSession {
    private final Channel channel;
    private final RTSPStream stream;
    private final ArrayList<DefaultHttpResponse> config;
    private Thread servingThread = null;

    public RtspClientSession(Channel channel, RTSPStream stream) {
        this.channel = channel;
        this.stream = stream;
        config = stream.getConfig();
        // don't send OPTIONS response
        config.remove(0);
    }

    public Channel getChannel() {
        return channel;
    }

    public RTSPStream getStream() {
        return stream;
    }

    public void handleMethod(HttpMethod method) {
        // Responses go out by position, not by method: the n-th handled request gets the (n+1)-th
        // captured response, and once the copy runs out requests get no reply.
        DefaultHttpResponse response = config.isEmpty() ? null : config.remove(0);
        if (response != null) {
            channel.write(response);
        }
        // A later PLAY neither restarts nor duplicates the frame replay.
        if (method.equals(RtspMethods.PLAY) && servingThread == null) {
            servingThread = stream.createServingThread(channel);
            servingThread.start();
        }
    }
}
