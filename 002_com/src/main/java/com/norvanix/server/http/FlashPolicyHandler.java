/*
 * Serves a single exchange per connection. The first received buffer is read as ASCII. If it
 * begins with the policy request tag, the fixed policy text is written and the channel is closed
 * once that write completes. Any other first message, and any error, closes the channel at once.
 * The handler keeps no per-connection state.
 */
package com.norvanix.server.http;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the Flash player's socket policy request ("&lt;policy-file-request/&gt;") with a
 * policy that allows connections from any domain to any port, then closes the connection.
 */
public class FlashPolicyHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(FlashPolicyHandler.class);
    private static final String POLICY_REQUEST = "<policy-file-request/>";
    /**
     * The trailing NUL byte ends the reply, since the Flash socket protocol ends each XML message
     * with a zero byte.
     */
    private static final String POLICY = "<?xml version=\"1.0\"?>"
            + "<cross-domain-policy>"
            + "<allow-access-from domain=\"*\" to-ports=\"*\"/>"
            + "</cross-domain-policy>\0";

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
        String request = buffer.toString(StandardCharsets.US_ASCII);
        // A prefix test rather than equals, so a request followed by its own NUL terminator or
        // other trailing bytes still matches.
        if (request.startsWith(POLICY_REQUEST)) {
            // Closing through the write future, not directly, lets the policy bytes go out before
            // the socket shuts.
            ctx.getChannel().write(ChannelBuffers.copiedBuffer(POLICY, StandardCharsets.US_ASCII))
                    .addListener(ChannelFutureListener.CLOSE);
        } else {
            log.debug("Not a policy request from " + ctx.getChannel().getRemoteAddress());
            ctx.getChannel().close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.debug("Flash policy connection error: " + e.getCause());
        ctx.getChannel().close();
    }
}
