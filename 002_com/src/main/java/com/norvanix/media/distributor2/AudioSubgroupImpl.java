/*
 * Fans one queue of RTP audio packets out to every registered audio session on a dedicated worker
 * thread. Producers call enqueue, which tags each packet with its codec and offers it to a bounded
 * queue. The thread started by start polls that queue and, for each packet, gives every session
 * its own data chunk and a cloned packet. One lock orders the running flag against enqueue, and a
 * concurrent map keyed by session id lets sessions come and go while delivery runs. stop only
 * clears the flag, so the worker exits at its next loop check, at most one poll wait plus any
 * delivery in progress later.
 */
package com.norvanix.media.distributor2;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.session.AudioSession;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance is also the thread body: start hands this object to the new Thread.
 */
public class AudioSubgroupImpl implements AudioSubgroup, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(AudioSubgroupImpl.class);

    /**
     * Capacity of the packet queue, read from settings once per instance.
     */
    private final int queueSize = Settings.STREAMING_DISTRIBUTOR_AUDIO_SUBGROUP_QUEUE_SIZE.getValue();
    /**
     * Poll timeout in milliseconds; it also bounds how long the worker takes to notice stop.
     */
    private final int maxWaitTime = Settings.STREAMING_DISTRIBUTOR_AUDIO_SUBGROUP_QUEUE_MAX_WAITING_TIME.getValue();

    /**
     * Guards the running flag together with enqueue, so once stop returns no further packets are
     * queued.
     */
    private final Object                           lock = new Object();
    private final BlockingQueue<AudioPacket>       queue;
    /**
     * Volatile because the worker thread reads it in its loop without taking the lock.
     */
    private volatile boolean                       running = false;
    private final String                           groupName;
    private final Logger                           logger;

    /**
     * Keyed by session id; adding a session whose id is already present replaces the earlier one.
     */
    private final Map<String, AudioSession> outputs = new ConcurrentHashMap<>();

    public AudioSubgroupImpl(MediaClient client, String groupName) {
        super();
        this.queue = new ArrayBlockingQueue<>(this.queueSize);
        this.logger = client.getWCSClient().getLogger(groupName);
        this.groupName = groupName;
    }

    @Override
    public void start() {
        synchronized (this.lock) {
            // Repeated start calls while running create no second thread.
            if (!this.running) {
                this.running = true;
                Thread job = new Thread(this);
                job.setName(this.groupName);
                job.start();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this.lock) {
            this.running = false;
        }
    }

    @Override
    public void enqueue(Codec context, List<RtpPacket> packets) {
        synchronized (this.lock) {
            // Packets arriving before start or after stop are dropped here rather than queued.
            if (!this.running) {
                return;
            }
            for (RtpPacket packet : packets) {
                AudioPacket audioPacket = new AudioPacket(context, packet);
                // offer does not block: when the queue already holds queueSize packets, this
                // packet is discarded and the producer carries on.
                this.queue.offer(audioPacket);
            }
        }
    }

    @Override
    public void addSession(AudioSession session) {
        this.outputs.put(session.getId(), session);
    }

    @Override
    public boolean removeSession(String sessionId) {
        this.outputs.remove(sessionId);
        // Returns true when no sessions remain, whether or not the id was present; removing an
        // unknown id from an empty group still yields true.
        return this.outputs.isEmpty();
    }

    @Override
    public boolean containsSession(String sessionId) {
        return this.outputs.containsKey(sessionId);
    }

    @Override
    public int getSessionCount() {
        return this.outputs.size();
    }

    @Override
    public Collection<AudioSession> getSessions() {
        // A read-only live view over the map, so it reflects sessions added or removed later.
        return Collections.unmodifiableCollection(this.outputs.values());
    }

    @Override
    public Collection<String> getSessionIds() {
        return Collections.unmodifiableCollection(this.outputs.keySet());
    }

    @Override
    public void run() {
        this.logger.info("Starting with queue size " + this.queue.size());
        try {

            AudioPacket packet;
            while (this.running) {
                try {
                    // Returns null when nothing arrives within maxWaitTime, so the loop can
                    // recheck running.
                    packet = this.queue.poll(this.maxWaitTime, TimeUnit.MILLISECONDS);
                    // Local count of packets still waiting, distinct from the configured capacity
                    // field of the same name.
                    int queueSize = this.queue.size();
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug("Subgroup queue size " + queueSize);
                    }
                    if (packet != null) {
                        // Iterates the concurrent map directly, so a session added or removed
                        // while a packet is being delivered may or may not receive it.
                        for (AudioSession output : this.outputs.values()) {
                          try {
                            // A new chunk is built for each session, so no two sessions share the
                            // same object.
                            AudioDataChunk audioData = new AudioDataChunk(packet.context, 
                                                                          packet.packet.getPayload(), 
                                                                          packet.packet.getTimestamp(), 
                                                                          packet.packet.getSequenceNumber());
                            output.getMediaSession().onOutgoingAudio(audioData);
                            if (this.logger.isTraceEnabled()) {
                                this.logger.trace(this + " Feed audio session " + output.getId() + " with packet " + packet.packet);
                            }
                            // Each session gets its own clone, so one session's send cannot alter
                            // the packet the next session sees.
                            output.send(packet.packet.clone());
                          } catch (RuntimeException error) {
                            // Catching per session means one failing session does not stop
                            // delivery to the rest.
                            this.logger.error("Failed to deliver packet to audio session " + output.getId() + " in audio subgroup " + this.groupName, error);
                          }
                        }
                    }
                } catch (InterruptedException error) {
                    // The interrupt is only logged; the loop keeps going while running stays true.
                    this.logger.warn("Interrupted");
                }
            }
        } catch (Exception error) {
            // Logged to both the group logger and the class logger, so the failure shows in each.
            this.logger.error("Got exception in audio subgroup " + this.groupName, error);
            LOG.error("Got exception in audio subgroup " + this.groupName, error);
        }
        // Packets still queued at this point are not drained and stay in the queue.
        this.logger.info("Ended with queue size " + this.queue.size());
    }

    /**
     * Pairs an RTP packet with the codec it was enqueued with, so the worker sees both together.
     */
    private static class AudioPacket {

        private final Codec context;
        private final RtpPacket packet;

        public AudioPacket(Codec context, RtpPacket packet) {
            super();
            this.context = context;
            this.packet = packet;
        }
    }
}
