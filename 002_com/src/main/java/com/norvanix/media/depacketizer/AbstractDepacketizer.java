/*
 * Base type for one depacketized media frame. It carries the frame's metadata (timestamp, sequence
 * number, payload type, clock rate, frame type, marker, counts) in mutable protected fields with
 * plain accessors. Subclasses supply the payload bytes, source packets, size calculations, codec
 * name and cloning. getData delegates to getPayload. setStream and playStream throw
 * UnsupportedOperationException unless a subclass overrides them, as FlvFrameDepacketizer does for
 * playStream. init is an empty hook.
 */
package com.norvanix.media.depacketizer;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.session.VideoSession;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;

import java.util.Collection;

public abstract class AbstractDepacketizer {
    protected long          timestamp;
    /**
     * Starts at -1 and stays so until setSeqNumber is called.
     */
    protected long          seqNumber           = -1;
    protected int           flags               = 0;
    protected FrameType     header;
    // codec payload type
    protected int           payloadType;
    protected int           clockRate;
    protected int           frameCount          = 0;
    protected int           frameSize           = 0;
    /**
     * Starts at -1 until setMarker is called; the base class gives its values no other meaning.
     */
    protected int           marker              = -1;
    protected int           dropCount           = 0;
    protected int           compositionTimeOffset = 0;

    public int getFlags() {
        return flags;
    }

    public byte[] getData() {
        // Passes false, so for H.264 access units this yields length-prefixed NAL units rather
        // than Annex B.
        return getPayload(false);
    }

    /**
     * Same as {@link #getPayload(boolean)}: for H.264 access units true gives Annex B (start
     * codes), false length-prefixed NAL units.
     */
    public byte[] getData(boolean annexB) {
        return getPayload(annexB);
    }

    /**
     * Presentation minus decode time, in ms: the composition time of an FLV (RTMP) AVC tag, whose
     * timestamp is the decode time. A depacketized RTP frame carries its presentation time, so 0.
     */
    public int getCompositionTimeOffset() {
        return compositionTimeOffset;
    }

    public void setCompositionTimeOffset(int compositionTimeOffset) {
        this.compositionTimeOffset = compositionTimeOffset;
    }

    public abstract byte[] getPayload(boolean withPaddings);

    @Deprecated
    public void setStream(VideoSession stream) {
        // Always throws here, so it must not be called on a subclass that does not override it.
        throw new UnsupportedOperationException();
    }

    public void playStream(VideoSession videoSession) {
        // Subclasses that deliver frames to a session override this; the base version always
        // throws.
        throw new UnsupportedOperationException();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public FrameType getHeader() {
        return header;
    }

    /** The frame type, same as {@link #getHeader()}. */
    public FrameType getFrameType() {
        return header;
    }

    public void setHeader(FrameType header) {
        this.header = header;
    }

    public long getSeqNumber() {
        return seqNumber;
    }

    public void setSeqNumber(long seqNumber) {
        this.seqNumber = seqNumber;
    }

    public abstract Collection<RtpPacket> getPackets();

    public int getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    public int getClockRate() {
        return clockRate;
    }

    public void setClockRate(int sampleRate) {
        // The argument is stored unchanged as the clock rate, with no conversion.
        this.clockRate = sampleRate;
    }

    public abstract int computeLength(int packets);

    public abstract int computeOffset(int position);

    @Override
    public abstract AbstractDepacketizer clone();

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public abstract int getHeaderSize();

    public abstract int getTrailerSize();

    public abstract String getCodecName();

    /**
     * Does nothing by default; a subclass overrides it when it needs the client before use.
     */
    public void init(MediaClient client) {
    }

    public int getMarker() {
        return marker;
    }

    public void setMarker(int marker) {
        this.marker = marker;
    }

    public int getDropCount() {
        return dropCount;
    }

    public void setDropCount(int dropCount) {
        this.dropCount = dropCount;
    }

}
