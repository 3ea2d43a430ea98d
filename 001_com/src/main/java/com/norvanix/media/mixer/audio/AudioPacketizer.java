/*
 * Wraps one audio encoder and turns its output into numbered RTP packets for a single output
 * stream. Both encode methods pass the samples to the encoder with this packetizer's rate and
 * channel count, then stamp an SSRC, a wrapping sequence number and an RTP timestamp on each
 * packet. copyPackets clones already-encoded packets into this stream's numbering. All three paths
 * share one sequence counter, so their packets form one continuous sequence.
 */
package com.norvanix.media.mixer.audio;

import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioPacketizer {
    public final AudioEncoder encoder;

    private final int sampleRate;
    /**
     * The two-argument constructor leaves this at mono.
     */
    private int channels = 1;

    // sequence numbers start at 1 and wrap to 0 after 0xffff
    public static final int INITIAL_COUNT = 1;
    private int sequence = INITIAL_COUNT;

    public AudioPacketizer(int sampleRate, int channels, AudioEncoder encoder) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.encoder = encoder;
    }

    public AudioPacketizer(int sampleRate, AudioEncoder encoder) {
        this.sampleRate = sampleRate;
        this.encoder = encoder;
    }

    /**
     * A null result from the encoder becomes an empty list, and no sequence numbers are used up.
     */
    public List<RtpPacket> encodeBytes(byte[] data, long timestamp, long syncTime) {
        List<RtpPacket> list = encoder.encode(data, sampleRate, channels, timestamp,
                syncTime);
        if (list != null) {
            stampPackets(list);
        } else {
            return Collections.emptyList();
        }
        return list;
    }

    public List<RtpPacket> encodeFloats(float[] data, long timestamp, long syncTime) {
        List<RtpPacket> list = encoder.encode(data, sampleRate, channels, timestamp,
                syncTime);
        if (list != null) {
            stampPackets(list);
        } else {
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * Sets SSRC, sequence number and RTP timestamp on the encoded packets
     */
    private void stampPackets(List<RtpPacket> packets) {
        for (RtpPacket packet : packets) {
            packet.setSsrc(1L);
            // The counter keeps growing as an int, and the mask keeps the value to 16 bits, so
            // 65535 is followed by 0.
            packet.setSequenceNumber((sequence++) & 0xffff);
            packet.setTimestamp(TimeUtils.fromMillis(packet.getSyncTime(), sampleRate));

            // mpeg4-generic (AAC) packets need an extra adjustment
            if (encoder.getCodec().getName().equals("mpeg4-generic")) {
                AudioEncoder.addAuHeader(packet);
            }
        }
    }

    /**
     * make a deep copy of the original packets
     * @param originalPackets packets to copy
     * @return copied packets with incremented sequence number
     */
    public List<RtpPacket> copyPackets(List<RtpPacket> originalPackets) {
        if (originalPackets == null)
            return Collections.emptyList();
        List<RtpPacket> result = new ArrayList<RtpPacket>(originalPackets.size());
        for (RtpPacket packet : originalPackets) {
            // Only the SSRC and sequence number are set on the copy; its timestamp is not
            // restamped here.
            RtpPacket copy = packet.clone();
            copy.setSsrc(1L);
            copy.setSequenceNumber((sequence++) & 0xffff);
            result.add(copy);
        }
        return result;
    }

    public void close() {
        encoder.close();
    }
}
