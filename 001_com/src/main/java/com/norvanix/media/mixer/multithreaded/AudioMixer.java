/*
 * Each 20 ms tick takes one sample per stream in processBuffer, adds the float samples element by
 * element in sum, and hands the result to an AudioPacketizer through encodeAndPacketizeAudio,
 * together with the frame's ts and sync time. syncTime advances by exactly one frame per mix,
 * however many streams gave a sample. ts is derived from syncTime using the output sample rate.
 * The lock guards running and the encoder, so close cannot free the encoder while a subclass
 * encodes under the same lock.
 */
package com.norvanix.media.mixer.multithreaded;

import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.audiomixer.AudioMixerBase;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.NumberUtils;
import com.norvanix.media.mix.SdpBuilder;
import com.norvanix.media.mixer.AbstractMixer;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.audio.AudioPacketizer;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.mixer.streams.AudioPacket;
import com.norvanix.media.mixer.streams.AudioSample;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the audio mixers: sums one 20 ms sample of every stream and encodes the sum with the
 * mixer output codec.
 */
public abstract class AudioMixer extends AbstractMixer<AudioPacket, AudioSample> {
    protected static final double FRAME_DURATION_MS = 20.0;

    protected final Object lock = new Object();
    protected final MediaClient mediaClient;
    protected final MixerConfig config;
    protected final int OUTPUT_SAMPLE_RATE;
    protected final int OUTPUT_CHANNELS;
    /**
     * Samples of all channels in one 20 ms frame
     */
    protected final int defaultMixLength;
    protected final boolean opusFloatOptimisation;
    /**
     * Encoder of the mix of all streams
     */
    protected final AudioPacketizer encoder;

    protected AudioMixer(MediaClient mediaClient, Mixer rootMixer, MixerClock clock, MixerConfig config) {
        super(rootMixer, clock);
        this.mediaClient = mediaClient;
        this.config = config;
        this.OUTPUT_SAMPLE_RATE = config.getAudioMixerOutputSampleRate();
        this.OUTPUT_CHANNELS = config.getAudioMixerOutputChannels();
        // Example: 48000 Hz and 2 channels give 48000 * 2 * 20 / 1000 = 1920 interleaved samples
        // per frame. The cast truncates rates whose frame is not a whole number of samples, so
        // 11025 Hz mono gives 220.5, which becomes 220.
        this.defaultMixLength = (int) (OUTPUT_SAMPLE_RATE * OUTPUT_CHANNELS * FRAME_DURATION_MS / 1000);
        this.opusFloatOptimisation = config.isMixerAudioOpusFloatCoding();
        // The codec is built from the mixer config, and its payload type is kept in pt for
        // getMediaDescription and the outgoing packets.
        Codec codec = AudioMixerBase.createOutputCodec(Codecs.create(null, true, CodecMode.STREAMING), config);
        this.encoder = new AudioPacketizer(OUTPUT_SAMPLE_RATE, OUTPUT_CHANNELS,
                AudioEncoderFactory.createEncoder(mediaClient, codec, 0, opusFloatOptimisation));
        this.pt = codec.getPt();
    }

    public MixerConfig getMixerConfig() {
        return config;
    }

    /**
     * Takes the next sample of every stream; streams without one are left out of this mix.
     */
    protected List<AudioSample> processBuffer(List<MixStream<AudioPacket, AudioSample>> streams) {
        List<AudioSample> samples = new ArrayList<>(streams.size());
        for (MixStream<AudioPacket, AudioSample> stream : streams) {
            AudioSample sample = stream.poll();
            // Samples shorter than one frame are left out, because sum reads defaultMixLength
            // values from each sample. Longer samples add only their first defaultMixLength
            // values.
            if (sample != null && sample.samples != null && sample.samples.length >= defaultMixLength) {
                samples.add(sample);
            }
        }
        return samples;
    }

    protected float[] sum(List<AudioSample> samples) {
        // A fresh zeroed buffer is made on each call, so an empty sample list still gives a frame
        // of silence rather than no frame. The sum is not clamped in this method.
        float[] sum = new float[defaultMixLength];
        for (AudioSample sample : samples) {
            for (int i = 0; i < sum.length; i++) {
                sum[i] += sample.samples[i];
            }
        }
        return sum;
    }

    /**
     * Mixes the next frame of all streams into one and encodes it with the mixer encoder.
     */
    protected List<RtpPacket> preparePackets(List<MixStream<AudioPacket, AudioSample>> streams) {
        List<AudioSample> samples = processBuffer(streams);
        // The time moves forward before ts is derived from it, so the packets of this frame carry
        // the new time. It also moves when no stream gave a sample, which keeps the output
        // timeline steady.
        syncTime += FRAME_DURATION_MS;
        ts = TimeUtils.fromMillis(getSyncTime(), OUTPUT_SAMPLE_RATE);
        return encodeAndPacketizeAudio(encoder, sum(samples));
    }

    /**
     * Opus with float coding takes the float samples; every other codec gets 16-bit samples.
     */
    protected List<RtpPacket> encodeAndPacketizeAudio(AudioPacketizer packetizer, float[] samples) {
        // Both the float option from the config and the exact codec name "opus" are needed for the
        // float path.
        if (opusFloatOptimisation && packetizer.encoder.getCodec().getName().equals("opus")) {
            return packetizer.encodeFloats(samples, ts, getSyncTime());
        }
        return packetizer.encodeBytes(NumberUtils.floatToByte(samples), ts, getSyncTime());
    }

    @Override
    public long getNextSyncTime() {
        // Math.round turns the sum with the double frame duration back into whole milliseconds;
        // with syncTime 1000 the next frame is due at 1020.
        return Math.round(syncTime + FRAME_DURATION_MS);
    }

    @Override
    public String getMediaDescription() {
        Codec codec = encoder.encoder.getCodec();
        return SdpBuilder.buildAudioDescription(pt, codec.getName(), codec.getSampleRate(), codec.getChannels());
    }

    @Override
    public void close() {
        synchronized (lock) {
            // A second close finds running false and does not close the encoder again.
            if (running) {
                running = false;
                encoder.close();
            }
        }
    }
}
