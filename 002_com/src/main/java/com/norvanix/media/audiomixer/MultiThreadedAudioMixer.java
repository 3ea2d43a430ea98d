/*
 * Same mix-minus output as ChannelAudioMixer, but the per-session subtraction and encoding is
 * spread across a fixed pool of threadCount workers. Each pass builds one ChannelTask per session
 * that sent a frame and has a packetizer. With fewer tasks than threads, the tasks run on the
 * calling thread. Otherwise they are split into threadCount contiguous ranges, one MixTask each.
 * While the workers run, the caller encodes the root and the copies, then waits on a barrier that
 * every worker reaches. mix() closes all encoders and shuts the executor down.
 */
package com.norvanix.media.audiomixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.audio.RtpPacketizer;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixerimpl.session.AudioFrame;
import com.norvanix.media.mixerimpl.session.ByteAudioFrame;
import com.norvanix.media.utils.ClockUtils;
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

public class MultiThreadedAudioMixer extends AudioMixerBase {
    private final static Logger LOG5 = LoggerFactory.getLogger(MultiThreadedAudioMixer.class);
    private final HashMap<String, RtpPacketizer> channelMixers;
    private final int threadCount;
    private final ExecutorService executor;
    /**
     * Parties are every worker plus the calling thread, so a pass returns only once all
     * threadCount MixTasks have finished their range.
     */
    private final CyclicBarrier barrier;
    private final MixerConfig config;

    public MultiThreadedAudioMixer(MediaClient client, Mixer parent, int sampleRate, MixerClock clock, MixerConfig config) {
        super(client, parent, sampleRate, clock, config);
        channelMixers = new HashMap<String, RtpPacketizer>();
        threadCount = config.getMixerAudioThreads();
        executor = ExecutorFactory.createExecutor(threadCount, threadCount, "MultiThreadedAudio-mixer");
        barrier = new CyclicBarrier(threadCount + 1);
        this.config = config;
    }

    public MixerConfig getConfig() {
        return config;
    }

    @Override
    public List<RtpPacket> mixSources(List<InputStream<ByteAudioFrame, AudioFrame>> sources) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, List<RtpPacket>> mixSources(List<InputStream<ByteAudioFrame, AudioFrame>> sources, Set<String> sessions) {
        synchronized (lock) {
            // A concurrent map because workers and the calling thread put entries at the same
            // time.
            Map<String, List<RtpPacket>> userDataMap = new ConcurrentHashMap<String, List<RtpPacket>>(sources.size());
            List<AudioFrame> buffers = collectBuffers(sources);
            currentTime += 20;

            lastTime = ClockUtils.msToTicks(getTime(), outputSampleRate);

            float[] channelSumDataRoot = sumSamples(buffers);

            List<ChannelTask> mixTasks = new ArrayList<ChannelTask>(buffers.size());
            for (AudioFrame user : buffers) {
                String sessionId = user.streamId;
                // The set is pruned before any task is submitted, so the copies written by the
                // caller never share a key with a worker's output.
                sessions.remove(sessionId); // remove from the list the id from
                // which we have the buffer
                RtpPacketizer channelMixer = channelMixers.get(sessionId);
                if (channelMixer == null) {
                    continue;
                }
                mixTasks.add(new ChannelTask(channelMixer, channelSumDataRoot, user, sessionId, userDataMap));
            }

            // The pool is used only when every one of the threadCount workers gets at least one
            // task.
            if (mixTasks.size() < threadCount) {
                for (ChannelTask channelMixTask : mixTasks) {
                    channelMixTask.mixExcludingSelf();
                }
                List<RtpPacket> rootChannelEncodedPackets = encodeChannel(mixerChannel, channelSumDataRoot);
                userDataMap.put("ROOT", rootChannelEncodedPackets);
                addChannelPackets(sessions, userDataMap, rootChannelEncodedPackets);
            } else {
                // assign buffers to threads
                int intervalLength = (int) Math.floor((double) mixTasks.size() / threadCount);
                for (int i = 0; i < threadCount; i++) {
                    if (i == threadCount - 1) { // if last part, it includes to the
                        // end of array
                        executor.submit(new MixTask(mixTasks, i * intervalLength, mixTasks.size()));
                    } else {
                        executor.submit(new MixTask(mixTasks, i * intervalLength, i * intervalLength + intervalLength));
                    }
                }
                // Runs on the calling thread while the workers encode.
                List<RtpPacket> rootChannelEncodedPackets = encodeChannel(mixerChannel, channelSumDataRoot);
                userDataMap.put("ROOT", rootChannelEncodedPackets);
                addChannelPackets(sessions, userDataMap, rootChannelEncodedPackets);
                try {
                    // Blocks until all workers arrive. Interruption or a broken barrier is only
                    // logged, and the map is returned with whatever entries were written.
                    barrier.await();
                } catch (InterruptedException e) {
                    LOG5.error("Interrupted", e);
                } catch (BrokenBarrierException e) {
                    LOG5.error("Broken barrier", e);
                }
            }
            // Readies the barrier for the next pass; it also runs on the single-thread path, where
            // the barrier was not used.
            barrier.reset();
            return userDataMap;
        }
    }

