package com.norvanix.media.audio.encoder;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;

import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Audio encoder interface
 *
 */
public interface AudioEncoder
{
    /**
     * Length of RTP packet in milliseconds
     */
    int FRAME_DURATION_MS = 20;

    /**
     * Sets input audio sample rate and initializes encoder state.
     *
     * @param sampleRate input audio sample rate
     * @return true if encoder was successfully initialized and ready to handle input frames.
     */
    boolean init(int sampleRate);

    /**
     * Encodes PCM data and packetizes it into RTP packets.
     *
     * @param data PCM data
     * @param sampleRate input audio sample rate
     * @param channels number of audio channels
     * @param timestamp RTP timestamp of first PCM timestamp
     * @param syncTime wall clock time for timestamp of first PCM sample
     * @return set of RTP packets
     */
    List<RtpPacket> encode(byte[] data, int sampleRate, int channels, long timestamp, long syncTime);

    /**
     * Encodes PCM data and packetizes it into RTP packets.
     *
     * @param data PCM data
     * @param sampleRate input audio sample rate
     * @param channels number of audio channels
     * @param timestamp RTP timestamp of first PCM timestamp
     * @param syncTime wall clock time for timestamp of first PCM sample
     * @return set of RTP packets
     */
    List<RtpPacket> encode(float[] data, int sampleRate, int channels, long timestamp, long syncTime);

    String getName();

    /**
     * @return codec settings of current encoder
     */
    Codec getCodec();

    /**
     * Get encoder's extradata
     */
    byte[] getExtradata() throws CodecException;
    
    void reset();

    /**
     * @return true if encoder is ready to encode
     */
    boolean isReady();

    /**
     * Releases encoder resources
     */
    void close();

    /**
     * Generates silent data with specified params
     *
     * @param sampleRate desired sample rate of silent data
     * @param channelsCount desired channels count of silent data
     * @param durationMs desired duration of silent data
     * @return target silent data
     */
    static byte[] createSilence(int sampleRate, int channelsCount, int durationMs) {
        // 16-bit PCM: 8000 Hz, 1 channel, 20 ms gives 8000*20*2*1/1000 = 320 bytes.
        byte[] silentData = new byte[sampleRate * durationMs * 2 * channelsCount / 1000];
        Arrays.fill(silentData, (byte) 0);
        return silentData;
    }

    /**
     * Adds a 4-byte AU header: header length 16 bits, then the AU size in bits, so 100 bytes gives
     * 800.
     */
    static void addAuHeader(RtpPacket rtp) {
        byte[] payload = rtp.getBytes();
        ChannelBuffer header = ChannelBuffers.wrappedBuffer(new byte[payload.length + 4]);
        header.writerIndex(0);
        // The value 0x10 is 16, the length in bits of a single AU header.
        header.writeShort(0x10);
        header.writeShort(payload.length << 3);
        header.writeBytes(payload);
        rtp.setHeader(header);
        // Each packet carries a whole frame, so the marker is always set.
        rtp.setMarker(true);
    }

    /**
     * Adds first byte to array
     */
    static byte[] prependByte(byte[] somebytes, byte firstByte) {
        // Always copies into a new array one byte longer.
        byte[] result = new byte[somebytes.length + 1];
        result[0] = firstByte;
        System.arraycopy(somebytes, 0, result, 1, somebytes.length);
        return result;
    }
}
