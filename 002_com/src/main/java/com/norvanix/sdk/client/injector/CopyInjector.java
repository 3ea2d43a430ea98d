/*
 * Relays another published client's media into the owner client's output. Timestamps are rebased
 * so the relayed stream continues after the owner's last values. Construction subscribes to the
 * injected client's stream injector, which pushes frames into nextFrame and chunks into
 * nextAudioChunk. Video is buffered by a feeder and drained on a dedicated thread, while audio is
 * shifted and played on the caller's thread. Generators stand in for media the owner has but the
 * source lacks. Failures on the injected session make the owner switch injector, and
 * produceNextState shuts everything down and returns a FallthroughInjector. Shifted media is also
 * forwarded to this injector's own subscribers.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.generator.AudioGenerator;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class CopyInjector implements IStreamInjector {

    private static final String LOGGER_NAME = "CopyInjector";
    /**
     * Wall-clock start time. The elapsed time since then is added to the origin values so the
     * first relayed frame lands after the owner's last one.
     */
    private final long timeInjectorStarted;
    private final Logger log;
    private final SessionListener sessionEventListener;

    /**
     * Set true from the start when either side lacks video, so generated or absent video never
     * waits for a key frame.
     */
    private volatile boolean receivedIFrame = false;

    private final boolean needVideo;
    private final boolean needAudio;
    private final MediaClient injectedClient;
    private final MediaClient owner;
    private AudioGenerator audioGenerator;
    private final List<CopyInjector> subscribers;

    /**
     * Origin values come from the last frame and chunk the owner passed through before this
     * injector took over; they are the base every shift is computed against.
     */
    private final long lastOriginSync;
    private final long lastOriginTimestamp;
    private final int lastOriginSeq;
    /**
     * Stays -1 until a video frame is played, and is handed to the next FallthroughInjector so it
     * can continue from here.
     */
    private volatile int lastInjectedSeq = -1;

    /**
     * A value of -1 means not computed yet; all three are set together on the first frame played
     * after a key frame.
     */
    private volatile long videoSyncShift = -1;
    private volatile long videoTimestampShift = -1;
    private volatile int videoSeqShift = -1;

    private final long lastOriginAudioTimestamp;
    private volatile long audioSyncShift = -1;
    private volatile long audioTimestampShift = -1;

    private final InjectorVideoFeeder videoFeeder;
    private final WorkingInjectorVideoThread videoThread;

    public CopyInjector(MediaClient owner, MediaClient injectedClient, long lastOriginSync,
                        long lastOriginTimestamp, int lastOriginSeq, long lastOriginAudioTimestamp, long lastOriginAudioSync,
                        List<CopyInjector> subscribers) {
        timeInjectorStarted = System.currentTimeMillis();
        this.log = owner.getWCSClient().getLogger(LOGGER_NAME);
        this.injectedClient = injectedClient;
        this.owner = owner;
        this.lastOriginSeq = lastOriginSeq;
        this.lastOriginTimestamp = lastOriginTimestamp;
        // Taking the later of the video and audio sync values makes both relayed streams start
        // after whichever stream of the owner was ahead.
        this.lastOriginSync = Math.max(lastOriginSync, lastOriginAudioSync);
        this.lastOriginAudioTimestamp = lastOriginAudioTimestamp;

        // A new copy-on-write list, so subscribers can be added or removed while the notify loops
        // iterate, and changes here do not touch the list passed in.
        this.subscribers = new CopyOnWriteArrayList<>(subscribers);

        boolean injectedHasVideo = injectedClient.getMediaSession().hasVideo();
        boolean ownerHasVideo = owner.getMediaSession().hasVideo();
        this.needAudio = owner.getMediaSession().hasAudio();
        this.needVideo = ownerHasVideo;

        if (!injectedHasVideo || !ownerHasVideo) {
            receivedIFrame = true;
        }

        // A PLI asks the source for a key frame right away, so the video thread can start relaying
        // sooner.
        if (injectedHasVideo) {
            injectedClient.getMediaSession().getVideoSession().sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
        }

        // A generator feeds the owner when it needs video the source lacks, and a copy queue is
        // used when both sides have video. Otherwise a sink is used, and no thread drains it
        // because the owner has no video.
        if (!injectedHasVideo && ownerHasVideo) {
            videoFeeder = new GeneratorVideoFeeder(owner, owner.getMediaSession().getVideoSession().getRtpVideoPlayer().getConfig());
        } else {
            if (injectedHasVideo && ownerHasVideo) {
                videoFeeder = new CopyQueueInjectorFeeder(owner);
            } else {
                videoFeeder = new SinkVideoFeeder();
            }
        }

        // The thread runs only when the owner has video; nextFrame drops frames when it is absent.
        if (ownerHasVideo) {
            videoThread = new WorkingInjectorVideoThread();
            videoThread.setName("VIDEO-INJECTOR-" + videoThread.getId());
            videoThread.start();
        } else {
            videoThread = null;
        }

        // When the source has no audio but the owner does, generated packets are wrapped as chunks
        // in the owner's current codec. They go through nextAudioChunk, so they get the same
        // shifting as real audio.
        if (!injectedClient.getMediaSession().hasAudio() && owner.getMediaSession().hasAudio()) {
            audioGenerator = new AudioGenerator(injectedClient, frames -> {
                for (RtpPacket frame : frames) {
                    AudioDataChunk audioChunk = new AudioDataChunk(owner.getMediaSession().getAudioSession().getCurrentCodec(),
                            frame.getPayload(), frame.getTimestamp(), frame.getSyncTime());
                    nextAudioChunk(audioChunk);
                }
            }, owner.getMediaSession().getAudioSession().getCurrentCodec());

            audioGenerator.start();
        }

        // Problems on the injected session (no RTP, DTLS alert, wrong fingerprint, writer error,
        // shutdown) make the owner switch injector state. Conflicts or a missing stream from that
        // switch are ignored; the other events do nothing.
        this.sessionEventListener = new SessionListener() {
            @Override
            public void onSessionCreationProblem(String s) {
            }

            @Override
            public void onNoRtpActivity(String s) {
                try {
                    owner.switchFrameInjector();
                } catch (StreamNotFoundException | StreamConflictException ignored) {
                }
            }

            @Override
            public void onProxyClosed() {
            }

            @Override
            public void onIceFailed(String s) {
            }

            @Override
            public void onDtlsAlert(short severity, short alertCode, String message, Throwable throwable) {
                try {
                    owner.switchFrameInjector();
                } catch (StreamNotFoundException | StreamConflictException ignored) {
                }
            }

            @Override
            public void onWrongFingerprint(String s, String s1) {
                try {
                    owner.switchFrameInjector();
                } catch (StreamNotFoundException | StreamConflictException ignored) {
                }
            }

            @Override
            public void onVideoFormat(MediaSession mediaSession, VideoFormat codec) {
            }

            @Override
            public void onSessionEstablished(MediaSession mediaSession) {
            }

            @Override
            public void onFFWriterError(Exception error, boolean b) {
                try {
                    owner.switchFrameInjector();
                } catch (StreamNotFoundException | StreamConflictException ignored) {
                }
            }

            @Override
            public void onSessionShutdown(MediaSession mediaSession) {
                try {
                    owner.switchFrameInjector();
                } catch (StreamNotFoundException | StreamConflictException ignored) {
                }
            }
        };

        // The listener is registered before subscribing, so a failure is seen from the first
        // relayed frame on.
        injectedClient.getMediaSession().addSessionEventListener(sessionEventListener);
        injectedClient.getStreamInjector().subscribe(this);
    }

    @Override
    public InjectorRole getRole() {
        return InjectorRole.INJECTED;
    }

    @Override
    public String getInjectableName() {
        return injectedClient.getMediaSession().getStream().getName();
    }

    @Override
    public MediaClient getInjectableClient() {
        return injectedClient;
    }

    @Override
    public AbstractDepacketizer injectFrame(AbstractDepacketizer frame) {
        //no injections, it is handled separately
        return null;
    }

    @Override
    public void shutdown() {
        // Detaching from the source first stops new frames and chunks from arriving before the
        // generators and the thread are stopped.
        injectedClient.getMediaSession().getSessionEventListeners().remove(sessionEventListener);
        injectedClient.getStreamInjector().unsubscribe(this);

        if (audioGenerator != null) {
            audioGenerator.shutdown();
        }

        if (videoThread != null) {
            // The thread leaves its loop at the next check; a CopyQueueInjectorFeeder returns from
            // takeFrame within 500 ms of its shutdown, so the loop gets to that check.
            videoThread.enabled.set(false);
        }

        videoFeeder.shutdown();
    }

    @Override
    public IStreamInjector produceNextState() {
        shutdown();
        // Passing lastInjectedSeq lets the fallthrough state continue from the last relayed video
        // frame, and the subscriber list moves over with it.
        return new FallthroughInjector(owner, lastInjectedSeq, subscribers);
    }

    @Override
    public AudioDataChunk injectSound(AudioDataChunk frame) {
        //no injections, it is handled separately
        return null;
    }

    @Override
    public void subscribe(CopyInjector subscriber) {
        subscribers.add(subscriber);
    }

    @Override
    public void unsubscribe(CopyInjector subscriber) {
        subscribers.remove(subscriber);
    }

    @Override
    public List<CopyInjector> getSubscribers() {
        return subscribers;
    }

    /**
     * Called by the source's injector for each video frame; the frame is only handed to the feeder
     * here and is processed on the video thread.
     */
    public void nextFrame(AbstractDepacketizer frame) {
        if (!needVideo || videoThread == null) {
            return;
        }
        videoFeeder.saveFrame(frame);
    }

    public void nextAudioChunk(AudioDataChunk audioChunk) {
        if (!needAudio) {
            return;
        }

        // Both shifts are computed once, from the first chunk. Example: origin sync 10000, 200 ms
        // elapsed, chunk sync 500 gives 10000 + 200 + 1 - 500 = 9701; added to 500 that is 10201,
        // one past the origin plus the elapsed time.
        if (audioTimestampShift == -1 && audioSyncShift == -1) {
            audioSyncShift = lastOriginSync + (System.currentTimeMillis() - timeInjectorStarted) + 1 - audioChunk.sync;
            audioTimestampShift = lastOriginAudioTimestamp + (System.currentTimeMillis() - timeInjectorStarted) + 1 - audioChunk.timecode;
        }

        AudioDataChunk shiftedChunk = audioChunk.shift(audioTimestampShift, audioSyncShift);

        notifySubscribersAudio(shiftedChunk);
        owner.playAudio(shiftedChunk);
    }

    @Override
    public void injectFeedback(RtcpFeedbackType type, List<Integer> payload) {
        // Feedback such as a PLI is forwarded to the source's injector. A fallthrough source sends
        // it on its video session, and a copying source forwards it again down the chain.
        injectedClient.getStreamInjector().injectFeedback(type, payload);
    }

    /**
     * Subscribers get frames after shifting, so a chained injector rebases against this injector's
     * output.
     */
    private void notifySubscribersVideo(AbstractDepacketizer frame) {
        subscribers.forEach(injector -> injector.nextFrame(frame));
    }

    private void notifySubscribersAudio(AudioDataChunk chunk) {
        subscribers.forEach(injector -> injector.nextAudioChunk(chunk));
    }

    /**
     * Drains the feeder and relays video until enabled is cleared or the thread is interrupted.
     */
    private class WorkingInjectorVideoThread extends Thread {
        private final AtomicBoolean enabled = new AtomicBoolean(true);
        private long lastTimeRequestedIFrame = -1;

        @Override
        public void run() {
            while (enabled.get()) {
                try {
                    AbstractDepacketizer frame = videoFeeder.takeFrame();
                    // A null frame comes from a feeder that was shut down; continuing rechecks
                    // enabled.
                    if (frame == null) {
                        continue;
                    }

                    if (!receivedIFrame) {
                        receivedIFrame = frame.getHeader().equals(FrameType.videoFrameKey);
                    }

                    // Non-key frames before the first key frame are dropped. PLIs go out at most
                    // every 500 ms, and the initial -1 lets the first one go out at once.
                    if (!receivedIFrame && (System.currentTimeMillis() - lastTimeRequestedIFrame) > 500) {
                        injectedClient.getMediaSession().getVideoSession().sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
                        lastTimeRequestedIFrame = System.currentTimeMillis();
                        continue;
                    }

                    if (receivedIFrame) {
                        // Example: origin timestamp 90000, 300 ms elapsed, first key frame
                        // timestamp 5000 gives a shift of 85301, so that frame plays at 90301 and
                        // later frames keep their spacing.
                        if (videoSyncShift == -1 && videoTimestampShift == -1 && videoSeqShift == -1) {
                            videoSyncShift = lastOriginSync + (System.currentTimeMillis() - timeInjectorStarted) + 1 - frame.getSeqNumber();
                            videoTimestampShift = lastOriginTimestamp + (System.currentTimeMillis() - timeInjectorStarted) + 1 - frame.getTimestamp();
                            videoSeqShift = lastOriginSeq;
                        }

                        frame.setSeqNumber(frame.getSeqNumber() + videoSyncShift);
                        frame.setTimestamp(frame.getTimestamp() + videoTimestampShift);
                        // computeOffset starts from lastOriginSeq and takes the running value. Its
                        // result is kept for the next frame and published as lastInjectedSeq.
                        videoSeqShift = frame.computeOffset(videoSeqShift);
                        lastInjectedSeq = videoSeqShift;

                        notifySubscribersVideo(frame);
                        owner.playVideo(frame);
                    }

                } catch (InterruptedException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("CopyInjector for " + owner + " was interrupted");
                    }
                    // The interrupt flag is set again before the loop exits, so it is not lost.
                    interrupt();
                    break;
                }
            }
        }
    }
}
