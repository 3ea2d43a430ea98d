/*
 * Replaces one client's outgoing media with media copied from another client's stream, keeping the
 * owner's RTP sync, timestamp and sequence continuous. FallthroughInjector.produceNextState builds
 * it, and it takes over that injector's last origin values, subscriber list and lock. It then
 * subscribes to the injected client's stream injector, so its nextFrame and nextAudioChunk receive
 * the copied media. Until the first copied key frame arrives, the owner's own frames still pass
 * through injectFrame; afterwards a worker thread shifts each copied frame onto the owner's
 * timeline and plays it. produceNextState hands back a FallthroughInjector that reads the
 * lastInjected values to continue the numbering.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.net.rtp.RtpPacket;
import com.norvanix.net.rtp.rtcp.RtcpFeedback;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.listener.MediaSessionListener;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.generator.AudioGenerator;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class CopyInjector implements IStreamInjector {

    private static final String LOGGER_NAME = "CopyInjector";
    private final Logger log;
    private final MediaSessionListener sessionEventListener;
    private final boolean needVideo;
    private final boolean needAudio;
    private final MediaClient injectedClient;
    private final MediaClient owner;
    private volatile AudioGenerator audioGenerator;

    /**
     * Sync, timestamp and sequence of the owner's last own video frame. They are copied from the
     * fallthrough injector and refreshed by injectFrame until the copied key frame arrives, and
     * they are the base for the video thread's shifts.
     */
    public long lastOriginSync, lastOriginTimestamp;
    /**
     * Values of the last copied frame actually played for the owner, -1 until one is played;
     * FallthroughInjector reads them when switching back so own frames continue after them.
     */
    public volatile long lastInjectedSync = -1, lastInjectedTimestamp = -1;
    /**
     * Remaining offsets used by computeFrameProperties to lift the owner's own frames above the
     * fallthrough injector's last values; -1 means not yet computed.
     */
    private long lastOriginSyncShift = -1, lastOriginTimestampShift = -1;
    public int lastOriginSeq;
    public volatile int lastInjectedSeq = -1;
    /**
     * Offsets added to each copied frame so that it lands after the owner's last own frame; all
     * three video shifts at -1 mean the first key frame has not been aligned yet.
     */
    public volatile long videoSyncShift = -1, videoTimestampShift = -1;
    private volatile int videoSeqShift = -1;

    /**
     * Last sync and timestamp of the owner's own audio, used as the base for the copied-audio
     * offsets.
     */
    private volatile long lastOriginAudioTimestamp = -1;
    private volatile long lastOriginAudioSync = -1;

    /**
     * Offsets applied to every copied audio chunk, fixed once from the first chunk; both at -1
     * means not computed.
     */
    private volatile long audioSyncShift = -1, audioTimestampShift = -1;

    private InjectorVideoFeeder videoFeeder;
    private WorkingInjectorVideoThread videoThread;
    /**
     * The same list the fallthrough injector used and the next one will use, so clients copying
     * the owner keep receiving whatever the owner plays.
     */
    private final List<CopyInjector> subscribers;
    /**
     * Signifies whether a key frame was received
     */
    private boolean receivedIFrame = false;


    /**
     * The same lock object as the fallthrough injector's, serialising updates of origin and
     * injected values across state switches.
     */
    public final Object lock;
    private volatile int seqShift = -1;
    private FallthroughInjector fallthroughInjector;
    /**
     * Null until the first owner audio chunk reaches injectSound; nextAudioChunk ignores copied
     * audio until then.
     */
    private Boolean audioOnly;

    public CopyInjector(MediaClient injectedClient, FallthroughInjector injector) {
        this.fallthroughInjector = injector;
        this.lock = fallthroughInjector.lock;
        this.owner = injector.getOwner();
        this.log = owner.getWCSClient().getLogger(LOGGER_NAME);
        this.injectedClient = injectedClient;
        this.lastOriginSeq = injector.lastOriginSeq;
        this.lastOriginTimestamp = injector.lastOriginTimestamp;
        this.lastOriginSync = injector.lastOriginSync;
        this.lastOriginAudioTimestamp = injector.lastOriginAudioTimestamp;
        this.lastOriginAudioSync = injector.lastOriginAudioSync;
        this.subscribers = injector.getSubscribers();

        // The feeder depends on which side has video. Frames are built from the owner's frame
        // generator when only the owner has video, copied frames are queued when both do, and a
        // sink feeder is used when the owner has none.
        boolean injectedHasVideo = injectedClient.getMediaSession().hasVideo();
        boolean ownerHasVideo = owner.getMediaSession().hasVideo();
        this.needAudio = owner.getMediaSession().hasAudio();
        this.needVideo = ownerHasVideo;

        if (!injectedHasVideo && ownerHasVideo) {
            videoFeeder = new GeneratorVideoFeeder(injectedClient, owner, owner.getMediaSession().getVideoSession().getRtpVideoPlayer().getFrameGenerator());
        } else if (injectedHasVideo && ownerHasVideo) {
            videoFeeder = new CopyQueueInjectorFeeder(owner);
        } else {
            videoFeeder = new SinkVideoFeeder();
        }

        if (!ownerHasVideo) {
            videoThread = null;
        }

        startAudioGenerator();


        // Failures of the injected client's session (no RTP activity, DTLS alert, wrong
        // fingerprint, writer error, shutdown) make the owner switch injector state; stream
        // conflicts and missing streams during that switch are ignored.
        sessionEventListener = new MediaSessionListener() {
            @Override
            public void onSessionCreationProblem(String error) {

            }

            @Override
            public void onNoRtpActivity(String sessionId) {
                try {
                    owner.switchFrameInjector();
                } catch (StreamNotFoundException | StreamConflictException ignored) {

                }
            }

            @Override
            public void onProxyClosed() {

            }

            @Override
            public void onIceFailed(String message) {

            }

            @Override
            public void onDtlsAlert(short alertLevel, short alertDescription, String message, Throwable throwable) {
                try {
                    owner.switchFrameInjector();
                } catch (StreamNotFoundException | StreamConflictException ignored) {

                }
            }

            @Override
            public void onWrongFingerprint(String errorMsg, String mediaSessionId) {
                try {
                    owner.switchFrameInjector();
                } catch (StreamNotFoundException | StreamConflictException ignored) {

                }
            }

            @Override
            public void onVideoFormat(MediaSession mediaSession, VideoFormat videoFormat) {

            }

            @Override
            public void onSessionEstablished(MediaSession mediaSession) {

            }

            @Override
            public void onFFWriterError(Exception e, boolean fatal) {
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
        injectedClient.getMediaSession().addSessionEventListener(sessionEventListener);
        // Subscribing comes last, so copied media only reaches this object after the listener,
        // feeder and generator are set up.
        injectedClient.getStreamInjector().subscribe(this);
    }

    /**
     * Starts the worker that drains the feeder. nextFrame ignores copied frames while no thread
     * exists, so queuing begins only from here; a second call does nothing.
     */
    private void startVideoThread() {
        if (videoThread != null) {
            return;
        }
        videoThread = new WorkingInjectorVideoThread();
        videoThread.setName("VIDEO-INJECTOR-" + videoThread.getId());
        videoThread.start();
    }

    /**
     * Only when the injected client has no audio but the owner does, packets generated in the
     * owner's streamer codec stand in for copied audio and enter nextAudioChunk like copied
     * chunks.
     */
    private void startAudioGenerator() {
        if (!injectedClient.getMediaSession().hasAudio() && owner.getMediaSession().hasAudio()) {
            audioGenerator = new AudioGenerator(
                    injectedClient,
                    rtpPackets -> {
                        for (RtpPacket rtpPacket : rtpPackets) {
                            nextAudioChunk(new AudioDataChunk(
                                    owner.getMediaSession().getAudioSession().getStreamerCodec(),
                                    rtpPacket.getPayload(),
                                    rtpPacket.getTimestamp(),
                                    rtpPacket.getSync()
                            ));
                        }
                    },
                    owner.getMediaSession().getAudioSession().getStreamerCodec());
            audioGenerator.start();
        }
    }

    public MediaClient getOwner() {
        return owner;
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

    /**
     * Handles the owner's own frames: they pass through, refreshing origin values and subscribers,
     * until receivedIFrame is set, and are dropped after that. If the preceding fallthrough
     * injector was still shifting metadata, frames wait for its key frame (requesting PLI) and are
     * shifted before the video thread starts; otherwise the thread starts at once.
     */
    @Override
    public MediaFrame injectFrame(MediaFrame mediaFrame) {
        if (!receivedIFrame) {
            if (fallthroughInjector.modifyMetadata) {
                if (!fallthroughInjector.receivedIFrame) {
                    fallthroughInjector.receivedIFrame = mediaFrame.getFrameType().equals(FrameType.videoFrameKey);
                    if (!fallthroughInjector.receivedIFrame) {
                        fallthroughInjector.injectFeedback(RtcpFeedback.PLI, null);
                        return null;
                    }
                }
                computeFrameProperties(mediaFrame);
            } else {
                startVideoThread();
            }
            // Rechecked under the shared lock, since the video thread may have set receivedIFrame
            // after the first check.
            synchronized (lock) {
                if (!receivedIFrame) {
                    lastOriginSync = mediaFrame.getSync();
                    lastOriginTimestamp = mediaFrame.getTimestamp();
                    lastOriginSeq = mediaFrame.getSeq();
                    notifySubscribersVideo(mediaFrame);
                    return mediaFrame;
                }
            }
        }
        return null;
    }

    /**
     * On first use, offsets are taken from the fallthrough injector's last values relative to this
     * frame. Positive offsets are added and then shrunk, sync by 1 and timestamp by 500 per frame;
     * e.g. a timestamp offset of 1000 gives +1001, then +501, then nothing. The video thread
     * starts once neither offset is positive.
     */
    private void computeFrameProperties(MediaFrame mediaFrame) {
        if (seqShift == -1) {
            seqShift = fallthroughInjector.lastOriginSeq;
            lastOriginSyncShift = fallthroughInjector.lastOriginSync - mediaFrame.getSync();
            lastOriginTimestampShift = fallthroughInjector.lastOriginTimestamp - mediaFrame.getTimestamp();
        }

        if (lastOriginSyncShift > 0) {
            mediaFrame.setSync(mediaFrame.getSync() + lastOriginSyncShift + 1);
            lastOriginSyncShift -= 1;
        }
        if (lastOriginTimestampShift > 0) {
            mediaFrame.setTimestamp(mediaFrame.getTimestamp() + lastOriginTimestampShift + 1);
            lastOriginTimestampShift -= 500;
        }
        if (lastOriginSyncShift <= 0 && lastOriginTimestampShift <= 0) startVideoThread();
        if (seqShift != -1) seqShift = mediaFrame.adjustSeq(seqShift);
    }

    /**
     * Detaches from the injected client first so no new copied media arrives. It then stops the
     * generator, the worker thread (flag cleared before the interrupt so its loop ends) and the
     * feeder.
     */
    @Override
    public void shutdown() {
        injectedClient.getMediaSession().getSessionEventListeners().remove(sessionEventListener);
        injectedClient.getStreamInjector().unsubscribe(this);

        if (audioGenerator != null) {
            audioGenerator.shutdown();
            audioGenerator = null;
        }

        if (videoThread != null) {
            videoThread.enabled.set(false);
            videoThread.interrupt();
            videoThread = null;
        }
        if (videoFeeder != null) {
            videoFeeder.shutdown();
            videoFeeder = null;
        }
    }

    /**
     * Drops the link to the fallthrough injector and returns a new one built from this object,
     * which inherits the lock, the subscribers and the lastInjected values.
     */
    @Override
    public IStreamInjector produceNextState() {
        fallthroughInjector = null;
        return new FallthroughInjector(this);
    }

    /**
     * Handles the owner's own audio. For an audio-only owner it is always dropped, because copied
     * audio replaces it at once; otherwise it passes through, refreshing the audio base values,
     * until a copied key frame has been received.
     */
    @Override
    public AudioDataChunk injectSound(AudioDataChunk dataChunk) {
        if (audioOnly == null) audioOnly = owner.getMediaSession().hasAudio() && !owner.getMediaSession().hasVideo();
        if (audioOnly) return null;

        if (!receivedIFrame) {
            lastOriginAudioSync = dataChunk.sync;
            lastOriginAudioTimestamp = dataChunk.timestamp;

            notifySubscribersAudio(dataChunk);
            return dataChunk;
        }
        return null;
    }

    @Override
    public void subscribe(CopyInjector copyInjector) {
        subscribers.add(copyInjector);
    }

    @Override
    public void unsubscribe(CopyInjector copyInjector) {
        subscribers.remove(copyInjector);
    }

    @Override
    public List<CopyInjector> getSubscribers() {
        return subscribers;
    }

    /**
     * Receives frames from the injected client; they are ignored unless the owner has video and
     * the worker thread has been started.
     */
    public void nextFrame(MediaFrame mediaFrame) {
        if (!needVideo) return;
        if (videoThread == null) return;
        videoFeeder.saveFrame(mediaFrame);
    }

    /**
     * Receives copied or generated audio. It waits until injectSound has decided audioOnly, and
     * for an owner with video it also waits for the copied key frame; every chunk is then shifted
     * by offsets fixed on the first chunk.
     */
    public void nextAudioChunk(AudioDataChunk dataChunk) {
        if (audioOnly == null) return;
        if (!audioOnly) {
            if (!receivedIFrame) return;
            if (!needAudio) return;
            if (!videoThread.enabled.get()) return;
        }

        if ((audioTimestampShift == -1 && audioSyncShift == -1)) {
            // With a generator, the sync offset is based on the last video sync instead of the
            // last own audio sync; the timestamp offset always uses the own audio timestamp. For
            // example, a last own audio timestamp of 16000 and a first chunk at 4000 give an
            // offset of 12000.
            if (audioGenerator == null) {
                audioSyncShift = lastOriginAudioSync - dataChunk.sync;
            } else {
                audioSyncShift = lastOriginSync - dataChunk.sync;
            }
            audioTimestampShift = lastOriginAudioTimestamp - dataChunk.timestamp;
        }
        AudioDataChunk clone = dataChunk.shift(audioTimestampShift, audioSyncShift);
        // Subscribers get the unshifted chunk, while the owner plays the shifted copy.
        notifySubscribersAudio(dataChunk);
        owner.playAudio(clone);
    }


    private void notifySubscribersVideo(MediaFrame mediaFrame) {
        subscribers.forEach(sub -> sub.nextFrame(mediaFrame));
    }

    private void notifySubscribersAudio(AudioDataChunk dataChunk) {
        subscribers.forEach(sub -> sub.nextAudioChunk(dataChunk));
    }

    /**
     * Every feedback type becomes a key-frame request: the feeder is asked for one, and a PLI goes
     * to the injected client's video session.
     */
    @Override
    public void injectFeedback(RtcpFeedback feedbackType, List<Integer> losses) {
        videoFeeder.requestIFrame();
        injectedClient.getMediaSession().getVideoSession().sendRTCPVideoFeedback(RtcpFeedback.PLI, null);
    }

    /**
     * Worker that drains the feeder until disabled. It discards frames and requests key frames
     * until the first key frame, fixes the video offsets on that frame from the owner's last own
     * values, and then shifts, records, forwards and plays every frame.
     */
    public class WorkingInjectorVideoThread extends Thread {
        private final AtomicBoolean enabled;

        public WorkingInjectorVideoThread() {
            super();
            this.enabled = new AtomicBoolean(true);
        }


        public void setEnabled(boolean isEnabled) {
            this.enabled.set(isEnabled);
        }

        public boolean isEnabled() {
            return enabled.get();
        }

        @Override
        public void run() {
            while (enabled.get()) {
                try {
                    MediaFrame frame = videoFeeder.takeFrame();
                    if (frame == null) continue;
                    if (!receivedIFrame) {
                        receivedIFrame = frame.getFrameType().equals(FrameType.videoFrameKey);
                        if (!receivedIFrame) {
                            injectFeedback(RtcpFeedback.PLI, null);
                            continue;
                        }
                    }
                    // For example, a last own timestamp of 90000 and a key frame at 30000 give an
                    // offset of 60000, so that frame plays at 90001 and a later frame at 33000
                    // plays at 93001.
                    if (videoSyncShift == -1 && videoTimestampShift == -1 && videoSeqShift == -1) {
                        videoSyncShift = lastOriginSync - frame.getSync();
                        videoTimestampShift = lastOriginTimestamp - frame.getTimestamp();
                        videoSeqShift = lastOriginSeq;
                    }
                    frame.setSync(frame.getSync() + videoSyncShift + 1);
                    frame.setTimestamp(frame.getTimestamp() + videoTimestampShift + 1);
                    // A frame reaching this point after shutdown cleared the flag is not played or
                    // recorded.
                    synchronized (lock) {
                        if (enabled.get()) {
                            videoSeqShift = frame.adjustSeq(videoSeqShift);
                            lastInjectedSync = frame.getSync();
                            lastInjectedTimestamp = frame.getTimestamp();
                            lastInjectedSeq = frame.getSeq();
                            notifySubscribersVideo(frame);
                            owner.playVideo(frame);
                        }
                    }
                } catch (InterruptedException e) {
                    // Shutdown interrupts the thread to end a wait in takeFrame; the interrupt
                    // status is restored and the thread ends.
                    if (log.isDebugEnabled()) {
                        log.debug("CopyInjector for {} was interrupted", owner);
                    }
                    interrupt();
                    return;
                }
            }
        }
    }


}
