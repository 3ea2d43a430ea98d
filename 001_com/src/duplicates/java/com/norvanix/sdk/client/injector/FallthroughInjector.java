/*
 * Default injector state of a client. Its own frames and audio pass through injectFrame and
 * injectSound and are forwarded to the subscribed CopyInjectors of clients copying this stream.
 * When created fresh, it passes frames from the start. When created from a CopyInjector on
 * switching back, it drops frames until a key frame and then shifts sync, timestamp and sequence
 * to continue after the last copied frame. produceNextState turns a pending injection request into
 * a CopyInjector that inherits its last values, subscribers and lock.
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.net.rtp.rtcp.RtcpFeedback;
import com.norvanix.media.session.MediaContext;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FallthroughInjector implements IStreamInjector {
    private final MediaClient owner;
    private final List<CopyInjector> subscribers;
    /**
     * True only when built from a CopyInjector; it selects frame dropping and shifting after the
     * switch back.
     */
    public volatile boolean modifyMetadata;
    /**
     * Last values of the client's own media, seeded into the CopyInjector that replaces this
     * state; -1 means nothing has been recorded.
     */
    public volatile long lastOriginSync = -1;
    public volatile long lastOriginTimestamp = -1;
    public volatile int lastOriginSeq = -1;
    public volatile long lastOriginAudioSync = -1;
    public volatile long lastOriginAudioTimestamp = -1;
    public volatile int videoSeqShift = -1;
    /**
     * Set by the first key frame; until then audio is withheld unless the stream is audio-only.
     */
    public boolean receivedIFrame = false;


    private volatile CopyInjector copyInjector;
    /**
     * Shared with the CopyInjector on either side of a switch, so one lock guards origin and
     * injected values across state changes.
     */
    public volatile Object lock = new Object();
    /**
     * Offsets that lift own frames above the copied stream's last values; they are computed once
     * and shrunk with each frame.
     */
    public long lastInjectedSyncShift = -1;
    public long lastInjectedTimestampShift = -1;
    private boolean ready;
    /**
     * Null until the first audio chunk.
     */
    private Boolean audioOnly;


    public FallthroughInjector(MediaClient owner) {
        this.owner = owner;
        this.subscribers = new CopyOnWriteArrayList<>();
        this.modifyMetadata = false;
        this.ready = true;
    }


    FallthroughInjector(CopyInjector copyInjector) {
        this.modifyMetadata = true;
        this.copyInjector = copyInjector;
        this.lock = copyInjector.lock;
        this.owner = copyInjector.getOwner();
        this.subscribers = copyInjector.getSubscribers();
        this.ready = true;
    }

    public MediaClient getOwner() {
        return owner;
    }

    @Override
    public InjectorRole getRole() {
        return InjectorRole.INJECTABLE;
    }

    @Override
    public String getInjectableName() {
        return null;
    }

    /**
     * Subscribers see every own frame, including ones this client then drops. Before the first key
     * frame a PLI is sent: a fresh injector still returns the frame and records its values, while
     * one built from a CopyInjector drops it. The key frame shuts down the previous CopyInjector,
     * so copied media stops as own media resumes.
     */
    @Override
    public MediaFrame injectFrame(MediaFrame mediaFrame) {
        notifySubscribersVideo(mediaFrame);

        if (!ready) return null;

        if (!receivedIFrame) {
            receivedIFrame = mediaFrame.getFrameType().equals(FrameType.videoFrameKey);
            if (!receivedIFrame) {
                injectFeedback(RtcpFeedback.PLI, null);
                if (!modifyMetadata) {
                    lastOriginSync = mediaFrame.getSync();
                    lastOriginTimestamp = mediaFrame.getTimestamp();
                    lastOriginSeq = mediaFrame.getSeq();
                    return mediaFrame;
                }
                return null;
            } else {
                shutdownCopyInjector();
            }
        }
        synchronized (lock) {
            if (modifyMetadata){
                computeFrameProperties(mediaFrame);
            }
            lastOriginSync = mediaFrame.getSync();
            lastOriginTimestamp = mediaFrame.getTimestamp();
            lastOriginSeq = mediaFrame.getSeq();
        }

        return mediaFrame;
    }

    private void shutdownCopyInjector() {
        if (copyInjector != null) copyInjector.shutdown();
    }

    /**
     * Base values come from the CopyInjector's last played copied frame, or its last origin
     * sequence if it played none. Positive offsets are added and shrunk, sync by 1 and timestamp
     * by 500 per frame; e.g. a last copied timestamp of 120000 and an own frame at 119200 give
     * +801, then +301, then nothing.
     */
    private void computeFrameProperties(MediaFrame mediaFrame) {
        if (videoSeqShift == -1) {
            videoSeqShift = copyInjector.lastInjectedSeq;
            lastInjectedSyncShift = copyInjector.lastInjectedSync - mediaFrame.getSync();
            lastInjectedTimestampShift = copyInjector.lastInjectedTimestamp - mediaFrame.getTimestamp();
        }
        if (videoSeqShift == -1) {
            videoSeqShift = copyInjector.lastOriginSeq;
        }
        if (lastInjectedSyncShift > 0) {
            mediaFrame.setSync(mediaFrame.getSync() + lastInjectedSyncShift + 1);
            lastInjectedSyncShift -= 1;
        }
        if (lastInjectedTimestampShift > 0) {
            mediaFrame.setTimestamp(mediaFrame.getTimestamp() + lastInjectedTimestampShift + 1);
            lastInjectedTimestampShift -= 500;
        }
        if (videoSeqShift != -1) videoSeqShift = mediaFrame.adjustSeq(videoSeqShift);
    }

    /**
     * Looks up the stream requested for this client's stream name. It rejects streams whose
     * priority client lacks injection support and chains leading back to this client, stops any
     * previous CopyInjector, and returns a CopyInjector for the requested session's client. A
     * missing request or unsupported stream throws IllegalArgumentsException, and a cycle throws
     * StreamConflictException.
     */
    @Override
    public IStreamInjector produceNextState() throws StreamConflictException {
        String requestedStream = InjectorRequestBuffer.getInstance().getRequest(owner.getMediaSession().getStream().getName());
        if (requestedStream != null) {
            MediaSession session = MediaSessionRegistry.getInstance().getSession(requestedStream);
            if (session.getPriorityMediaClient().isStreamInjectSupported()) {
                if (resolveCyclicReference(session)) {
                    shutdownCopyInjector();
                    // Base values this state never recorded are filled from the previous
                    // CopyInjector's last played frame, falling back to its origin values, so the
                    // next copy continues the same numbering.
                    if (audioOnly != null && !audioOnly && copyInjector != null) {
                        if (this.lastOriginSeq == -1) lastOriginSeq = copyInjector.lastInjectedSeq;
                        if (this.lastOriginSync == -1) lastOriginSync = copyInjector.lastInjectedSync;
                        if (this.lastOriginTimestamp == -1) lastOriginTimestamp = copyInjector.lastInjectedTimestamp;
                        if (this.lastOriginSeq == -1) lastOriginSeq = copyInjector.lastOriginSeq;
                        if (this.lastOriginSync == -1) lastOriginSync = copyInjector.lastOriginSync;
                        if (this.lastOriginTimestamp == -1) lastOriginTimestamp = copyInjector.lastOriginTimestamp;
                    }
                    copyInjector = null;

                    return new CopyInjector(session.getMediaClient(), this);
                } else {
                    throw new StreamConflictException("Cyclic injection found");
                }
            } else {
                throw new IllegalArgumentsException("Composite stream injections not supported yet");
            }
        } else {
            throw new IllegalArgumentsException("Tried to change injector state without corresponding request");
        }
    }

    /**
     * Walks from the requested stream's priority client through each injected client's source, and
     * reaching this owner means the injection would feed itself. For example, if B copies A, then
     * A requesting B finds A at the next step and fails.
     */
    private boolean resolveCyclicReference(MediaSession session) {
        MediaClient client = session.getPriorityMediaClient();
        if (client == this.owner) {
            return false;
        }
        while (client.isInjected()) {
            client = client.getStreamInjector().getInjectableClient();
            if (client == this.owner) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void shutdown() {
        return;
    }

    @Override
    public List<CopyInjector> getSubscribers() {
        return subscribers;
    }

    @Override
    public MediaClient getInjectableClient() {
        return null;
    }

    /**
     * Audio-only status is decided on the first chunk. An audio-only client shuts down any
     * previous CopyInjector at once and passes all own audio, while a client with video passes
     * audio only after its first key frame.
     */
    @Override
    public AudioDataChunk injectSound(AudioDataChunk dataChunk) {
        notifySubscribersAudio(dataChunk);
        if (audioOnly == null) {
            audioOnly = owner.getMediaSession().hasAudio() && !owner.getMediaSession().hasVideo();
            if (audioOnly) {
                shutdownCopyInjector();
            }
        }
        if (receivedIFrame || audioOnly) {
            lastOriginAudioSync = dataChunk.sync;
            lastOriginAudioTimestamp = dataChunk.timestamp;
            return dataChunk;
        }
        return null;
    }

    /**
     * Skipped when the client's session has no video context.
     */
    @Override
    public void injectFeedback(RtcpFeedback feedbackType, List<Integer> lostPackets) {
        MediaContext videoSession = owner.getMediaSession().getVideoSession();
        if (videoSession != null) {
            videoSession.sendRTCPVideoFeedback(feedbackType, lostPackets);
        }
    }

    @Override
    public void subscribe(CopyInjector copyInjector) {
        subscribers.add(copyInjector);
    }

    @Override
    public void unsubscribe(CopyInjector copyInjector) {
        subscribers.remove(copyInjector);
    }

    private void notifySubscribersVideo(MediaFrame mediaFrame) {
        subscribers.forEach(sub -> sub.nextFrame(mediaFrame));
    }

    private void notifySubscribersAudio(AudioDataChunk dataChunk) {
        subscribers.forEach(sub -> sub.nextAudioChunk(dataChunk));
    }
}
