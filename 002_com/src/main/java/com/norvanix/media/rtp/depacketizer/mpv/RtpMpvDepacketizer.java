/*
 * Assembles MPEG video RTP packets into frames through a codec jitter buffer and asks the sender
 * for recovery over RTCP. Each packet is tagged key or delta and inserted into the jitter buffer.
 * On a flush result a PLI is sent. Otherwise, at most once per throttle period, missing sequence
 * numbers are NACKed, or a PLI is sent instead when there are too many. getDepacketizer hands out
 * whatever frame the buffer has completed.
 */
package com.norvanix.media.rtp.depacketizer.mpv;

import com.norvanix.media.codec.video.MpvCodec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.RtpDepacketizer;
import com.norvanix.media.frame.timing.AbstractJitterBuffer;
import com.norvanix.media.frame.timing.CodecJitterBuffer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.timing.PacketResult;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.util.Throttle;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

public class RtpMpvDepacketizer extends RtpDepacketizer {

    private static final String LOGGER_NAME = "_com.norvanix.media.rtp.depacketizer.MPV.RtpDepacketizerMPV";

    private AbstractJitterBuffer frameAssembler = new CodecJitterBuffer(client, new MpvCodec());
    private Logger log;
    Throttle nackThrottle = new Throttle();
    /**
     * Above this many missing packets, a PLI is sent instead of a NACK.
     */
    private int maxNackCount = 200;

    public RtpMpvDepacketizer(MediaClient client) {
        super(client);
        log = client.getWCSClient().getLogger(LOGGER_NAME);
    }

    @Override
    public void addPacket(RtpPacket packet) {
        // Packets with fewer than three payload bytes keep whatever frame type they already had.
        if (packet.getPayloadBuffer().readableBytes() >= 3) {
            setFrameType(packet);
        }

        PacketResult result = frameAssembler.insertPacket(packet);
        if (result.equals(PacketResult.flushIndicator)) {
            sendFeedback(RtcpFeedbackType.PLI, null);
        } else {if (nackThrottle.isExpired(20L)) {
            nackThrottle.update();
            List<Integer> missingSequenceNumbers = frameAssembler.getMissingSequenceNumbers();
            if (missingSequenceNumbers.size() > maxNackCount) {
                if (log.isDebugEnabled()) {
                    log.debug("send pli, nack list too big, size "+missingSequenceNumbers.size());
                }
                sendFeedback(RtcpFeedbackType.PLI, null);
            } else {
                // An empty loss list sends nothing.
                if (missingSequenceNumbers.size() > 0) {
                    sendFeedback(RtcpFeedbackType.NACK, missingSequenceNumbers);
                }
            }
        }
        }
    }

    private void sendFeedback(RtcpFeedbackType type, List<Integer> missingSequenceNumbers) {
        // With no stream, no feedback is sent and the jitter buffer is left unchanged, even for a
        // PLI.
        if (stream != null) {
            switch (type) {
                case PLI:
                    stream.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
                    // After a new key frame is requested, the buffered state is discarded.
                    frameAssembler.reset();
                    break;
                case NACK:
                    if (stream.isRTCPVideoFeedbackAvailable()) {
                        stream.sendRTCPVideoFeedback(RtcpFeedbackType.NACK, missingSequenceNumbers);
                    } else {
                        // Without RTCP feedback, the jitter buffer is told to adjust its decoding
                        // state rather than a NACK being sent.
                        frameAssembler.adjustDecodingState();
                    }
                    break;
                default:
                    stream.sendRTCPVideoFeedback(type, null);
            }
        }
    }

    /**
     * Sets the packet's frame type from the low three bits of the third payload byte;
     * a value of 1 marks a key frame.
     * @param rtpPacket
     */

    private void setFrameType(RtpPacket rtpPacket) {
        ChannelBuffer buffRead = rtpPacket.getPayloadBuffer();
        // Skips the first two payload bytes so the third can be read.
        buffRead.readBytes(2);
        boolean isKeyFrame = (buffRead.readByte() & 7) == 1;
        FrameType frameType = isKeyFrame ? FrameType.videoFrameKey : FrameType.videoFrameDelta;
        rtpPacket.setFrameType(frameType);
        // Rewinds the reader index to its marked position so the jitter buffer reads the payload
        // unconsumed.
        buffRead.resetReaderIndex();
    }

    @Override
    public AbstractDepacketizer getDepacketizer() {
        return frameAssembler.getNextFrame();
    }
}
