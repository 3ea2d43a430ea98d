/*
 * Default injector state. It passes the owner's own frames and chunks through while recording
 * their latest values, so a later CopyInjector can continue after them. Video frames are dropped
 * until a key frame arrives, and key frames are requested every 500 ms in the meantime.
 * produceNextState reads the pending injection request for the owner's stream and finds the
 * published source. It rejects composite sources and cycles, then builds a CopyInjector from the
 * recorded values and the shared subscriber list. When CopyInjector hands the owner back, each
 * frame's offset is continued from the last relayed value.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.session.VideoSession;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FallthroughInjector implements IStreamInjector {

    private final MediaClient owner;
    /**
     * False for the public constructor and true when returning from a CopyInjector, where frame
     * offsets must continue from the relayed stream.
     */
    private final boolean modifyMetadata;

    private boolean receivedIFrame = false;
    private long lastTimeRequestedIFrame = -1;

    /**
     * These stay -1 until a frame or chunk passes, and CopyInjector then computes its shifts from
     * -1.
     */
    private volatile long lastOriginSync = -1;
    private volatile long lastOriginTimestamp = -1;
    private volatile int lastOriginSeq = -1;
    private volatile long lastOriginAudioSync = -1;
    private volatile long lastOriginAudioTimestamp = -1;
    private volatile int lastInjectedSeq = -1;
    private volatile int seqShift = -1;

    private final List<CopyInjector> subscribers;

    public FallthroughInjector(MediaClient owner) {
        this.owner = owner;
        subscribers = new CopyOnWriteArrayList<>();
        modifyMetadata = false;
    }

    /**
     * The subscriber list is reused as is, not copied. The PLI asks the owner's own source for a
     * key frame, because frames are dropped until one arrives.
     */
    FallthroughInjector(MediaClient owner, int lastInjectedSeq, List<CopyInjector> subscribers) {
        this.owner = owner;
        modifyMetadata = true;

        if (owner.getMediaSession().hasVideo()) {
            owner.getMediaSession().getVideoSession().sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
        }

        this.subscribers = subscribers;
        this.lastInjectedSeq = lastInjectedSeq;
    }

    @Override
    public InjectorRole getRole() {
        return InjectorRole.INJECTABLE;
    }

    @Override
    public String getInjectableName() {
        return null;
    }

    @Override
    public AbstractDepacketizer injectFrame(AbstractDepacketizer frame) {
        if (!receivedIFrame) {
            receivedIFrame = frame.getHeader().equals(FrameType.videoFrameKey);
        }

        if (!receivedIFrame) {
            if ((System.currentTimeMillis() - lastTimeRequestedIFrame) > 500) {
                owner.getMediaSession().getVideoSession().sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
                lastTimeRequestedIFrame = System.currentTimeMillis();
            }
            return null;
        }

        if (modifyMetadata) {
            // The offset is seeded once from the last relayed value and then carried from frame to
            // frame.
            if (seqShift == -1) {
                seqShift = lastInjectedSeq;
            }
            seqShift = frame.computeOffset(seqShift);
        }

        // These are exactly the values CopyInjector later rebases against: getSeqNumber for sync,
        // getTimestamp, and getHeaderSize for the sequence.
        this.lastOriginSync = frame.getSeqNumber();
        this.lastOriginTimestamp = frame.getTimestamp();
        this.lastOriginSeq = frame.getHeaderSize();
        notifySubscribersVideo(frame);
        return frame;
    }

    @Override
    public IStreamInjector produceNextState() throws StreamConflictException {
        // Changing state requires a pending request naming the source stream for this owner;
        // without one an IllegalArgumentsException is thrown.
        String injectableStreamName = InjectorRequestBuffer.getInstance().getRequest(owner.getMediaSession().getStream().getName());
        if (injectableStreamName == null) {
            throw new IllegalArgumentsException("Tried to change injector state without corresponding request");
        }

        MediaSession injectable = SessionManager.getInstance().findPublishedByStreamName(injectableStreamName);
        MediaClient injectableClient = injectable.getPriorityMediaClient();
        if (!injectableClient.isStreamInjectSupported()) {
            throw new IllegalArgumentsException("Composite stream injections not supported yet");
        }

        if (resolveCyclicReference(injectable)) {
            return new CopyInjector(owner, injectableClient, lastOriginSync, lastOriginTimestamp, lastOriginSeq,
                    lastOriginAudioTimestamp, lastOriginAudioSync, subscribers);
        } else {
            throw new StreamConflictException("Cyclic injection found");
        }
    }

    /**
     * Returns false if the owner appears anywhere along the source chain. Example: owner A with
     * source B, where B relays C and C relays A; the walk goes B, C, A, reaches A and refuses.
     */
    private boolean resolveCyclicReference(MediaSession session) {
        MediaClient injectableInjector = session.getPriorityMediaClient();
        if (injectableInjector == owner) {
            return false;
        }

        // The source itself is compared with the owner above; then the chain of sources is walked,
        // ending at the first client that is not injected.
        while (injectableInjector.isInjected()) {
            injectableInjector = injectableInjector.getStreamInjector().getInjectableClient();
            if (injectableInjector == owner) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void shutdown() {
        //no need to do anything
    }

    @Override
    public MediaClient getInjectableClient() {
        return null;
    }

    @Override
    public AudioDataChunk injectSound(AudioDataChunk chunk) {
        // Audio values are recorded the same way as video, so CopyInjector can align relayed audio
        // after them.
        this.lastOriginAudioSync = chunk.sync;
        this.lastOriginAudioTimestamp = chunk.timecode;
        notifySubscribersAudio(chunk);
        return chunk;
    }

    @Override
    public void injectFeedback(RtcpFeedbackType type, List<Integer> payload) {
        // Feedback reaches the owner's own source through its video session; an owner without
        // video drops it.
        VideoSession videoSession = owner.getMediaSession().getVideoSession();
        if (videoSession != null) {
            videoSession.sendRTCPVideoFeedback(type, payload);
        }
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

    private void notifySubscribersVideo(AbstractDepacketizer frame) {
        subscribers.forEach(injector -> injector.nextFrame(frame));
    }

    private void notifySubscribersAudio(AudioDataChunk chunk) {
        subscribers.forEach(injector -> injector.nextAudioChunk(chunk));
    }
}
