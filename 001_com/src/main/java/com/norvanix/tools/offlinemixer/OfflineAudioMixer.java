/*
 * Mixes audio streams on request and returns the encoded result as AudioDataChunk objects for the
 * caller to write. mixToChunk checks the running flag under the inherited lock and starts syncTime
 * at 0 on first use. offlineInternalMix then turns the RTP packets from the inherited
 * preparePackets into chunks. Each chunk gets a fixed SSRC, a wrapping 16-bit sequence number and
 * an RTP timestamp derived from its millisecond time.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.mixer.streams.AudioPacket;
import com.norvanix.media.mixer.streams.AudioSample;
import com.norvanix.media.mixer.multithreaded.SoftwareAudioMixer;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Mixer of all audio streams
 */
public class OfflineAudioMixer extends SoftwareAudioMixer {

    /**
     * Create audio mixer
     *  @param client audio output
     * @param mixer channel mixer belongs to
     * @param clock mixer clock
     * @param config mixer configuration
     */
    public OfflineAudioMixer(MediaClient client, Mixer mixer, MixerClock clock, MixerConfig config) {
        super(client, mixer, clock, config);
    }


    /**
     * Mix all audio buffers
     */
    public List<AudioDataChunk> mixToChunk(List<MixStream<AudioPacket, AudioSample>> audioStreams) {
        synchronized (lock) {
            // Null comes back both when the mixer is stopped and when no packets were produced, so
            // callers must check for null.
            if (!running) {
                return null;
            }
            if (syncTime == -1) {
                // Set sync time if it wasn't set before
                syncTime = 0;
            }
            return offlineInternalMix(audioStreams);
        }
    }

    private List<AudioDataChunk> offlineInternalMix(List<MixStream<AudioPacket, AudioSample>> streams) {
        List<RtpPacket> packets = preparePackets(streams);
        if (packets == null || packets.isEmpty()) {
            return null;
        }
        List<AudioDataChunk> chunks = new ArrayList<>(packets.size());
        for (RtpPacket packet : packets) {
            packet.setSsrc(1L);
            // The mask keeps the sequence number in the 16-bit RTP range: after 65535 it wraps to
            // 0 while sn keeps counting up.
            packet.setSequenceNumber(sn++ & 0xFFFF);
            // The RTP timestamp is computed from the packet's millisecond time and
            // OUTPUT_SAMPLE_RATE, and the chunk carries both values.
            packet.setTimestamp(TimeUtils.fromMillis(packet.getTimeMillis(), OUTPUT_SAMPLE_RATE));
            chunks.add(new AudioDataChunk(encoder.encoder.getCodec(), packet.getPayload(), packet.getTimestamp(), packet.getTimeMillis()));
        }
        return chunks;
    }
}