    /**
     * Gives every remaining session that has a packetizer a copy of the root packets, made through
     * that session's packetizer.
     */
    private void addChannelPackets(Set<String> sessions, Map<String, List<RtpPacket>> userDataMap, List<RtpPacket> rootChannelEncodedPackets) {
        for (String session : sessions) {
            RtpPacketizer channelMixer = channelMixers.get(session);
            if (channelMixer == null) {
                continue;
            }
            // clone root channel rtp packets stream
            List<RtpPacket> clonedList = channelMixer.clonePackets(rootChannelEncodedPackets);
            userDataMap.put(session, clonedList);
        }
    }

    /**
     * Worker job that runs mixExcludingSelf on tasks fromIndex inclusive to toIndex exclusive of
     * the shared task list.
     */
    class MixTask implements Runnable {
        private final List<ChannelTask> channelMixTasks;
        private final int fromIndex;
        private final int toIndex;

        public MixTask(List<ChannelTask> channelMixTasks, int fromIndex, int toIndex) {
            this.channelMixTasks = channelMixTasks;
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
        }

        @Override
        public void run() {
            try {
                for (int i = fromIndex; i < toIndex; i++) {
                    ChannelTask user = channelMixTasks.get(i);
                    user.mixExcludingSelf();
                }
            } catch (Throwable e) {
                LOG5.error("Failed to process mixer audio write", e);
            }
            try {
                barrier.await();
            } catch (InterruptedException e) {
                LOG5.error("Interrupted", e);
            } catch (BrokenBarrierException e) {
                LOG5.error("Broken barrier", e);
            }
        }
    }

    private float[] sumSamples(List<AudioFrame> buffers) {
        // Length frameSize; stays all zero when there are no frames. Each frame needs at least
        // frameSize samples.
        float[] sumData = new float[frameSize];
        if (buffers.size() != 0) {
            for (AudioFrame user : buffers) {
                float[] data = user.samples;
                for (int i = 0; i < sumData.length; i++) {
                    sumData[i] += data[i];
                }
            }
        }
        return sumData;
    }

    @Override
    public void addSession(String id) {
        synchronized (lock) {
            RtpPacketizer channelMixer = channelMixers.get(id);
            if (channelMixer == null) {
                // Gives each session its own encoder with the root codec; an existing id is left
                // as is.
                AudioEncoder encoder = AudioEncoderFactory.createEncoder(client, mixerChannel.encoder.getCodec(), 0, opusFloatCoding);
                channelMixer = new RtpPacketizer(outputSampleRate, outputChannels, encoder);
                this.channelMixers.put(id, channelMixer);
            }
        }
    }

    @Override
    public void removeSession(String id) {
        synchronized (lock) {
            RtpPacketizer channelMixer = channelMixers.get(id);
            if (channelMixer != null) {
                channelMixers.remove(id);
                channelMixer.encoder.close();
            }
        }
    }

    @Override
    public void mix() {
        synchronized (lock) {
            if (enabled) {
                super.mix();

                for (RtpPacketizer channelMixer : channelMixers.values()) {
                    channelMixer.encoder.close();
                }
                // No pass can be running here, because mixing holds the same lock. The pool is
                // stopped, and later passes that need the pool are not supported.
                executor.shutdownNow();
            }
        }
    }

    /**
     * One session's share of a pass: the root sum minus that session's own samples, encoded with
     * its packetizer into the shared output map.
     */
    class ChannelTask {
        private final RtpPacketizer mixer;
        private final float[] baseSamples;
        private final AudioFrame source;
        private final String channelKey;
        private final Map<String, List<RtpPacket>> output;

        public ChannelTask(RtpPacketizer mixer, float[] baseSamples, AudioFrame source, String channelKey,
                           Map<String, List<RtpPacket>> output) {
            this.mixer = mixer;
            this.baseSamples = baseSamples;
            this.source = source;
            this.channelKey = channelKey;
            this.output = output;
        }

        public void mixExcludingSelf() {
            float[] userSamples = this.source.samples;

            // baseSamples is the one root array shared by all tasks and the caller across threads,
            // so it is cloned before subtracting and never written to.
            float[] channelSumData = baseSamples.clone();
            for (int i = 0; i < channelSumData.length; i++) {
                channelSumData[i] -= userSamples[i];
            }
            List<RtpPacket> encodedPackets = encodeChannel(mixer, channelSumData);
            output.put(channelKey, encodedPackets);
        }
    }
}
