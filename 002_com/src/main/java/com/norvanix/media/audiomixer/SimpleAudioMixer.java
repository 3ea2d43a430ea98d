/*
 * Mixes all due frames into a single root stream with no per-session output; only the single-list
 * mixSources returns packets. Each pass sums the frames, advances the mixing clock by 20 ms,
 * encodes through the encoder directly, and then fills in the RTP sequence number, timestamp and
 * duration itself.
 */
package com.norvanix.media.audiomixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixerimpl.session.AudioFrame;
import com.norvanix.media.mixerimpl.session.ByteAudioFrame;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleAudioMixer extends AudioMixerBase {
    private final static Logger LOG4 = LoggerFactory.getLogger(SimpleAudioMixer.class);
    private final MixerConfig config;

    public SimpleAudioMixer(MediaClient client, Mixer parent, int sampleRate, MixerClock clock, MixerConfig config) {
        super(client, parent, sampleRate, clock, config);
        this.config = config;
    }

    public MixerConfig getConfig() {
        return config;
    }

    @Override
    public List<RtpPacket> mixSources(List<InputStream<ByteAudioFrame, AudioFrame>> sources) {
        synchronized (lock) {
            if (enabled) {
                // -1 marks a mixer that has not started yet; the first pass takes its start time
                // from the clock.
                if (currentTime == -1) {
                    currentTime = clock.getTime();
                }
                return mixRoot(sources);
            } else {
                return Collections.emptyList();
            }
        }
    }

    @Override
    public Map<String, List<RtpPacket>> mixSources(List<InputStream<ByteAudioFrame, AudioFrame>> sources, Set<String> sessions) {
        // This stage has no per-session output.
        return Collections.emptyMap();
    }

    private List<RtpPacket> mixRoot(List<InputStream<ByteAudioFrame, AudioFrame>> sources) {
        float[] sumData = new float[frameSize];
        List<AudioFrame> buffers = collectBuffers(sources);
        // Frames are summed into a zeroed frameSize buffer; each frame needs at least frameSize
        // samples.
        for (AudioFrame user : buffers) {
            float[] data = user.samples;
            for (int i = 0; i < sumData.length; i++) {
                sumData[i] += data[i];
            }
        }
        if (LOG4.isTraceEnabled()) {
            for (int i = 0; i < sumData.length; i++) {
                LOG4.trace("POS " + i + ":" + sumData[i]);
            }
        }
        currentTime += 20;
        lastTime = ClockUtils.msToTicks(getTime(), outputSampleRate);
        // Raw encoder output, so the RTP fields are set in the loop below.
        List<RtpPacket> encodedPackets = encodeChannelRaw(mixerChannel, sumData);
        if (encodedPackets != null) {
            for (RtpPacket p : encodedPackets) {
                p.setDuration(1L);
                // RTP sequence numbers are 16 bits, so the counter wraps: a readyCount of 65535
                // gives 65535, and the next call gives 65536 & 0xFFFF = 0.
                p.setSequenceNumber(readyCount++ & 0xFFFF);
                // Each packet's timestamp comes from its own sync time, converted to ticks at the
                // output sample rate.
                p.setTimestamp(ClockUtils.msToTicks(p.getSyncTime(), outputSampleRate));
                // Only mpeg4-generic output gets an AU header added to each packet.
                if (mixerChannel.encoder.getCodec().getName().equals("mpeg4-generic")) {
                    AudioEncoder.addAuHeader(p);
                }
            }
            return encodedPackets;
        } else {
            return Collections.emptyList();
        }
    }
}
