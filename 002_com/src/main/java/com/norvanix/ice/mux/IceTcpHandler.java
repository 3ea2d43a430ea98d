/*
 * Upstream handler that only logs: each received message event and each channel connection at info
 * level. Since neither override calls the superclass, no event is passed further upstream.
 */
package com.norvanix.ice.mux;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IceTcpHandler extends SimpleChannelUpstreamHandler {
    private final static Logger logger = LoggerFactory.getLogger("IceTcpHandler");

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        logger.info("" + e);
    }



    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        logger.info("Channel connected " + ctx.getChannel());
    }
}
