/*
 * Base for per-track RTP packetizers: holds the frame queue, SSRC, payload type, sequence counter
 * and the timing state that subclasses update in nextPackets. Time flows from the queue's timeline
 * in ms, plus the offset of earlier batches via toAbsolute, into clock units via toRtpTime. load
 * moves the last duration into the offset before appending new samples.
 */
package com.norvanix.media.vod.rtp;

import com.norvanix.media.mp4.container.Mp4TrackSample;
import com.norvanix.media.vod.track.FrameQueue;
import com.norvanix.rtp.packet.MediaType;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.List;

/**
 * Base rtp stream class
 */
abstract public class RtpStream {
    protected final long ssrc;
    protected int sequence = 0;
    protected FrameQueue frameQueue;
    protected long rtpTimestamp = 0;
    protected long startTimeMs;

    protected final int payloadType;
    protected long duration = 0;
    protected long offset = 0;
    protected int channels;
    protected long clockRate;
    protected String config;

    public RtpStream(FrameQueue frames, long ssrc, int payloadType) {
        this.frameQueue = frames;
        this.ssrc = ssrc;
        this.payloadType = payloadType;
    }

    public void load(List<Mp4TrackSample> mp4Track) {
        // The offset accumulates so timestamps keep rising across batches.
        offset += duration;
        duration = 0;
        frameQueue.load(mp4Track);
    }

    abstract public List<RtpPacket> nextPackets();

    abstract public String getSdp();

    public long getDuration() {
        return duration;
    }

    protected long toAbsolute(long time) {
        return offset + time;
    }

    /**
     * Converts ms to clock units, e.g. 1500 ms at 48000 Hz gives 72000; for H.264 startTimeMs is
     * added first so its timestamps follow wall-clock time.
     */
    protected long toRtpTime(long time) {
        long rtpTimestamp = 0;
        if (this instanceof H264Stream) {
            rtpTimestamp = ((startTimeMs + time) * clockRate) / 1000;
        } else {
            rtpTimestamp = (time * clockRate) / 1000;
        }
        return rtpTimestamp;
    }

    public long getRtpTimestamp() {
        return rtpTimestamp;
    }

    public String getConfig() {
        return config;
    }

    protected RtpPacket createPacket() {
        final RtpPacket packet = new RtpPacket();
        packet.setMediaType(MediaType.V2);
        packet.setSsrc(ssrc);
        packet.setPayloadType(payloadType);
        packet.setMarker(false);
        // Post-increment gives this packet the current number and advances the counter.
        packet.setSequence(sequence++);
        // If RtpPacket rejects the timestamp with IllegalArgumentException, the stream's timestamp
        // is reset to 0 and used instead.
        try {
            packet.setTimestamp(rtpTimestamp);
        } catch (IllegalArgumentException e) {
            rtpTimestamp = 0;
            packet.setTimestamp(rtpTimestamp);
        }
        return packet;
    }
}
