/*
 * Plays the packets of one transcoder result into a video session as FLV video. setResult stores
 * the packet array and converts the result's timestamp to milliseconds. playStream then sends each
 * packet, with its first byte rewritten, using that single timestamp. setPayload and getPayload
 * hold a separate single payload and frame type, and the other overrides return empty or zero
 * values.
 */
package com.norvanix.media.depacketizer;

import com.norvanix.media.codec.video.FlvVideoCodec;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlvFrameDepacketizer extends AbstractDepacketizer implements StreamPlayer {

    private static final String LOG_TAG = "_com.norvanix.media.rtp.depacketizer.FLVFrame";
    private static final Logger LOG = LoggerFactory.getLogger(LOG_TAG);
    private Logger logger;

    public static byte FRAME_TYPE_INTER = 0x22;
    public static byte FRAME_TYPE_KEY = 0x12;
    private byte[][] packets;
    private long timestampMs;
    private byte[] payload;

    public FlvFrameDepacketizer(MediaClient client) {
        logger = client.getWCSClient().getLogger(LOG_TAG);
    }

    public void setResult(TranscoderResult result) {
        if (result == null) {
            return;
        }
        this.packets = result.data;
        // Treats result.timestamp as ticks of a 90 kHz clock; every packet of this result is
        // played with the same converted value.
        this.timestampMs = ClockUtils.toMillis(result.timestamp, 90000L);
    }

    @Override
    public void playStream(VideoSession videoSession) {
        if (packets != null) {
            for (byte[] sparkPacket : packets) {
                // A null entry ends the loop, so no later entries are played; empty entries are
                // skipped.
                if (sparkPacket == null) {
                    break;
                }
                if (logger.isDebugEnabled()) {logger.debug("<<< sparkPacket length - " + sparkPacket.length);}
                if (sparkPacket.length != 0) {
                    swapFrameType(sparkPacket);
                    videoSession.getMediaClient().playVideo(videoSession.getId(), new FlvVideoCodec(), sparkPacket, false, timestampMs, null, -1L);
                }
            }
        }

    }

    /**
     * Rewrites the first byte in place: 0x01 becomes FRAME_TYPE_KEY, 0x02 becomes
     * FRAME_TYPE_INTER, and other values stay. Because the new values no longer match, playing the
     * same packets again leaves them unchanged.
     */
    private void swapFrameType(byte[] payload) {
            if (payload[0] == 0x01) {
                payload[0] = FRAME_TYPE_KEY;
            } else if (payload[0] == 0x02) {
                payload[0] = FRAME_TYPE_INTER;
            }
    }

    @Override
    public byte[] getPayload(boolean withPaddings) {
        return payload;
    }

    public void setPayload(byte[] payload, FrameType header) {
        this.payload = payload;
        this.header = header;
    }

    @Override
    public Collection<RtpPacket> getPackets() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public int computeLength(int parameter) {
        return 0;
    }

    @Override
    public int computeOffset(int parameter) {
        return 0;
    }

    @Override
    public AbstractDepacketizer clone() {
        return null;
    }

    @Override
    public int getHeaderSize() {
        return 0;
    }

    @Override
    public int getTrailerSize() {
        return 0;
    }

    @Override
    public String getCodecName() {
        return "";
    }
}
