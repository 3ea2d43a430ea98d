/*
 * Shared base for the audio mixer stages. It builds one root encoder and RTP packetizer from the
 * mixer configuration, reads each due input stream for a 20 ms frame, and turns summed float
 * samples into RTP packets. Subclasses collect frames with collectBuffers, advance currentTime by
 * 20, set lastTime, and then call encodeChannel or encodeChannelRaw, both of which use lastTime
 * and getTime() as the packet time range. The subclasses shown hold lock around this work, so
 * session changes and shutdown cannot interleave with a mixing pass.
 */
package com.norvanix.media.audiomixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.MixerStage;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixer.audio.RtpPacketizer;
import com.norvanix.media.mixerimpl.SdpBuilder;
import com.norvanix.media.mixerimpl.session.AudioFrame;
import com.norvanix.media.mixerimpl.session.ByteAudioFrame;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AudioMixerBase extends MixerStage<ByteAudioFrame, AudioFrame> {
    private final static Logger LOG = LoggerFactory.getLogger(AudioMixerBase.class);
    protected final int outputSampleRate;
    protected final int outputChannels;
    protected final RtpPacketizer mixerChannel;
    protected final MediaClient client;
    /**
     * Number of float samples in one 20 ms frame, counted across all output channels. Every mix
     * buffer built by the subclasses has this length.
     */
    protected final int frameSize;
    /**
     * When set and the output codec is opus, samples go to the encoder as floats. Otherwise they
     * are first converted to bytes with NumberUtils.floatToByte.
     */
    protected final boolean opusFloatCoding;
    /**
     * Monitor shared by the mixing, session add/remove and shutdown paths of every subclass.
     */
    protected final Object lock = new Object();

    protected AudioMixerBase(MediaClient client, Mixer parent, int sampleRate, MixerClock clock, MixerConfig config) {
        super(parent, clock);
        this.client = client;

        this.outputSampleRate = config.getAudioMixerOutputSampleRate();
        this.outputChannels = config.getAudioMixerOutputChannels();
        // Multiplying before dividing keeps integer precision: 48000 Hz stereo gives
        // 48000*2*20/1000 = 1920, and 8000 Hz mono gives 160.
        this.frameSize = (outputSampleRate * outputChannels * 20) / 1000;
        this.opusFloatCoding = config.isMixerAudioOpusFloatCoding();

        Codecs codecs = Codecs.create(null, true, CodecMode.STREAMING);
        Codec outputCodec = createOutputCodec(codecs, config);
        // Root packetizer at the configured output rate and channel count; per-session encoders in
        // subclasses copy its codec.
        this.mixerChannel = new RtpPacketizer(outputSampleRate, outputChannels, AudioEncoderFactory.createEncoder(client, outputCodec, 0, opusFloatCoding));
        // The output codec's payload type is stored in mixedCount and reused as the payload number
        // in the SDP built by getSdp.
        this.mixedCount = outputCodec.getPt();
    }

    /**
     * Create codec preferring given configuration name
     */
    public static Codec createOutputCodec(Codecs codecs, MixerConfig config) {
        // Lookup order: configured name at the configured rate, then the configured name at any
        // rate, then the default name and rate from Settings.
        String codecName = Codecs.normalizeCodecName(config.getAudioMixerOutputCodec());
            Codec codec = codecs.getCodecByNameAndRate(
                    codecName,
                    config.getAudioMixerOutputSampleRate());
            if (codec == null) {
                codec = codecs.getCodecByName(codecName);
            }
            if (codec == null) {
                //If all above is null, fetch default codec and retry
                codec = codecs.getCodecByNameAndRate(
                        Settings.AUDIO_MIXER_OUTPUT_CODEC.getDefaultValue(),
                        Settings.AUDIO_MIXER_OUTPUT_SAMPLE_RATE.getDefaultValue());
            }
        return codec;
    }

    /**
     * Returns one frame per due source that delivered samples, in source order; the list can be
     * shorter than sources or empty.
     */
    protected List<AudioFrame> collectBuffers(List<InputStream<ByteAudioFrame, AudioFrame>> sources) {
        long start = 0;
        if (LOG.isDebugEnabled()) {
            start = System.nanoTime();
        }

        List<AudioFrame> buffers = new ArrayList<AudioFrame>(sources.size());
        for (InputStream<ByteAudioFrame, AudioFrame> source : sources) {
            // A source is read when isPolled() is true or its first time is not after currentTime;
            // any other source is left untouched this round.
            if (source.isPolled() || source.getFirstTime() <= currentTime) {
                AudioFrame data = source.poll();
                // Null frames and frames with no samples are dropped here, so callers only ever
                // sum non-empty sample arrays.
                if (data != null && !ArrayUtils.isEmpty(data.samples)) {
                    buffers.add(data);
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Data empty "+source.getName());
                    }
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            // Elapsed time is in nanoseconds and is measured only when debug logging is on.
            LOG.debug("Process audio buffer took " + (System.nanoTime() - start));
        }

        return buffers;
    }

    @Override
    public void addSession(String id) {
    }

    @Override
    public void removeSession(String id) {
    }

    // stops mixing once and closes the output encoder
    @Override
    public void mix() {
        synchronized (lock) {
            // The enabled check makes later calls no-ops, so the root encoder is closed at most
            // once.
            if (enabled) {
                enabled = false;
                this.mixerChannel.encoder.close();
            }
        }
    }

    /**
     * Encodes through the packetizer's own encode methods. The opus float path passes sumData as
     * is; every other case converts it to bytes of the same sample count.
     */
    protected List<RtpPacket> encodeChannel(RtpPacketizer channel, float[] sumData) {
        List<RtpPacket> encodedPackets;
        if (opusFloatCoding && channel.encoder.getCodec().getName().equals("opus")) {
            encodedPackets = channel.encodeFloats(sumData, lastTime, getTime());
        } else {
            byte[] newBuffer = NumberUtils.floatToByte(sumData, sumData.length);
            encodedPackets = channel.encodeBytes(newBuffer, lastTime, getTime());
        }
        return encodedPackets;
    }

    /**
     * Same codec choice as encodeChannel, but the encoder is called directly, bypassing the
     * packetizer. The caller must then set sequence number, timestamp and duration itself, as
     * SimpleAudioMixer.mixRoot does.
     */
    protected List<RtpPacket> encodeChannelRaw(RtpPacketizer channel, float[] sumData) {
        List<RtpPacket> encodedPackets;
        if (opusFloatCoding && channel.encoder.getCodec().getName().equals("opus")) {
            encodedPackets = channel.encoder.encode(sumData, outputSampleRate, outputChannels, lastTime, getTime());
        } else {
            byte[] newBuffer = NumberUtils.floatToByte(sumData, sumData.length);
            encodedPackets = channel.encoder.encode(newBuffer, outputSampleRate, outputChannels, lastTime, getTime());
        }
        return encodedPackets;
    }

    @Override
    public long getLatency() {
        // Current mixing time plus one 20 ms frame.
        return Math.round(currentTime + 20);
    }

    @Override
    public String getSdp() {
        // Takes the codec from the live encoder, so the SDP reflects any fallback chosen in
        // createOutputCodec rather than the raw configured name.
        Codec codec = mixerChannel.encoder.getCodec();
        return SdpBuilder.audioSdp(mixedCount, codec.getName(), codec.getSampleRate(), codec.getChannels());
    }


}
