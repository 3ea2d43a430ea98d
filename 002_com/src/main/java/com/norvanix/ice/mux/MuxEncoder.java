/*
 * Turns outgoing messages on a Netty channel into byte buffers before they are written. STUN
 * messages are encoded through the STUN stack, RTP and RTCP packets are serialized and then passed
 * through a transformer when one is set, and ready ChannelBuffers pass through unchanged. Events
 * that are not messages go downstream untouched, and a write to a channel that is not writable
 * fails its future instead of being sent. Both transformer fields start null and are filled in
 * later by the setters, so media sent before then is written without transformation.
 */
package com.norvanix.ice.mux;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.RawPacket;

import java.util.List;

import org.ice4j.message.Message;
import org.ice4j.stack.StunStack;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implements custom encoder, allows handle stun/rtp/rtcp protocols without additional settings
 * for channel pipeline.
 * </p>
 */
public class MuxEncoder implements ChannelDownstreamHandler {

    private static final Logger log = LoggerFactory.getLogger("MuxEncoder");

    /**
     * Null until setRtpTransformer is called; encodeRtp picks its path on this field.
     */
    private MediaTransformer rtpTransformer;
    /**
     * Null until setRtcpTransformer is called; while null, encodeRtcp returns the plain encoded
     * bytes.
     */
    private MediaTransformer rtcpTransformer;

    /**
     * Used to encode STUN messages.
     */
    private StunStack stunStack;

    /**
     * Creates encoder instance.
     *
     * @param stunStack
     */
    public MuxEncoder(StunStack stunStack) {
        this.stunStack = stunStack;
    }

    @Override
    public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {

        if (!(e instanceof MessageEvent)) {
            ctx.sendDownstream(e);
            return;
        }

        // The write is not queued: the caller sees the failure only through the event's future.
        if (!ctx.getChannel().isWritable()) {
            if (log.isDebugEnabled())
                log.debug("Channel is not writable " + ctx.getChannel().getRemoteAddress());
            e.getFuture().setFailure(new IllegalStateException("Channel is not writable"));
            return;
        }

        writeEvent(ctx, e);

    }

    private void writeEvent(ChannelHandlerContext ctx, ChannelEvent e) {
        MessageEvent me = (MessageEvent) e;
        ChannelBuffer b = null;

        if (me.getMessage() instanceof Message) {
            b = encodeStun((Message) me.getMessage());
        } else if (me.getMessage() instanceof RtpPacket) {
            b = encodeRtp((RtpPacket) me.getMessage());
        } else if ((me.getMessage() instanceof RtcpCompound) || (me.getMessage() instanceof RtcpPacket)) {
            b = encodeRtcp(me.getMessage());
        } else if (me.getMessage() instanceof ChannelBuffer) {
            b = (ChannelBuffer) me.getMessage();
        }

        // The event's own future and remote address are kept, so the caller's completion listener
        // and the UDP destination survive re-encoding.
        Channels.write(ctx, e.getFuture(), b, me.getRemoteAddress());
    }

    private ChannelBuffer encodeRtcp(Object msg) {
        ChannelBuffer b = null;
        try {
            if (msg instanceof RtcpPacket) {
                b = ((RtcpPacket) msg).encode();
            } else if (msg instanceof RtcpCompound) {
                List<RtcpPacket> packets = ((RtcpCompound) msg).getPackets();
                // Each packet of a compound is encoded on its own, and wrappedBuffer then joins
                // the parts into one composite buffer without copying their bytes.
                ChannelBuffer[] buff = new ChannelBuffer[packets.size()];

                for (int i = 0; i < buff.length; i++) {
                    buff[i] = packets.get(i).encode();
                }
                b = ChannelBuffers.wrappedBuffer(buff);
            }

            if ((b != null) && (rtcpTransformer != null)) {
                // The transformer works on a RawPacket built from a byte array, so the readable
                // bytes are copied out first; readBytes also advances b's reader index.
                byte[] bb = new byte[b.readableBytes()];
                b.readBytes(bb);
                RawPacket rp = rtcpTransformer.transform(new RawPacket(bb));
                b = rp.getBuffer();
            }
        } catch (Exception e) {
            log.error("Failed to encode compound RTCP packet to send.", e);
            if (msg instanceof RtcpCompound) {
                log.error("Packets " + ((RtcpCompound) msg).getPackets());
            }
        }

        return b;
    }

    private ChannelBuffer encodeRtp(RtpPacket rtp) {
        ChannelBuffer b = null;
        try {
            if (rtpTransformer != null) {
                // With a transformer set, the packet is encoded with extra headroom, and the
                // RawPacket covers the backing array from index 0 up to the writer index, so b
                // must expose an array.
                b = rtp.encodeWithHeadroom(14);

                RawPacket p = new RawPacket(b.array(), 0, b.writerIndex());
                RawPacket rp = rtpTransformer.transform(p);
                b = rp.getBuffer();
            } else {
                b = rtp.encode();
            }
        } catch (Exception e) {
            log.error("Failed to encode compound RTP packet to send.", e);
        }
        return b;
    }

    private ChannelBuffer encodeStun(Message message) {

        byte[] dat;

        try {
            dat = message.encode(stunStack);
            return ChannelBuffers.wrappedBuffer(dat);

        } catch (Exception ex) {
            log.warn("Failed to encode STUN message, agent " + stunStack);
            // Unlike the RTP and RTCP paths, a STUN encoding failure is rethrown after logging, so
            // it reaches the caller of the write.
            throw ex;
        }
    }


    /**
     * StunUdpSocket.attachMuxHandlers calls this setter and the next with the same transformers it
     * gives to the decoder.
     */
    public void setRtpTransformer(MediaTransformer rtpTransformer) {
        this.rtpTransformer = rtpTransformer;
    }

    public void setRtcpTransformer(MediaTransformer rtcpTransformer) {
        this.rtcpTransformer = rtcpTransformer;
    }

}
