/*
 * Jitter buffer for RTP audio and video. addAudioPacket and addVideoPacket file packets by 16-bit
 * sequence number in sorted maps. The thread's run method waits until either stream spans more
 * than initialSize of sync time, then passes each head packet whose sync time its stream's clock
 * has reached to the matching PacketSink. Audio and video keep separate clocks, each started from
 * its own first packet, so a stream that appears late is paced from its own start. Sinks can be
 * set at any time, and packets released while a sink is null are discarded. shutdown() and
 * terminate() stop both adding and playback.
 */
package com.norvanix.media.utils;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.rtp.PacketSink;
import com.norvanix.sdk.setting.Settings;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpInBuffer extends Thread {


    private static final Logger LOG = LoggerFactory.getLogger("RtpInBuffer");

    /**
     * Orders 16-bit sequence numbers across wraparound: o1 sorts after o2 when (o1-o2) mod 65536
     * is below 32768. For example, with 2 and 65534, (2-65534)&0xffff is 4, so 2 sorts after 65534
     * and play order survives the wrap. Numbers equal mod 65536 compare as the same key.
     */
    private static Comparator<Integer> sequenceOrder = new Comparator<Integer>() {
        @Override
        public int compare(Integer o1, Integer o2) {
            if ((o1 & 0xffff) == (o2 & 0xffff)) {
                return 0;
            }
            return ((o1 - o2) & 0xffff) < 0x8000 ? 1 : -1;
        }
    };

    /**
     * Span of sync time that one buffer must exceed before playback starts.
     */
    private final int initialSize = Settings.RTP_IN_BUFFER_INITIAL_SIZE.getValue();

    /**
     * Pause between playback passes; 0 means yield instead of sleeping.
     */
    private final long pollingTime = Settings.RTP_IN_BUFFER_POLLING_TIME.getValue();
    private final Object audioLock = new Object();
    private final Object videoLock = new Object();

    private boolean running = true;

    /**
     * Paces video only; audioClock paces audio.
     */
    private RtpPlaybackClock clock = new RtpPlaybackClock();
    private RtpPlaybackClock audioClock = new RtpPlaybackClock();

    /**
     * Sorted by sequence number, not by sync time, so a reordered packet is played in sequence
     * position once the head's sync time is due.
     */
    private TreeMap<Integer, RtpPacket> audioBuffer = new TreeMap<>(sequenceOrder);
    private TreeMap<Integer, RtpPacket> videoBuffer = new TreeMap<>(sequenceOrder);

    private PacketSink audioSink;
    private PacketSink videoSink;


    public void setAudioSink(PacketSink sink) {
        audioSink = sink;
    }

    public void setVideoSink(PacketSink sink) {
        videoSink = sink;
    }

    @Override
    public void run() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("STARTED");
            }
            // Unlike RtmpInBuffer, one stream spanning more than initialSize ms of sync time is
            // enough to start.
            while (running && !isBufferReady()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("wait for data bufferization");
                }
                Thread.sleep(50);
            }

            // Audio and video each get their own clock, started at the sync time of the
            // stream's first packet.
            synchronized (audioLock) {
                if (!audioBuffer.isEmpty()) {
                    audioClock.start(audioBuffer.firstEntry().getValue().getSyncTime());
                }
            }
            synchronized (videoLock) {
                if (!videoBuffer.isEmpty()) {
                    clock.start(videoBuffer.firstEntry().getValue().getSyncTime());
                }
            }

            while (running) {
                // A stream whose packets came only after the start gets its clock here.
                synchronized (audioLock) {
                    // startTime stays -1 until start is called, and the outer class reads it
                    // directly as "not started".
                    if (audioClock.startTime == -1 && !audioBuffer.isEmpty()) {
                        audioClock.start(audioBuffer.firstEntry().getValue().getSyncTime());
                    }
                }
                synchronized (videoLock) {
                    if (clock.startTime == -1 && !videoBuffer.isEmpty()) {
                        clock.start(videoBuffer.firstEntry().getValue().getSyncTime());
                    }
                }
                // Both clocks are read once per pass; a clock that has not started reads 0, which
                // holds back every packet of that stream.
                long curTime = clock.getElapsed();
                long audioTime = audioClock.getElapsed();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Current time - " + curTime);
                }

                // play all available audio packets
                while (true) {
                    Map.Entry<Integer, RtpPacket> entry = null;
                    synchronized (audioLock) {
                        // Packets come out in sequence order, and the head is played only once the
                        // clock reaches its sync time (ms).
                        if (audioBuffer.isEmpty() || audioTime < audioBuffer.firstEntry().getValue().getSyncTime()) {
                            break;
                        } else {
                            entry = audioBuffer.pollFirstEntry();
                        }
                    }

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("play audio from buffer, buffer size after polling " + audioBuffer.size());
                    }
                    if(audioSink != null) {
                        // The packet is already removed from the buffer, so with no sink set it is
                        // dropped. It is written outside the lock so adds are not blocked by a
                        // slow write.
                        audioSink.write(entry.getValue());
                    }
                }

                // play all available video packets
                while (true) {
                    Map.Entry<Integer, RtpPacket> entry = null;
                    synchronized (videoLock) {
                        if (videoBuffer.isEmpty() || curTime < videoBuffer.firstEntry().getValue().getSyncTime()) {
                            break;
                        } else {
                            entry = videoBuffer.pollFirstEntry();
                        }
                    }

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("play video from buffer, buffer size after polling " + videoBuffer.size());
                    }
                    if(videoSink != null) {
                        videoSink.write(entry.getValue());
                    }
                }

                if (pollingTime == 0) {
                    Thread.yield();
                } else {
                    Thread.sleep(pollingTime);
                }
            }
        } catch (InterruptedException e) {
            LOG.error("Interrupted", e);
        } catch (Exception e) {
            LOG.error("Failed", e);
        }
    }

    public void addAudioPacket(RtpPacket output) {
        if (running) {
            synchronized (audioLock) {
                // TreeMap.put with the wraparound comparator replaces a packet already held under
                // the same sequence number mod 65536.
                audioBuffer.put(output.getSequenceNumber(), output);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Put audio to buffer. buffsize: " + audioBuffer.size()+" "+output.getTimestamp());
                }
            }
        }
    }

    public void addVideoPacket(RtpPacket output) {
        if (running) {
            synchronized (videoLock) {
                videoBuffer.put(output.getSequenceNumber(), output);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Put video to buffer. buffsize: " + videoBuffer.size()+" "+output.getTimestamp());
                }
            }
        }
    }

    private boolean isBufferReady() {
        synchronized (audioLock) {
            synchronized (videoLock) {
                // Both locks are taken in the same audio-then-video order as run. First and last
                // are by sequence order, and the test is strictly greater: with initialSize 200,
                // sync times 1000 to 1200 are not enough, but 1000 to 1201 are.
                return (!audioBuffer.isEmpty() && (audioBuffer.lastEntry().getValue().getSyncTime() - audioBuffer.firstEntry().getValue().getSyncTime()) > initialSize) || (!videoBuffer.isEmpty() && (videoBuffer.lastEntry().getValue().getSyncTime() - videoBuffer.firstEntry().getValue().getSyncTime()) > initialSize);
            }
        }
    }

    public void shutdown() {
        // Makes run exit after its current pass and makes both add methods drop packets; whatever
        // is still buffered is never written.
        running = false;
    }

    /** Same as {@link #shutdown()}. */
    public void terminate() {
        shutdown();
    }

    /**
     * Runs in milliseconds of sync time, elapsed = now - start wall time + first packet sync
     * time.
     */
    class RtpPlaybackClock {
        private long startTime = -1;
        private long baseTime = -1;


        public long getElapsed() {
            if (startTime == -1) {
                return 0;
            } else {
                // Example: start(9000) at wall time 20000, then at 20040 this returns 9040, so
                // packets with sync time up to 9040 are due.
                return System.currentTimeMillis() - baseTime + startTime;
            }
        }

        public void start(long time) {
            startTime = time;
            baseTime = System.currentTimeMillis();
        }
    }
}
