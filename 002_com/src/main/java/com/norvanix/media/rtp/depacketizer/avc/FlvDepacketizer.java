/*
 * Turns FLV video payloads into FlvFrameDepacketizer frames for the AvcDepacketizer pipeline. The
 * first byte selects a key, inter or disposable frame, and the remaining bytes become the frame
 * payload. For key frames, the Sorenson Spark picture header in that payload is decoded to record
 * the picture width and height. A payload with any other first byte produces no frame.
 */
package com.norvanix.media.rtp.depacketizer.avc;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.FlvFrameDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.normalizer.NormalizerFactory;
import com.norvanix.sdk.client.MediaClient;

import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class FlvDepacketizer extends AvcDepacketizer {
    private static final byte TYPE_KEY_FRAME = 0x12;
    private static final byte TYPE_INTER_FRAME = 0x22;
    private static final byte TYPE_DISPOSABLE_FRAME = 0x32;

    public FlvDepacketizer(MediaClient client) {
        super(client);
        // Must be set here because the base class passes every parsed frame to this buffer.
        reorderBuffer = NormalizerFactory.create(client, new FlvFrameDepacketizer(client));
    }

    @Override
    AbstractDepacketizer parseFrame(byte[] data, long timestamp, long seqNumber) {
        FlvFrameDepacketizer frameDepacketizer = null;

        ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(data);
        byte videoType = buffer.readByte();
        switch (videoType) {
            case TYPE_KEY_FRAME:
                frameDepacketizer = new FlvFrameDepacketizer(client);
                byte[] codecData = new byte[buffer.readableBytes()];
                buffer.readBytes(codecData);
                frameDepacketizer.setPayload(codecData, FrameType.videoFrameKey);
                // Must follow setPayload, since the header is read from the frame's data.
                parseSps(frameDepacketizer);
                break;
            case TYPE_INTER_FRAME:
            // Disposable frames are handled exactly like inter frames, as delta frames.
            case TYPE_DISPOSABLE_FRAME:
                frameDepacketizer = new FlvFrameDepacketizer(client);
                byte[] frameData = new byte[buffer.readableBytes()];
                buffer.readBytes(frameData);
                frameDepacketizer.setPayload(frameData, FrameType.videoFrameDelta);
                break;
        }
        if (frameDepacketizer != null) {
            frameDepacketizer.setTimestamp(timestamp);
            frameDepacketizer.setSeqNumber(seqNumber);
        }
        return frameDepacketizer;
    }

    private void parseSps(FlvFrameDepacketizer depacketizer) {
        // FLV Sorenson Spark picture header
        BitReader reader = new BitReader(ByteBuffer.wrap(depacketizer.getData()));
        // start code, version, temporal reference and picture size := 33 bits
        if (reader.bitsRemaining() < 33) {
            return;
        }
        // picture start code := 17 bits
        int startCode = reader.readBits(17);
        // Any start code other than 1 means no picture header is present, so nothing is recorded.
        if (startCode != 1) {
            return;
        }
        // version := 5 bits
        int ver = reader.readBits(5);
        if (ver != 0 && ver != 1) {
            return;
        }
        // temporal reference 8 bits
        reader.readBits(8);
        // picture size 3 bits
        // 0 - 8 bit
        // 1 - 16 bit
        // 2 - 352, 288
        // 3 - 176, 144
        // 4 - 128, 96
        // 5 - 320, 240
        // 6 - 160, 120
        // 7 - 0, 0
        int w, h;
        int size = reader.readBits(3);
        switch (size) {
            // Codes 0 and 1 carry an explicit width and then a height, 8 or 16 bits each, so the
            // remaining bits are checked first. Codes 2 to 6 are fixed sizes (code 5 gives
            // 320x240), and code 7 gives 0x0.
            case 0:
                if (reader.bitsRemaining() < 16) {
                    return;
                }
                w = reader.readBits(8);
                h = reader.readBits(8);
                break;
            case 1:
                if (reader.bitsRemaining() < 32) {
                    return;
                }
                w = reader.readBits(16);
                h = reader.readBits(16);
                break;
            case 2:
                w = 352;
                h = 288;
                break;
            case 3:
                w = 176;
                h = 144;
                break;
            case 4:
                w = 128;
                h = 96;
                break;
            case 5:
                w = 320;
                h = 240;
                break;
            case 6:
                w = 160;
                h = 120;
                break;
            default:
                h = 0;
                w = 0;
                break;
        }
        // As in the AVCC path, the width is stored through setPayloadType and the height through
        // setClockRate.
        depacketizer.setPayloadType(w);
        depacketizer.setClockRate(h);
    }
}
