/*
 * mixMCUStyle sums one frame of all streams once and encodes it as the "ROOT" mix. It then makes
 * each sender's mix by subtracting that sender's own sample from the sum, which costs one
 * subtraction pass per sender. Per-participant encoders live in the encoders map: createEncoder
 * fills it, and closeEncoder and close empty it. A participant gets its own mix only after
 * createEncoder has run for its key. Every method that touches the map or running holds the
 * inherited lock, so an encoder is never closed during a mix.
 */
package com.norvanix.media.mixer.multithreaded;

import com.norvanix.media.audio.encoder.AudioEncoderFactory;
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

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MCU audio mixer working on the mixing thread: every participant hears the mix of all others,
 * listeners that send nothing hear the full mix ("ROOT").
 */
public class NativeAudioMixer extends AudioMixer {
    private final Map<String, AudioPacketizer> encoders = new HashMap<>();

    public NativeAudioMixer(MediaClient mediaClient, Mixer rootMixer, MixerClock clock, MixerConfig config) {
        super(mediaClient, rootMixer, clock, config);
    }

    /**
     * Only the per-participant mix is made here
     */
    @Override
    public List<RtpPacket> mix(List<MixStream<AudioPacket, AudioSample>> streams) {
        return Collections.emptyList();
    }

    /**
     * @param allStreams streams of all listeners; the ones that sent a sample are taken out
     */
    @Override
    public Map<String, List<RtpPacket>> mixMCUStyle(List<MixStream<AudioPacket, AudioSample>> streams, Set<String> allStreams) {
        synchronized (lock) {
            Map<String, List<RtpPacket>> result = new HashMap<>();
            if (!running) {
                return result;
            }
            List<AudioSample> samples = processBuffer(streams);
            syncTime += FRAME_DURATION_MS;
            ts = TimeUtils.fromMillis(getSyncTime(), OUTPUT_SAMPLE_RATE);
            float[] sum = sum(samples);
            // The full mix is encoded with the shared encoder and kept for listeners that sent
            // nothing this frame.
            List<RtpPacket> root = encodeAndPacketizeAudio(encoder, sum);
            result.put("ROOT", root);
            for (AudioSample sample : samples) {
                // The caller's set is changed in place: after this loop it holds only the streams
                // that gave no sample this frame.
                allStreams.remove(sample.streamName);
                AudioPacketizer packetizer = encoders.get(sample.streamName);
                // A sender without its own encoder gets no mix of its own. It is not sent the root
                // mix either, because it was already removed from allStreams.
                if (packetizer == null) {
                    continue;
                }
                // Example: with samples 0.2, 0.3 and 0.1 at one position the sum is 0.6, so the
                // first sender hears 0.6 - 0.2 = 0.4. The clone keeps the shared sum unchanged for
                // the next sender.
                float[] others = sum.clone();
                for (int i = 0; i < others.length; i++) {
                    others[i] -= sample.samples[i];
                }
                result.put(sample.streamName, encodeAndPacketizeAudio(packetizer, others));
            }
            for (String streamName : allStreams) {
                AudioPacketizer packetizer = encoders.get(streamName);
                if (packetizer != null) {
                    // Silent listeners get the root packets through their own packetizer's
                    // copyPackets rather than through a new encoding.
                    result.put(streamName, packetizer.copyPackets(root));
                }
            }
            return result;
        }
    }

    @Override
    public void createEncoder(String streamKey) {
        synchronized (lock) {
            // A second call for the same key keeps the existing encoder.
            if (!encoders.containsKey(streamKey)) {
                // encoders keep state between frames, so each participant needs its own
                encoders.put(streamKey, new AudioPacketizer(OUTPUT_SAMPLE_RATE, OUTPUT_CHANNELS,
                        AudioEncoderFactory.createEncoder(mediaClient, encoder.encoder.getCodec(), 0, opusFloatOptimisation)));
            }
        }
    }

    @Override
    public void closeEncoder(String streamKey) {
        synchronized (lock) {
            // Removing an unknown key does nothing.
            AudioPacketizer packetizer = encoders.remove(streamKey);
            if (packetizer != null) {
                packetizer.close();
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // super.close takes the same lock again, which Java allows because synchronized is
            // reentrant. It closes the root encoder first, and the participant encoders are closed
            // after it.
            if (running) {
                super.close();
                for (AudioPacketizer packetizer : encoders.values()) {
                    packetizer.close();
                }
                encoders.clear();
            }
        }
    }
}
