package com.norvanix.media.audio.encoder;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AAC encoder implementation
 *
 */
public class AacEncoder
    extends AbstractAudioEncoder
{
    /**
     * Read once, when the class loads; later changes to the setting have no effect.
     */
    private static final long SYNC_DROP_THRESHOLD = Settings.AAC_ENCODER_SYNC_DROP_THRESHOLD.getValue();

    /**
     * Current synchronization time and timestamp.
     * Used to correct sync drop during RTP packetization
     * or skipped incoming audio packets
     */
    private double syncTime = -1;
    private long timestamp = 0;

    /**
     * Crates AAC encoder instance with specified parameters.
     */
    protected AacEncoder(MediaClient client, Codec codec) {
        super(client, codec);
    }

    protected AacEncoder(MediaClient client, Codec codec, int bufferLength) {
        super(client, codec, bufferLength);
    }

    /**
     * Encodes PCM data into RTP packets
     *
     * @param pcm PCM data
     * @param srcSampleRate source sample rate
     * @param srcChannelsCount source channels count
     * @param timestamp timestamp for first PCM data
     * @param syncTime sync time for first PCM data
     *
     * @return list of RTP packets
     */
    @Override
    public List<RtpPacket> encode(byte[] pcm, int srcSampleRate, int srcChannelsCount, long timestamp, long syncTime) {
        //init resampler and buffer if needed or set default params if timestamps unknown
        if (resampler == null) {
            if (!init(srcSampleRate)) {
                logger.error("Init failed");
                return null;
            }
        }
        int channels = getCodec().getChannels();
        if (pcm == null) {
            logger.warn("Input data null");
        } else if (pcm.length == 0) {
            if (logger.isDebugEnabled()) logger.debug("Process lost packet");
            // 20ms of silence
            byte[] silence = AudioEncoder.createSilence(resampler.getInputRate(), channels, 20);
            resample(silence, srcChannelsCount, channels);
        } else {
            resample(pcm, srcChannelsCount, channels);
        }

        //prepare data and timings
        if (this.syncTime == -1) {
            this.syncTime = syncTime;
        } else if (Math.abs(this.syncTime - syncTime) > SYNC_DROP_THRESHOLD) {
            logger.warn("Synchronization time drop, requested "+syncTime + " current "+(long)this.syncTime);
            this.syncTime = syncTime;
        }

        // 1024 samples of 16-bit audio per channel, so stereo gives 4096 bytes.
        int frameSize = 2048 * channels;

        byte[] dst = takeChunk(frameSize);
        //frameSize required to encode not ready, skipping
        if (dst == null) {
            if (logger.isDebugEnabled()) logger.debug("Dst pcm data is null");
            return null;
        }

        if (logger.isTraceEnabled()) logger.trace("pcm dst chunk length "+dst.length);

        ByteBuffer input = ByteBuffer.wrap(dst);
        byte[] encoderInput = new byte[frameSize];
        List<RtpPacket> packets = new ArrayList<>();
        if (logger.isDebugEnabled()) logger.debug("AAC sync delta " + ((long)this.syncTime - syncTime));
        while (input.remaining() > 0) {
            input.get(encoderInput);
            try {
                byte[] aacData = codec.encode(encoderInput);
                if (aacData != null && aacData.length > 0) {
                    RtpPacket rtp = new RtpPacket();
                    rtp.setPayload(aacData);
                    rtp.setPayloadType(codec.getPt());
                    rtp.setTimestamp(this.timestamp);
                    // Floor keeps the sync time at or before the real sample time.
                    rtp.setSyncTime((long)Math.floor(this.syncTime));
                    packets.add(rtp);

                    // one AAC frame holds 1024 samples
                    this.timestamp += 1024;

                    // At 48000 Hz each frame adds about 21.33 ms.
                    this.syncTime += (1024.0 / (double) codec.getSampleRate()) * 1000;

                    if (logger.isDebugEnabled())
                        logger.debug("sync " + (long)this.syncTime + " base " + syncTime + " ts " + this.timestamp);

                }
            } catch (CodecException e) {
                logger.warn("Failed to encode audio data!");
            }
        }
        return packets;
    }

    @Override
    public List<RtpPacket> encode(float[] data, int srcSampleRate, int srcChannelsCount, long timestamp, long syncTime) {
        return Collections.emptyList();
    }

    @Override
    public void reset() {
        syncTime = -1;
        // The timestamp resets to -1 here, not 0, so the first packet after a reset carries -1.
        timestamp = -1;
    }
}
