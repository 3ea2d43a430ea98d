package com.norvanix.media.mixer.multithreaded;

import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.mixer.streams.AudioPacket;
import com.norvanix.media.mixer.streams.AudioSample;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Audio mixer that makes one mix of all streams for every listener.
 */
public class SoftwareAudioMixer extends AudioMixer {

    public SoftwareAudioMixer(MediaClient mediaClient, Mixer rootMixer, MixerClock clock, MixerConfig config) {
        super(mediaClient, rootMixer, clock, config);
    }

    /**
     * All steps run under the mixer lock, so starting the timeline and preparing packets cannot
     * interleave with another call. A stopped mixer returns an empty list.
     */
    @Override
    public List<RtpPacket> mix(List<MixStream<AudioPacket, AudioSample>> streams) {
        synchronized (lock) {
            if (!running) {
                return Collections.emptyList();
            }
            // the first mix starts the timeline at the mixer clock
            if (syncTime == -1) {
                syncTime = clock.getTime();
            }
            List<RtpPacket> packets = preparePackets(streams);
            for (RtpPacket packet : packets) {
                // Every packet from the shared mix leaves with the mixer's payload type, whatever
                // preparePackets set before.
                packet.setPayloadType(pt);
            }
            return packets;
        }
    }

    /**
     * No per-listener mixes are made here
     */
    @Override
    public Map<String, List<RtpPacket>> mixMCUStyle(List<MixStream<AudioPacket, AudioSample>> streams, Set<String> skipStreams) {
        return Collections.emptyMap();
    }

    /**
     * Listeners share the mix, so no stream has an encoder of its own
     */
    @Override
    public void createEncoder(String streamKey) {
    }

    /**
     * Nothing to close, since createEncoder never makes an encoder.
     */
    @Override
    public void closeEncoder(String streamKey) {
    }
}
