package com.norvanix.media.mixer.audio;

import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encode PCM audio to one or multiple RTP streams
 */
public class RtpPacketizer {

    public static final int PAYLOAD_TYPE = 1;
    public final AudioEncoder encoder;

    private final int clockRate;
    private final int channels;
    /**
     * Sequence numbering starts at the payload type value, 1.
     */
    private int sequence = PAYLOAD_TYPE;

    /**
     * Creates packets with the payload type of the encoder's codec
     */
    public RtpPacketizer(int clockRate, AudioEncoder encoder) {
        this(clockRate, 1, encoder);
    }

    /**
     * Encodes interleaved audio of the given channel count
     */
    public RtpPacketizer(int clockRate, int channels, AudioEncoder encoder) {
        this.clockRate = clockRate;
        this.channels = channels;
        this.encoder = encoder;
    }

    /**
     * Encode byte[] audio data into RTP packets
     *
     * @param data         is PCM audio data
     * @param sampleTime   is mixer audio sample time in clock ticks
     * @param timestamp    is mixer audio timestamp in milliseconds
     */
    public List<RtpPacket> encodeBytes(byte[] data, long sampleTime, long timestamp) {
        List<RtpPacket> out = encoder.encode(data, clockRate, channels, sampleTime, timestamp);
        if (out != null) {
            setHeaders(out);
            return out;
        }
        // A null from the encoder becomes an empty list.
        return Collections.emptyList();
    }

    /**
     * Encode float[] audio data into RTP packets
     *
     * @param data         is PCM audio data
     * @param sampleTime   is mixer audio sample time in clock ticks
     * @param timestamp    is mixer audio timestamp in milliseconds
     */
    public List<RtpPacket> encodeFloats(float[] data, long sampleTime, long timestamp) {
        List<RtpPacket> out = encoder.encode(data, clockRate, channels, sampleTime, timestamp);
        if (out != null) {
            setHeaders(out);
            return out;
        }
        return Collections.emptyList();
    }

    private void setHeaders(List<RtpPacket> packets) {
        for (RtpPacket packet : packets) {
            packet.setPayloadType(encoder.getCodec().getPt());
            // Wraps to 16 bits: after 65535 the next number is 0.
            packet.setSequenceNumber(sequence++ & 0xffff);
            // The RTP timestamp is derived from the packet's millisecond timestamp at clockRate.
            packet.setRtpTimestamp(ClockUtils.msToTicks(packet.getSyncTime(), clockRate));
            if (encoder.getCodec().getName().equals("mpeg4-generic")) { //todo implement aac check with isAac()
                AudioEncoder.addAuHeader(packet);
            }
        }
    }

    /**
     * Clone RTP packet with the payload type of the encoder's codec.
     * Usable to create recorder packet or duplicate current packet with simple change
     *
     * @return cloned packets
     */
    public List<RtpPacket> clonePackets(List<RtpPacket> packets) {
        if (packets != null) {
            List<RtpPacket> result = new ArrayList<>(packets.size());
            for (RtpPacket packet : packets) {
                RtpPacket clone = packet.clone();
                clone.setPayloadType(encoder.getCodec().getPt());
                // Clones share this packetizer's sequence counter with encoded packets.
                clone.setSequenceNumber(sequence++ & 0xffff);
                result.add(clone);
            }
            return result;
        }
        return Collections.emptyList();
    }


    /**
     * Close the encoder
     */
    public void flush() {
        encoder.close();
    }


}
