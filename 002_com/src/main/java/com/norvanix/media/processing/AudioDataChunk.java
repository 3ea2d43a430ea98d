/*
 * Holds one audio frame: its codec, payload buffer, RTP-style timecode and sync time. A chunk can
 * be copied, shifted in time, turned into an RtpPacket, or used to build an empty placeholder for
 * packets lost after it.
 */
package com.norvanix.media.processing;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.LostPacket;
import com.norvanix.media.rtp.RtpConstants;
import com.norvanix.rtp.packet.RtpPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class AudioDataChunk {

    public final Codec codec;
    public ChannelBuffer data;
    public final long sync;
    public final long timecode;

    public AudioDataChunk(AudioDataChunk src) {
        this.codec = src.codec;
        // copy() gives the new chunk its own payload bytes, so later changes to either chunk's
        // data do not reach the other.
        this.data = src.data.copy();
        this.sync = src.sync;
        this.timecode = src.timecode;
    }

    public AudioDataChunk(Codec codec, byte[] data, long timecode, long sync) {
        this.codec = codec;
        this.data = ChannelBuffers.wrappedBuffer(data);
        this.timecode = timecode;
        this.sync = sync;
    }

    public AudioDataChunk(Codec codec, ChannelBuffer data, long timecode, long sync) {
        this.codec = codec;
        this.data = data;
        this.timecode = timecode;
        this.sync = sync;
    }

    /**
     * Timecode moves by delta and sync by timecodeBase, independently of each other. The payload
     * is shared through duplicate(), which keeps separate read and write indexes over the same
     * bytes.
     */
    public AudioDataChunk shift(long delta, long timecodeBase) {

        long dstTimecode = this.timecode + delta;
        long dstSync = this.sync + timecodeBase;
        ChannelBuffer d = this.data.duplicate();

        return new AudioDataChunk(codec, d, dstTimecode, dstSync);
    }

    public RtpPacket toPacket() {
        RtpPacket rv = new RtpPacket();
        rv.setPayload(this.data);
        rv.setSeqNumber(0L);

        if (codec != null) {
            rv.setPayloadType(codec.getPt());
        }

        // The RTP timestamp is taken from timecode, and the sequence number is always 0; the packet
        // keeps the sync time too, which its players read.
        rv.setTimestamp(timecode);
        rv.setSyncTime(sync);
        return rv;
    }

    public byte[] getBytes() {
        return data.array();
    }

    public void setBytes(byte[] bytes) {
        this.data = ChannelBuffers.wrappedBuffer(bytes);
    }

    /**
     * Builds a placeholder with the LostPacket codec and no payload, and it needs a non-null
     * codec. Example: packetsAmount 2 at sampleRate 8000 moves the timecode by
     * 2*8000*FRAME_DURATION_MS/1000 (16 samples per millisecond of frame duration) and moves sync
     * by 2*FRAME_DURATION_MS.
     */
    public AudioDataChunk lostChunk(int packetsAmount) {
        return new AudioDataChunk(new LostPacket(), new byte[0],
                timecode + packetsAmount * codec.getSampleRate() * RtpConstants.FRAME_DURATION_MS / 1000,
                sync + packetsAmount * RtpConstants.FRAME_DURATION_MS);
    }


    @Override
    public String toString() {
        return "AudioDataChunk{" +
                "codec=" + codec +
                ", data=" + data +
                ", timecode=" + timecode +
                ", sync=" + sync +
                '}';
    }
}
