/*
 * Frames outgoing data by prefixing each ChannelBuffer with its readable length as a 2-byte
 * big-endian short. This matches the LengthFieldBasedFrameDecoder set up in MuxPipelineFactory,
 * which strips such a prefix on the way in. Events that are not messages, and messages that are
 * not ChannelBuffers, go downstream unchanged.
 */
package com.norvanix.ice.mux;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LengthFieldEncoder implements ChannelDownstreamHandler {

    private final static Logger logger = LoggerFactory.getLogger("LengthFieldBasedEncoder");

    @Override
    public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        if (!(e instanceof MessageEvent)) {
            ctx.sendDownstream(e);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Send evt " + e);
        }

        MessageEvent evt = (MessageEvent) e;

        if (evt.getMessage() instanceof ChannelBuffer) {
            ChannelBuffer buf = (ChannelBuffer) evt.getMessage();
            // For a 100-byte payload this allocates 102 bytes, and the first two bytes become 0x00
            // 0x64.
            ChannelBuffer dst = ChannelBuffers.wrappedBuffer(new byte[buf.readableBytes() + 2]);
            // A wrapped array starts with its writer index at full capacity, so it is reset to 0
            // before the prefix and payload are written.
            dst.writerIndex(0);
            dst.writeShort(buf.readableBytes());
            dst.writeBytes(buf);
            // The original future is reused, so the caller's write future completes with the
            // framed write.
            Channels.write(ctx, evt.getFuture(), dst);
        } else {
            ctx.sendDownstream(e);
        }
    }

}
