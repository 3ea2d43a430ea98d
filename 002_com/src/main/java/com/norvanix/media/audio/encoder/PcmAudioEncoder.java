/*
 * Turns raw audio bytes into RTP packets. On first use, each encode call initialises the encoder.
 * It then resamples the input into the buffer, takes whatever whole 20 ms frames are ready,
 * encodes them one at a time with the codec and wraps each result in an RtpPacket. For AAC
 * ("mpeg4-generic") it also keeps a running RTP timestamp and a destination timestamp across
 * calls, and reset clears both.
 */
package com.norvanix.media.audio.encoder;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.client.MediaClient;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PcmAudioEncoder extends AbstractAudioEncoder {
    private long rtpTimestamp = 0;
    private long lastTimestamp = -1;

    protected PcmAudioEncoder(MediaClient client, Codec codec) {
        super(client, codec);
    }

    protected PcmAudioEncoder(MediaClient client, Codec codec, int frameMultiplier) {
        super(client, codec, frameMultiplier);
    }

    @Override
    public List<RtpPacket> encode(byte[] audioData, int channelRateFrom, int channelsFrom, long dataTimestamp, long eventTimestamp) {
        // A null resampler means init has not run yet. The first call's channelRateFrom becomes
        // the source rate, and a failed init returns null rather than an empty list.
        if (resampler == null) {
            if (!init(channelRateFrom)) {
                logger.error("Init failed");
                return null;
            }
        }

        if (audioData == null || audioData.length < 1) {
            logger.warn("Input data null");

            // An empty array with dataTimestamp 0 and eventTimestamp -1 marks a lost AAC packet.
            // No audio is added, but the RTP clock jumps ahead by 20 ms of ticks; frames already
            // buffered can still be encoded below.
            if (audioData != null && audioData.length == 0 && dataTimestamp == 0 && eventTimestamp == -1 && codec.getName().equals("mpeg4-generic")) {
                // Process lost packet
                if (logger.isDebugEnabled()) {
                    logger.debug("Process lost packet");
                }
                rtpTimestamp += ClockUtils.msToTicks(20, codec.getSampleRate());
            }
        } else {
            resample(audioData, channelsFrom, getCodec().getChannels());
        }

        int frameSize = getFrameSize();

        byte[] pcm = takeChunk(frameSize);

        if (pcm == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Dst pcm data is null");
            }
            return null;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("pcm dst chunk length " + pcm.length);
        }

        ByteBuffer buffer = ByteBuffer.wrap(pcm);
        final byte[] frame = new byte[frameSize];
        List<RtpPacket> packets = new ArrayList<RtpPacket>();
        // Expects pcm to hold a whole number of frameSize bytes; otherwise the last get throws
        // BufferUnderflowException. The same frame array is reused for every codec.encode call.
        while (buffer.remaining() > 0) {
            buffer.get(frame);
            try {
                byte[] encoded = codec.encode(frame);
                if (encoded != null && encoded.length > 0) {
                    RtpPacket packet = new RtpPacket();
                    packet.setPayload(encoded);
                    packet.setPayloadType(codec.getPt());
                    // Stays 0 for codecs other than AAC, because stampPacket only acts on
                    // mpeg4-generic.
                    packet.setTimestamp(0);
                    if (packets.isEmpty()) {
                        // For the first packet in sequence
                        // Set original packet dst timestamp value
                        packet.setDstTimestamp(eventTimestamp);
                        // Plus set proper static timecode for AAC stream
                        stampPacket(packet, eventTimestamp);
                    } else {
                        // All next packets will contain synthetic timestamp
                        eventTimestamp += 20;
                        // Example: with eventTimestamp 1000, three packets get dst timestamps
                        // 1000, 1020 and 1040. For AAC, stampPacket then overwrites these values.
                        packet.setDstTimestamp(eventTimestamp);
                        // Set static timecode for AAC stream
                        stampPacket(packet, -1);
                    }
                    packets.add(packet);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Encode rtp packet " + packet);
                    }
                }
            } catch (CodecException e) {
                // A frame that fails to encode is skipped, and the loop goes on with the next one.
                logger.warn("Failed to encode audio data!");
            }
        }
        return packets;
    }

    @Override
    public List<RtpPacket> encode(float[] audioData, int channelRateFrom, int channels, long dataTimestamp, long eventTimestamp) {
        // Float input is not handled, so callers always get an empty list.
        return Collections.emptyList();
    }

    private void stampPacket(RtpPacket packet, long eventTimestamp) {
        // Each AAC packet advances the RTP clock by 1024. The first stamped packet seeds
        // lastTimestamp. After that, a real eventTimestamp replaces it, while -1 extends it by the
        // length of 1024 samples at the codec rate.
        if (codec.getName().equals("mpeg4-generic")) {
            packet.setTimestamp(rtpTimestamp);
            rtpTimestamp += 1024;
            if (lastTimestamp == -1) {
                lastTimestamp = eventTimestamp;
            } else {
                long correction = lastTimestamp + ClockUtils.toMillis(1024, codec.getSampleRate());
                if (eventTimestamp == -1) {
                    lastTimestamp = correction;
                } else {
                    lastTimestamp = eventTimestamp;
                }
            }
            packet.setDstTimestamp(lastTimestamp);
        }
    }

    @Override
    public void reset() {
        // The next AAC packet starts again at RTP timestamp 0 and seeds lastTimestamp afresh.
        rtpTimestamp = 0;
        lastTimestamp = -1;
    }
}
