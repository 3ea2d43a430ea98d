package com.norvanix.media.rtp.packetizer;

import com.norvanix.media.rtp.depacketizer.h264.nal.avc.AvcConfigParser;
import com.norvanix.media.rtp.frame.MediaFrame;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Readies the H.264 frames of a stream for sending or writing, in the order they are pushed: key
 * frames get the stream's codec configuration (SPS and PPS) and the resolution the SPS tells.
 */
public class VideoPacketizer {

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final Deque<MediaFrame> frames = new ArrayDeque<>();
    private final AvcConfigParser config = new AvcConfigParser(null);
    private byte[] parameterSets;

    public void setParameterSets(byte[] sps, byte[] pps) {
        // Both sets are joined in Annex B form, each after a 4-byte start code, the form
        // MediaFrame.getData(true) puts before a key frame.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START_CODE, 0, START_CODE.length);
        out.write(sps, 0, sps.length);
        out.write(START_CODE, 0, START_CODE.length);
        out.write(pps, 0, pps.length);
        parameterSets = out.toByteArray();
        config.parse(parameterSets);
    }

    public void push(MediaFrame frame) {
        // Key frames pushed before setParameterSets get no configuration and keep their own
        // resolution; every later key frame shares the same array.
        if (frame.isKeyFrame() && parameterSets != null) {
            frame.setConfig(parameterSets);
            frame.setResolution(config.getWidth(), config.getHeight());
        }
        frames.add(frame);
    }

    /**
     * @return the next frame, or null when all pushed frames were taken
     */
    public MediaFrame poll() {
        return frames.poll();
    }
}
