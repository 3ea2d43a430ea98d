/*
 * Plays one AudioSource at a time into an AudioSink on a single background thread, pacing reads
 * against wall-clock time in whole frames. A shared lock guards the running flag and the current
 * task: playLooped sets the flag and submits a PlayTask, stop clears it, and the task checks it
 * between steps and clears it itself when it ends. Each task waits for the sink to sync, calls
 * sink.start, streams the source (rewinding when looped), and on every exit calls sink.stop and
 * closes the source. close stops playback, shuts the executor down and closes the sink.
 */
package com.norvanix.media.vod.audio;

import com.norvanix.media.rtp.RtpConstants;
import com.norvanix.media.vod.exception.SinkNotReadyException;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VodAudioStreamer {
    private static final Logger LOG = LoggerFactory.getLogger("VODAudioStreamer");

    private final ExecutorService executor;
    private final AudioSink sink;
    /**
     * Guards running and current, which are shared between callers and the play thread.
     */
    private final Object lock = new Object();
    private boolean running = false;
    private PlayTask current;

    public VodAudioStreamer(AudioSink sink) {
        this.sink = sink;
        this.executor = Executors.newSingleThreadExecutor();
    }

    public void play(AudioSource source) {
        playLooped(source, false);
    }

    public void playLooped(AudioSource source, boolean looped) {
        synchronized (lock) {
            // Only one playback at a time: a call while running throws instead of queueing a
            // second task.
            if (running) {
                throw new RuntimeException("Sound injection in progress");
            }
            running = true;
            current = new PlayTask(sink, source, looped);
            executor.submit(current);
        }
    }

    /**
     * Only clears the flag; the play thread sees it at its next check, after at most one frame
     * sleep, and then runs finish.
     */
    public void stop() {
        synchronized (lock) {
            running = false;
        }
    }

    /**
     * Clears the flag, lets the executor finish already submitted work without accepting new
     * tasks, then closes the sink.
     */
    public void close() {
        stop();
        executor.shutdown();
        sink.close();
    }

    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }


    class PlayTask implements Runnable {
        private final AudioSink sink;
        private final AudioSource source;
        private boolean loop = false;

        public PlayTask(AudioSink sink, AudioSource source) {
            this(sink, source, false);
        }

        public PlayTask(AudioSink sink, AudioSource source, boolean loop) {
            this.sink = sink;
            this.source = source;
            this.loop = loop;
        }

        @Override
        public void run() {
            playLoop();
        }

        private void playLoop() {
            try {
                // st is the wall-clock start of playback and ms is how much audio has been read so
                // far; their difference from now is the backlog still to read.
                long st = 0;
                long ms = 0;
                waitForSink();
                // stop may have been called during the wait; then nothing is played, and finish
                // still runs from the finally block.
                if (!running) {
                    LOG.warn("VOD not running");
                    return;
                }
                sink.start();
                st = System.currentTimeMillis();
                while (true) {
                    synchronized (lock) {
                        if (!running) {
                            break;
                        }
                    }
                    // The break below leaves only this inner loop; the outer check then sees the
                    // cleared flag and exits.
                    while (source.hasMore()) {
                        Thread.sleep(RtpConstants.FRAME_DURATION_MS);
                        synchronized (lock) {
                            if (!running) {
                                break;
                            }
                        }
                        final double elapsed = (System.currentTimeMillis() - st) - ms;
                        if (elapsed >= RtpConstants.FRAME_DURATION_MS) {
                            // Reads whole frames of backlog: with a 20 ms frame and 45 ms elapsed
                            // beyond what was read, delta is floor(45/20)*20 = 40 ms and the
                            // remaining 5 ms carries into the next step.
                            final long delta = (long) (Math.floor(elapsed / RtpConstants.FRAME_DURATION_MS) * RtpConstants.FRAME_DURATION_MS);
                            final byte[] samples = source.readMillis(delta);
                            // ms advances by delta even when the read returns null, so the pacing
                            // clock keeps moving.
                            ms += delta;
                            if (samples != null) {
                                if (samples.length > 10000) {
                                    LOG.warn("Too many samples read");
                                }
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("read ms " + delta + " samples " + (samples.length / 2));
                                }
                                sink.write(samples, source.getSampleRate());
                            }
                        }
                    }
                    if (loop) {
                        // st and ms are not reset on rewind, so pacing continues on the same clock
                        // across passes.
                        source.rewind();
                    } else {
                        break;
                    }
                }
            } catch (SinkNotReadyException ex) {
                LOG.warn("Sink not ready", ex);
            } catch (Exception ex) {
                LOG.warn("Failed to play st " + source.getName(), ex);
            } finally {
                // finish runs on every exit path, normal or failed.
                this.finish();
            }
        }

        /**
         * Waits for sink to become ready
         *
         * @throws SinkNotReadyException if the sink is not ready after the configured number of checks
         */
        private void waitForSink() throws Exception {
            int attempts = 0;
            int readyChecks = Settings.VOD_SINK_READY_CHECKS.getValue().intValue();
            boolean waitSyncTime = Settings.VOD_SINK_WAIT_SYNC_TIME.getValue().booleanValue();
            // Waits only when the setting enables it; polls every 200 ms and throws once attempts
            // exceeds readyChecks, so with readyChecks 5 it throws after the sixth poll, about 1.2
            // s in.
            while (!sink.isSynced() && waitSyncTime) {
                LOG.info("Waiting for sync time...");
                Thread.sleep(200);
                attempts++;
                if (attempts > readyChecks) {
                    throw new SinkNotReadyException("Sink not ready after " + readyChecks);
                }
            }
        }

        public void finish() {
            sink.stop();
            synchronized (lock) {
                // Only the task that is still current clears the flag, so a task finishing after
                // stop and a new play does not end the newer playback.
                if (current == this) {
                    running = false;
                }
            }
            try {
                source.close();
            } catch (IOException e) {
                LOG.error("Failed to stop audio stream " + source.getName(), e);
            }

        }
    }

}
