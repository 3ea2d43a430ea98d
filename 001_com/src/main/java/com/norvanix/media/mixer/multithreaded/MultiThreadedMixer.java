/*
 * Mixes one round of conference audio so that each participant receives everyone else's audio but
 * not its own. mixMCUStyle sums all decoded samples into one buffer. It then builds one encode job
 * per participant that has a registered packetizer, and each job subtracts that participant's
 * samples from a copy of the sum. The full sum is encoded once under the "ROOT" key and copied to
 * streams that sent no samples this round. With at least as many jobs as audio threads, the jobs
 * are split across the executor, and the calling thread meets the workers at a shared barrier
 * before returning.
 */
package com.norvanix.media.mixer.multithreaded;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.audio.AudioPacketizer;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.mixer.streams.AudioPacket;
import com.norvanix.media.mixer.streams.AudioSample;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiThreadedMixer extends AudioMixer {

    private final static Logger LOG = LoggerFactory.getLogger(MultiThreadedMixer.class);

    /**
     * Per-stream packetizers keyed by stream name. A plain HashMap works here because every access
     * in this class happens inside synchronized(lock), and worker tasks get their packetizer
     * directly instead of reading this map.
     */
    private final HashMap<String, AudioPacketizer> encoders = new HashMap<>();

    /**
     * Number of worker threads, and also the job count at which encoding moves from the calling
     * thread to the executor.
     */
    private final int audioThreads;
    private final ExecutorService executor;
    /**
     * Sized audioThreads + 1 so that await in mixMCUStyle returns only after each of the
     * audioThreads submitted MixTasks has also reached the barrier.
     */
    private final CyclicBarrier barrier;
    private final MixerConfig config;

    public MultiThreadedMixer(MediaClient mediaClient, Mixer encoder, MixerClock clock, MixerConfig config) {
        super(mediaClient, encoder, clock, config);
        audioThreads = config.getMixerAudioThreads();
        executor = ExecutorFactory.createExecutor(audioThreads, audioThreads, "MultiThreadedAudio-mixer");
        barrier = new CyclicBarrier(audioThreads + 1);
        this.config = config;
    }

    public MixerConfig getMixerConfig() {
        return config;
    }

    /**
     * Returns no packets; output in this class comes from mixMCUStyle.
     */
    @Override
    public List<RtpPacket> mix(List<MixStream<AudioPacket, AudioSample>> buffers) {
        return Collections.emptyList();
    }

    /**
     * Removes from allStreams each stream that contributed a sample, so after the loop the set
     * holds only streams with no audio this round; those streams receive copies of the ROOT
     * packets.
     */
    @Override
    public Map<String, List<RtpPacket>> mixMCUStyle(List<MixStream<AudioPacket, AudioSample>> buffers, Set<String> allStreams) {
        Map<String, List<RtpPacket>> mapPackets;

        synchronized (lock) {

            // A ConcurrentHashMap because MixTask workers put their results here at the same time
            // as the calling thread adds the ROOT and listener entries.
            mapPackets = new ConcurrentHashMap<>(buffers.size());

            List<AudioSample> audioSamples = processBuffer(buffers);

            // Advances the sync time by 20 ms per call and derives the output timestamp from it at
            // OUTPUT_SAMPLE_RATE, so the timestamp moves in equal steps.
            syncTime += 20.0;
            ts = TimeUtils.fromMillis(getSyncTime(), OUTPUT_SAMPLE_RATE);

            float[] sum = sumBuffers(audioSamples);

            List<ParticipantEncoder> packetizers = new ArrayList<ParticipantEncoder>(audioSamples.size());

            for(AudioSample audioSample : audioSamples) {
                String streamName = audioSample.streamName;
                allStreams.remove(streamName);

                AudioPacketizer packetizer = encoders.get(streamName);

                // A stream that sent samples but has no packetizer is skipped; it is already
                // removed from allStreams, so it gets no output this round.
                if(packetizer == null) {
                    continue;
                }

                packetizers.add(new ParticipantEncoder(packetizer, sum, audioSample, streamName, mapPackets));
            }

            // With fewer jobs than audioThreads, every participant is encoded inline, no task is
            // submitted and the barrier is never awaited.
            if (packetizers.size() < audioThreads) {
                for (ParticipantEncoder participantEncoder : packetizers) {
                    participantEncoder.encodeExcludingSelf();
                }

                List<RtpPacket> ROOTpackets = encodeAndPacketizeAudio(encoder, sum);
                mapPackets.put("ROOT", ROOTpackets);
                putMixedOutputs(allStreams, mapPackets, ROOTpackets);
            } else {
                // Uses floor division, and the last task takes the remainder: 10 jobs on 4 threads
                // give partitionSize 2 and the ranges [0,2), [2,4), [4,6) and [6,10). This branch
                // runs only with at least audioThreads jobs, so partitionSize is at least 1.
                int partitionSize = (int) Math.floor((double) packetizers.size() / audioThreads);

                for (int x = 0; x < audioThreads; x++) {
                    if (x == audioThreads - 1) {
                        executor.submit(new MixTask(packetizers, x * partitionSize, packetizers.size()));
                    } else {
                        executor.submit(new MixTask(packetizers, x * partitionSize, x * partitionSize + partitionSize));
                    }
                }

                // The full mix is encoded on the calling thread while the workers run.
                List<RtpPacket> ROOTpackets = encodeAndPacketizeAudio(encoder, sum);
                mapPackets.put("ROOT", ROOTpackets);
                putMixedOutputs(allStreams, mapPackets, ROOTpackets);

                // wait mix tasks to complete
                try {
                    // Blocks until all tasks arrive, so every participant entry is in mapPackets
                    // before the map is returned. An interrupt or a broken barrier is only logged,
                    // and the method returns whatever entries are present.
                    barrier.await();
                } catch (InterruptedException e) {
                    LOG.error("Interrupted", e);
                } catch (BrokenBarrierException e) {
                    LOG.error("Broken barrier", e);
                }
            }

            // Resets the barrier while the lock is still held, so the next call starts a fresh
            // generation, even after a broken barrier.
            barrier.reset();
        }

        return mapPackets;
    }

    /**
     * Gives each listed stream that has a packetizer its own copy of the ROOT packets through
     * copyPackets; streams without a packetizer get no entry.
     */
    private void putMixedOutputs(Set<String> allStreams, Map<String, List<RtpPacket>> mapPackets, List<RtpPacket> ROOTpackets) {
        for(String streamName : allStreams) {
            AudioPacketizer packetizer = encoders.get(streamName);

            if(packetizer == null) {
                continue;
            }

            mapPackets.put(streamName, packetizer.copyPackets(ROOTpackets));
        }
    }

    /**
     * Adds the sample arrays element by element into a buffer of defaultMixLength, so each samples
     * array must be at least that long. An empty list yields an all-zero buffer. For example,
     * samples of 0.2, 0.3 and 0.1 at one index sum to 0.6.
     */
    private float[] sumBuffers(List<AudioSample> audioSamples) {
        float[] sum = new float[this.defaultMixLength];

        if(audioSamples.size() == 0) {
            return sum;
        }

        for (AudioSample audioSample : audioSamples) {
            float[] samples = audioSample.samples;

            for (int i = 0; i < sum.length; i++) {
                sum[i] += samples[i];
            }
        }

        return sum;
    }

    @Override
    public void createEncoder(String streamName) {
        synchronized (lock) {
            AudioPacketizer packetizer1 = encoders.get(streamName);
            if (packetizer1 == null) {

                // Each stream gets its own encoder using the codec of the mixer's own encoder. A
                // second call for an existing name keeps the first packetizer.
                AudioEncoder encoder =  AudioEncoderFactory.createEncoder(
                        mediaClient,
                        this.encoder.encoder.getCodec(),
                        0,
                        opusFloatOptimisation);

                AudioPacketizer packetizer = new AudioPacketizer(OUTPUT_SAMPLE_RATE, OUTPUT_CHANNELS, encoder);
                encoders.put(streamName, packetizer);
            }
        }
    }

    @Override
    public void closeEncoder(String streamId) {
        synchronized (lock) {
            // Ids that are unknown or already closed do nothing.
            AudioPacketizer packetizer = encoders.get(streamId);
            if (packetizer != null) {
                encoders.remove(streamId);
                packetizer.encoder.close();
            }
        }
    }

    @Override
    public void close() {
        // Acts only while running: the superclass close runs first, then every per-stream encoder
        // is closed, and shutdownNow interrupts any worker still blocked.
        synchronized (lock) {
            if (running) {
                super.close();

                for (AudioPacketizer packetizer : encoders.values()) {
                    packetizer.encoder.close();
                }

                executor.shutdownNow();
            }
        }
    }

    /**
     * Encodes the jobs in [start, end) of the shared list, then always reaches the barrier.
     * Catching Throwable stops a failing encode from leaving the calling thread waiting for a
     * party that never arrives.
     */
    class MixTask implements Runnable {

        private final List<ParticipantEncoder> tasks;
        private final int start;
        private final int end;

        public MixTask(List<ParticipantEncoder> packetizers, int start, int end) {
            this.tasks = packetizers;
            this.start = start;
            this.end = end;
        }

        @Override
        public void run() {
            try {
                for (int i = start; i < end; i++) {
                    ParticipantEncoder task = tasks.get(i);
                    task.encodeExcludingSelf();
                }
            } catch (Throwable t) {
                LOG.error("Failed to process mixer audio write", t);
            }
            try {
                barrier.await();
            } catch (InterruptedException e) {
                LOG.error("Interrupted", e);
            } catch (BrokenBarrierException e) {
                LOG.error("Broken barrier", e);
            }
        }
    }

    /**
     * One participant's job for a round, holding the shared sum, that participant's samples, its
     * packetizer and the shared output map.
     */
    class ParticipantEncoder {
        private final AudioPacketizer mixer;
        private final float[] samples;
        private final AudioSample participant;
        private final String id;
        private final Map<String, List<RtpPacket>> output;

        public ParticipantEncoder(AudioPacketizer mixer, float[] samples, AudioSample participant, String id, Map<String, List<RtpPacket>> output) {
            this.mixer = mixer;
            this.samples = samples;
            this.participant = participant;
            this.id = id;
            this.output = output;
        }

        public void encodeExcludingSelf() {
            float[] samplesOfParticipant = participant.samples;
            // Works on a clone because the same sum array is shared by every job, possibly on
            // several threads at once. With a sum of 0.6 and an own sample of 0.2, this
            // participant hears 0.4.
            float[] samplesClone = samples.clone();

            for(int i = 0; i < samplesClone.length; i++) {
                samplesClone[i] -= samplesOfParticipant[i];
            }

            List<RtpPacket> packets = encodeAndPacketizeAudio(mixer, samplesClone);
            output.put(id, packets);
        }

    }

}
