/*
 * Turns one length-prefixed H.264 sample into an H264AccessUnit. depacketize wraps the bytes in a
 * Netty buffer and lets NalUtils split them into NAL units using nalLengthSize. It then stamps the
 * unit with pts and dts and calls attachParameterSets, which parses a key frame's AVC config bytes
 * through the shared AvcConfigParser. The parser and the length size are instance state, so one
 * instance serves one stream. setNalLengthSize must be called before depacketize when the stream
 * does not use 4-byte prefixes.
 */
package com.norvanix.media.mp4;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.frame.video.nal.NalParseException;
import com.norvanix.media.rtp.depacketizer.h264.nal.avc.AvcConfigParser;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.MediaClient;

import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mp4Depacketizer {

    private static final Logger log = LoggerFactory.getLogger("Mp4DepacketizerH264");

    private final MediaClient client = new MockMediaClient("MOCK");
    /**
     * Size in bytes of each NAL length prefix; it is 4 unless setNalLengthSize changes it.
     */
    private int nalLengthSize = 4;

    /**
     * Reused for every key frame; each parse overwrites the profile and level that
     * attachParameterSets reads back.
     */
    private AvcConfigParser parameterSetHandler = new AvcConfigParser(new VideoCodec());

    public void setNalLengthSize(int nalLengthSize) {
        this.nalLengthSize = nalLengthSize;
    }

    public H264AccessUnit depacketize(byte[] bytes, long pts, long dts) {
        // Null or empty input yields null rather than an empty access unit.
        if (bytes == null || bytes.length == 0) {
            log.warn("Null data received, ts " + pts);
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("Depacketize data length " + bytes.length);
        }

        try {
            //create frame from byte array

            H264AccessUnit accessUnit = new H264AccessUnit(this.client);
            accessUnit.setTimestamp(pts);
            // The decode timestamp is stored in the sequence-number field.
            accessUnit.setSeqNumber(dts);
            accessUnit.setNalUnits(NalUtils.parseNalUnits(ChannelBuffers.wrappedBuffer(bytes), nalLengthSize));
            attachParameterSets(accessUnit);
            return accessUnit;

        } catch (NalParseException e) {
            // A bad NAL length fails the whole sample, and the caller gets null.
            log.error("Failed to get frame " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * For Key frames with full config box
     */
    private void attachParameterSets(H264AccessUnit frame) {
        // Only key frames are checked for config; other frames pass through unchanged, and so does
        // a key frame whose config bytes are null.
        if (frame.getHeader().equals(FrameType.videoFrameKey)) {
            byte[] avcConfigBytes = frame.getKeyFrameConfig();
            if (avcConfigBytes != null) {
                this.parameterSetHandler.parse(avcConfigBytes);
                // Profile and level from the parsed config are stored in the payload type and
                // clock rate fields.
                frame.setPayloadType(parameterSetHandler.getProfileIdc());
                frame.setClockRate(parameterSetHandler.getLevelIdc());
            }
        }
    }
}
