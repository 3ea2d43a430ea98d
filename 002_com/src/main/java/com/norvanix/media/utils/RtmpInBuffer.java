/*
 * Jitter buffer for an RTMP stream. onAudioPacket and onVideoPacket store packet bodies in
 * timestamp-sorted maps. run, which implements Runnable and sleeps between passes, waits for the
 * prebuffer and then repeatedly hands every packet whose timestamp the playback clock has reached
 * to the inherited playAudio and playVideo. Each map has its own lock, held only while touching
 * the map, so packets keep arriving while playback calls run outside the locks. stop() clears
 * running, which makes the packet handlers drop new packets and ends run after its current pass.
 */
package com.norvanix.media.utils;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.handler.wcs4.FlashStreamingHandler;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers incoming RTMP audio and video and plays them back by timestamp
 */
public class RtmpInBuffer extends FlashStreamingHandler implements Runnable {

    /**
     * Plays packets whose timestamp the playback clock has reached, after first collecting
     * initialSize of each non-empty one of audio and video.
     */
    private static final Logger LOG = LoggerFactory.getLogger("RtmpInBuffer");

    /**
     * Minimum timestamp span, in packet-timestamp units, that each non-empty buffer must cover
     * before playback starts.
     */
    private final long initialSize = Settings.RTMP_IN_BUFFER_INITIAL_SIZE.getValue();

    /**
     * Pause between playback passes; 0 means yield instead of sleeping.
     */
    private final long pollingTime = Settings.RTMP_IN_BUFFER_POLLING_TIME.getValue();

    /**
     * Cleared only by stop(); read by both run loops and both packet handlers.
     */
    private boolean running = true;

    private RtmpPlaybackClock clock = new RtmpPlaybackClock();

    private IClient client;
    private StreamDescriptor stream;

    /**
     * Keyed by timestamp, so pollFirstEntry always returns the earliest packet.
     */
    private TreeMap<Integer, byte[]> audioBuffer = new TreeMap<>();
    private TreeMap<Integer, byte[]> videoBuffer = new TreeMap<>();

    /**
     * Each lock guards only its own map; run takes audioLock before videoLock whenever it holds
     * both.
     */
    private final Object audioLock = new Object();
    private final Object videoLock = new Object();

    public RtmpInBuffer(IClient client, StreamDescriptor stream) {
        this.client = client;
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("STARTED");
            }
            // Blocks until each non-empty buffer spans at least initialSize; stop() ends this wait.
            while (running && !isBuffered()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("wait for data bufferization");
                }
                Thread.sleep(50);
            }

            // The clock starts at the earliest audio timestamp, so video is played against the
            // audio timeline; a stream with no audio starts at the earliest video timestamp.
            synchronized (audioLock) {
                synchronized (videoLock) {
                    clock.start(audioBuffer.isEmpty() ? videoBuffer.firstKey() : audioBuffer.firstKey());
                }
            }

            while (running) {
                // Read once per pass, so audio and video are released up to the same instant.
                long curTime = clock.getElapsed();

                // play all available audio packets
                while (true) {
                    Map.Entry<Integer, byte[]> entry = null;
                    synchronized (audioLock) {
                        if (audioBuffer.isEmpty() || curTime < audioBuffer.firstKey()) {
                            break;
                        } else {
                            entry = audioBuffer.pollFirstEntry();
                        }
                    }

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("play audio from buffer, buffer size after polling " + audioBuffer.size());
                    }
                    // Called outside the lock so a slow playAudio does not block arriving packets.
                    super.playAudio(client, stream, entry.getKey(), entry.getValue());
                }

                // play all available video packets
                while (true) {
                    Map.Entry<Integer, byte[]> entry = null;
                    synchronized (videoLock) {
                        if (videoBuffer.isEmpty() || curTime < videoBuffer.firstKey()) {
                            break;
                        } else {
                            entry = videoBuffer.pollFirstEntry();
                        }
                    }

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("play video from buffer, buffer size after polling " + videoBuffer.size());
                    }
                    super.playVideo(client, stream, entry.getKey(), entry.getValue());
                }

                // With 0 the loop spins, yielding the CPU between passes.
                if (pollingTime == 0) {
                    Thread.yield();
                } else {
                    Thread.sleep(pollingTime);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends playback, and packets still buffered are never played.
            LOG.error("Interrupted", e);
        } catch (Exception e) {
            LOG.error("Failed", e);
        }
    }

    @Override
    public void onAudioPacket(IClient client, StreamDescriptor stream, int timestamp, byte[] body) {
        if (running) {
            synchronized (audioLock) {
                // avoid duplication timestamps
                if (audioBuffer.containsKey(timestamp)) {
                    // Only one shift is tried: after packets at 40 and 40 are stored as 40 and 41,
                    // a third packet at 40 replaces the body stored at 41.
                    timestamp++;
                }
                audioBuffer.put(timestamp, body);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Put audio to buffer. buffsize: " + audioBuffer.size());
                }
            }
        }
    }

    @Override
    public void onVideoPacket(IClient client, StreamDescriptor stream, int timestamp, byte[] body) {
        if (running) {
            synchronized (videoLock) {
                // avoid duplication timestamps
                if (videoBuffer.containsKey(timestamp)) {
                    timestamp++;
                }
                videoBuffer.put(timestamp, body);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Put video to buffer. buffsize: " + videoBuffer.size());
                }
            }
        }
    }

    private boolean isBuffered() {
        boolean audioEmpty;
        synchronized (audioLock) {
            // Ready only when the timestamp range, last minus first, is at least initialSize in
            // each non-empty buffer, and at least one buffer is non-empty.
            if (!audioBuffer.isEmpty() && (audioBuffer.lastKey() - audioBuffer.firstKey()) < initialSize) {
                return false;
            }
            audioEmpty = audioBuffer.isEmpty();
        }
        synchronized (videoLock) {
            // With audio spanning 0..500 and initialSize 300, an empty video buffer passes because
            // audio is non-empty, while two empty buffers fail.
            if (videoBuffer.isEmpty() ? audioEmpty : (videoBuffer.lastKey() - videoBuffer.firstKey()) < initialSize) {
                return false;
            }
        }
        return true;
    }

    public void stop() {
        running = false;
    }

    /**
     * Maps wall-clock time onto the stream timeline: after start(t), getElapsed returns t plus the
     * milliseconds since start, and it returns 0 before start.
     */
    class RtmpPlaybackClock {
        private long startTime = -1;
        private long baseTime = -1;

        public long getElapsed() {
            if (startTime == -1) {
                return 0;
            } else {
                // Example: start(1000) at wall time 5000, then at 5200 getElapsed returns 1200, so
                // packets up to timestamp 1200 are due.
                return System.currentTimeMillis() - baseTime + startTime;
            }
        }

        public void start(long time) {
            startTime = time;
            baseTime = System.currentTimeMillis();
        }
    }
}
