/*
 * Upstream demultiplexer that classifies each incoming buffer as STUN, DTLS, RTCP or RTP and fires
 * the decoded object upstream. STUN is decoded with ice4j, and DTLS is passed on raw while marking
 * that DTLS has begun. Before DTLS, RTP and RTCP are parsed as plain packets; after DTLS they are
 * queued until a DecoderReadyEvent arrives, and from then on they are reverse-transformed by the
 * SRTP and SRTCP decoders. The setters for those decoders must be called before the ready event,
 * because every later RTP and RTCP packet passes through them.
 */
package com.norvanix.ice.mux;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.RawPacket;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.ice4j.StunException;
import org.ice4j.message.Message;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuxDecoder implements ChannelUpstreamHandler {

    public enum PacketType {
        STUN,
        DTLS,
        RTP,
        RTCP
    }

    private static final Logger logger = LoggerFactory.getLogger("MuxDecoder");

    /**
     * When set, incoming RTP is neither decoded nor queued and yields nothing; RTCP is still
     * handled.
     */
    private final boolean ignoreIncomingRtp = Settings.IGNORE_INCOMING_RTP.getValue();
    private MediaTransformer srtpDecoder;
    private MediaTransformer srtcpDecoder;
    /**
     * Once set by the first DTLS packet it is never cleared here, and from then on plain RTP and
     * RTCP are queued instead of parsed.
     */
    private boolean dtlsReceived = false;

    /**
     * Bounded by a setting. On a full queue, add throws: for RTP the catch in decodeRtp turns this
     * into a packet with decode result -1, and for RTCP it propagates out of handleUpstream.
     */
    private Queue<PendingPacket> waitingRtpQueue = new ArrayBlockingQueue<PendingPacket>(Settings.STREAMING_PROCESSOR_QUEUE_SIZE.getValue());
    /**
     * Lets flushPending skip the RTP queue when nothing has been queued.
     */
    private boolean rtpPending = false;
    private Queue<PendingPacket> waitingRtcpQueue = new ArrayBlockingQueue<PendingPacket>(Settings.STREAMING_PROCESSOR_QUEUE_SIZE.getValue());
    private boolean rtcpPending = false;

    /**
     * Set only by a DecoderReadyEvent; it selects the SRTP/SRTCP path in both decode methods.
     */
    private boolean decoderReady = false;

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent evt) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("handle upstream " + evt);
        }

        if (!(evt instanceof MessageEvent)) {
            ctx.sendUpstream(evt);
            return;
        }

        MessageEvent msg = (MessageEvent) evt;

        // The ready event is consumed and not forwarded. Queued packets are not replayed here but
        // at the start of the next incoming message.
        if (msg.getMessage() instanceof DecoderReadyEvent) {
            if (logger.isDebugEnabled()) {
                logger.debug("MuxDecoder ready to decode SRTP/SRTCP");
            }
            decoderReady = true;
            return;
        }

        // Message objects other than buffers and ready events are dropped without being forwarded.
        if (!(msg.getMessage() instanceof ChannelBuffer)) {
            return;
        }

        ChannelBuffer buf = (ChannelBuffer) msg.getMessage();

        PacketType type = classify(buf);

        if (logger.isDebugEnabled()) {
            logger.debug("Try decoding type " + type + " received from " + ctx.getChannel().getRemoteAddress());
        }

        Object obj = null;

        // Draining the queues before decoding the current packet fires packets that were held back
        // ahead of the current one, which keeps them in arrival order.
        flushPending();

        switch (type) {
            case STUN:
                obj = decodeStun(buf);
                break;
            case DTLS:
                // DTLS buffers go upstream as they are, unread.
                obj = buf;
                dtlsReceived = true;
                break;
            case RTCP:
                obj = decodeRtcp(ctx, msg);
                break;
            case RTP:
                obj = decodeRtp(ctx, msg);
                break;
        }

        // A null result means the packet was ignored, queued, or could not be decoded.
        if (obj != null) {
            Channels.fireMessageReceived(ctx, obj, msg.getRemoteAddress());
        }
    }

    private void flushPending() {
        if (decoderReady) {
            if (rtpPending) {
                flushWaitingRtp();
            }
            if (rtcpPending) {
                flushWaitingRtcp();
            }
        }
    }

    /**
     * Consumes every readable byte and decodes the whole array from offset 0; a StunException
     * propagates out of handleUpstream.
     */
    private Message decodeStun(ChannelBuffer buf) throws StunException {
        byte[] arr = new byte[buf.readableBytes()];
        buf.readBytes(arr);

        return Message.decode(arr, Character.MIN_VALUE, (char) arr.length);
    }

    /**
     * Has three outcomes: decode through SRTP once ready, queue once DTLS has begun, or parse as
     * plain RTP before DTLS.
     */
    private RtpPacket decodeRtp(ChannelHandlerContext ctx, MessageEvent msg) {

        // skip decoding if incoming RTP is ignored
        if (ignoreIncomingRtp) {
            return null;
        }

        ChannelBuffer finalBuf;

        ChannelBuffer buf = (ChannelBuffer) msg.getMessage();

        try {

            if (decoderReady) {
                // Passes the buffer's backing array with the reader index and readable length; a
                // null result from the transformer drops the packet.
                RawPacket decodedPacket = srtpDecoder.reverseTransform(new RawPacket(buf.array(), buf.readerIndex(), buf.readableBytes()));
                if (decodedPacket != null) {
                    finalBuf = decodedPacket.getBuffer();
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Problem decode SRTP packet");
                    }
                    return null;
                }
            } else {
                // keep packets received after DTLS started until the decoder is ready
                if (dtlsReceived) {
                    // The context and event are kept so that the packet can later be decoded and
                    // fired as if it had just arrived.
                    waitingRtpQueue.add(new PendingPacket(ctx, msg));
                    rtpPending = true;
                    return null;
                }
                finalBuf = buf;
            }


            final RtpPacket packet = RtpPacket.parse(finalBuf);
            // The receive time is set at decode time, so a queued packet gets the time it was
            // flushed, not the time it arrived.
            packet.setReceivedTime(System.currentTimeMillis());
            return packet;

        } catch (Exception exc) {
            logger.warn("Failed to decode RTP packet, " + exc.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Stack ", exc);
            }
            // On any failure an empty packet marked with decode result -1 is returned and still
            // fired upstream, so later handlers can see that the decode failed.
            RtpPacket packet = new RtpPacket();
            packet.setDecodeResult(-1L);
            return packet;
        }

    }

    /**
     * Follows the same three paths as decodeRtp but copies the bytes into a new array before the
     * SRTCP transform, and returns null instead of an error marker when decoding fails.
     */
    private RtcpCompound decodeRtcp(ChannelHandlerContext ctx, MessageEvent msg) {
        ChannelBuffer finalBuffer;

        ChannelBuffer buf = (ChannelBuffer) msg.getMessage();

        if (decoderReady) {
            byte[] arr = new byte[buf.readableBytes()];
            buf.readBytes(arr);
            RawPacket decodedPacket = srtcpDecoder.reverseTransform(new RawPacket(arr));
            if (decodedPacket != null) {
                finalBuffer = decodedPacket.getBuffer();
            } else {
                logger.warn("Can not decode SRTCP packet");
                return null;
            }
        } else {
            // keep packets received after DTLS started until the decoder is ready
            if (dtlsReceived) {
                waitingRtcpQueue.add(new PendingPacket(ctx, msg));
                rtcpPending = true;
                return null;
            }
            finalBuffer = buf;
        }

        // A length that is not a multiple of 4 is only logged; decoding still goes ahead.
        if (finalBuffer.readableBytes() % 4 != 0) {
            logger.error("Invalid RTCP packet received: total length should be multiple of 4 but is "
                    + finalBuffer.readableBytes());
        }

        // Taken before the loop because each decode consumes readable bytes.
        int totalLength = finalBuffer.readableBytes();

        List<RtcpPacket> packetList = new ArrayList<RtcpPacket>(2);

        // Reads consecutive RTCP packets from the compound until it is drained. A null result or
        // an exception is logged, and the loop continues with whatever bytes remain.
        while (finalBuffer.readableBytes() > 0) {
            try {
                RtcpPacket packet = RtcpPacket.decode(finalBuffer);

                if (packet != null) {
                    packetList.add(packet);
                } else {
                    logger.error("Failed to decode control packet");
                }
            } catch (Exception e) {
                logger.warn("Exception caught while decoding RTCP packet, " + e.getMessage());
            }
        }


        // The compound records the total byte length from before decoding; if no packet was
        // decoded, nothing is fired.
        if (!packetList.isEmpty()) {
            RtcpCompound compound = new RtcpCompound(packetList);
            compound.setLength(totalLength);
            return compound;
        } else {
            logger.warn("Failed to decode rtcp packet");
            return null;
        }
    }

    /**
     * The order of the checks matters. STUN's fallback rule accepts any first byte from 0 to 63,
     * which overlaps the DTLS range of 20 to 63, so STUN is tested first. For example, a first
     * byte of 22 without the STUN cookie or length match is classed as DTLS. RTCP is recognised by
     * a known type in the second byte, and anything left is taken as RTP.
     */
    public static PacketType classify(ChannelBuffer buf) {
        if (PacketClassifier.isStun(buf)) {
            return PacketType.STUN;
        } else if (PacketClassifier.isDtls(buf)) {
            return PacketType.DTLS;
        } else if (PacketClassifier.isRtcp(buf)) {
            return PacketType.RTCP;
        } else {
            return PacketType.RTP;
        }
    }

    public void setSrtpDecoder(MediaTransformer srtpDecoder) {
        this.srtpDecoder = srtpDecoder;
    }

    /**
     * Called only when decoderReady is true, so each queued packet takes the SRTP path and none is
     * queued again. The loop therefore ends when the queue is empty, and failed packets are logged
     * and dropped.
     */
    private void flushWaitingRtp() {
        while (waitingRtpQueue.size() > 0) {
            PendingPacket pp = waitingRtpQueue.poll();
            RtpPacket packet = decodeRtp(pp.ctx, pp.evt);
            if (packet != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Handle waiting RTP packet " + packet);
                }
                Channels.fireMessageReceived(pp.ctx, packet, pp.evt.getRemoteAddress());
            } else {
                logger.warn("Failed to decode waiting RTP packet");
            }
        }
        rtpPending = false;
    }

    public void setSrtcpDecoder(MediaTransformer srtcpDecoder) {
        this.srtcpDecoder = srtcpDecoder;
    }

    /**
     * Same draining rule as flushWaitingRtp, applied to queued RTCP through the SRTCP decoder.
     */
    private void flushWaitingRtcp() {
        while (waitingRtcpQueue.size() > 0) {
            PendingPacket pp = waitingRtcpQueue.poll();
            RtcpCompound packet = decodeRtcp(pp.ctx, pp.evt);
            if (packet != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Handle waiting RTCP packet " + packet);
                }
                Channels.fireMessageReceived(pp.ctx, packet, pp.evt.getRemoteAddress());
            } else {
                logger.warn("Failed to decode waiting RTCP packet");
            }
        }
        rtcpPending = false;
    }

    /**
     * Holds what a deferred packet needs to be decoded and fired later: its context and its
     * original event, which also carries the remote address.
     */
    private class PendingPacket {
        private ChannelHandlerContext ctx;
        private MessageEvent evt;

        public PendingPacket(ChannelHandlerContext ctx, MessageEvent evt) {
            this.ctx = ctx;
            this.evt = evt;
        }
    }
}
