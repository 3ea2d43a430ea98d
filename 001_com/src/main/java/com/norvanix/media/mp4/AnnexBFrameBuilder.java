package com.norvanix.media.mp4;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;

import java.io.ByteArrayOutputStream;

/**
 * Turns an H.264 MP4 sample, NAL units each behind a big-endian length field, into a video frame
 * in Annex B form (each NAL unit behind a start code). A sample holding an IDR slice is a key
 * frame.
 */
public class AnnexBFrameBuilder {
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final int NAL_TYPE_IDR = 5;

    /**
     * Size of the NAL unit length field in bytes
     */
    private int nalLengthSize = 4;

    /**
     * Must match the length field size the track declares. H.264 in MP4 uses 1, 2 or 4 bytes.
     */
    public void setNalLengthSize(int nalLengthSize) {
        this.nalLengthSize = nalLengthSize;
    }

    /**
     * @param sample MP4 sample
     * @param pts    presentation time of the frame
     * @param dts    decoding time of the frame
     */
    public RtpVideoFrame build(byte[] sample, long pts, long dts) {
        // With 4-byte length fields the output is the size of the sample, since each start code
        // replaces one length field.
        ByteArrayOutputStream annexB = new ByteArrayOutputStream(sample.length + 16);
        boolean keyFrame = false;
        int pos = 0;
        // Stops when fewer bytes remain than a length field needs. Those trailing bytes are
        // dropped.
        while (pos + nalLengthSize <= sample.length) {
            int length = 0;
            for (int i = 0; i < nalLengthSize; i++) {
                // Big-endian: the bytes 00 00 01 2C give a length of 300.
                length = (length << 8) | (sample[pos + i] & 0xFF);
            }
            pos += nalLengthSize;
            // A zero length or a unit running past the end stops parsing, and units read so far
            // are kept. A 4-byte length with the top bit set reads as negative and also stops.
            if (length <= 0 || pos + length > sample.length) {
                break;
            }
            // The low five bits of the NAL header hold the unit type. One IDR unit makes the whole
            // sample a key frame.
            if ((sample[pos] & 0x1F) == NAL_TYPE_IDR) {
                keyFrame = true;
            }
            annexB.write(START_CODE, 0, START_CODE.length);
            annexB.write(sample, pos, length);
            pos += length;
        }
        return new RtpVideoFrame(annexB.toByteArray(), pts, dts, keyFrame ? FrameType.videoFrameKey : FrameType.videoFrameDelta);
    }
}
