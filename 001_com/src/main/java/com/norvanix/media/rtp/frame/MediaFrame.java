package com.norvanix.media.rtp.frame;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * One coded media frame (for video an access unit in Annex B form) together with the RTP packets
 * that carry it. Timestamps: pts (also read as getTimestamp) and dts (also read as getTime) in the
 * unit of the producer, rtpTimestamp in the RTP clock of the stream.
 */
public class MediaFrame implements Cloneable {

    private static final byte[] EMPTY = new byte[0];

    /**
     * data is never null: setData turns null into this empty array, so getSize is then 0.
     */
    private byte[] data = EMPTY;
    /** Codec configuration (for H.264 the SPS and PPS in Annex B form) put before a key frame. */
    private byte[] config;
    private FrameType frameType = FrameType.videoFrameDelta;
    private long timestamp;
    private long time;
    private long rtpTimestamp;
    private int width;
    private int height;
    private int temporalId;
    private List<RtpPacket> packets = new ArrayList<>();

    public MediaFrame() {
    }

    public MediaFrame(byte[] data, long pts, long dts, FrameType frameType) {
        setData(data);
        this.timestamp = pts;
        this.time = dts;
        this.frameType = frameType;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * @param withConfig when true and this is a key frame with a known codec configuration, the
     *                   configuration is put in front of the frame data so a decoder can start here
     */
    public byte[] getData(boolean withConfig) {
        // The stored array itself is returned here, not a copy.
        if (!withConfig || config == null || config.length == 0 || !isKeyFrame()) {
            return data;
        }
        // Example: 20 bytes of configuration and 1000 of frame data give 1020 bytes, configuration
        // first.
        byte[] result = new byte[config.length + data.length];
        System.arraycopy(config, 0, result, 0, config.length);
        System.arraycopy(data, 0, result, config.length, data.length);
        return result;
    }

    public void setData(byte[] data) {
        this.data = data == null ? EMPTY : data;
    }

    public byte[] getConfig() {
        return config;
    }

    public void setConfig(byte[] config) {
        this.config = config;
    }

    public int getSize() {
        return data.length;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public boolean isKeyFrame() {
        // Only videoFrameKey counts; a null frame type is not a key frame.
        return FrameType.videoFrameKey.equals(frameType);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getPts() {
        return timestamp;
    }

    public long getTime() {
        return time;
    }

    public long getDts() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getRtpTimestamp() {
        return rtpTimestamp;
    }

    public void setRtpTimestamp(long rtpTimestamp) {
        this.rtpTimestamp = rtpTimestamp;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getTemporalId() {
        return temporalId;
    }

    public void setTemporalId(int temporalId) {
        this.temporalId = temporalId;
    }

    /**
     * The live list is returned; changes to it change the frame.
     */
    public List<RtpPacket> getPackets() {
        return packets;
    }

    public void addPacket(RtpPacket packet) {
        packets.add(packet);
    }

    /**
     * Numbers the packets of this frame in order, starting at the given sequence number.
     *
     * @return the sequence number that follows the last packet of the frame (not wrapped)
     */
    public int assignSequenceNumbers(int sequence) {
        for (RtpPacket packet : packets) {
            // Only the low 16 bits are set: 65535 is followed by 0. Starting at 65534 with three
            // packets numbers them 65534, 65535, 0 and returns 65537.
            packet.setSequenceNumber(sequence & 0xffff);
            sequence++;
        }
        return sequence;
    }

    /**
     * Copy whose timestamps and packet list may be changed without touching this frame; the data
     * and the packets themselves are shared.
     */
    @Override
    public MediaFrame clone() {
        try {
            MediaFrame copy = (MediaFrame) super.clone();
            // A fresh list keeps packets added to the copy out of this frame's list.
            copy.packets = new ArrayList<>(packets);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " type " + frameType + " pts " + timestamp + " dts " + time
                + " rtpTs " + rtpTimestamp + " size " + data.length + " packets " + packets.size();
    }
}
