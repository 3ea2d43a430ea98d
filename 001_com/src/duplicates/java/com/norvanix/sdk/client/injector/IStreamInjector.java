/*
 * Declares the contract of a stream injector: it reports whether it is the injectable or the
 * injected side, can produce another injector as its next state, passes video frames, audio chunks
 * and RTCP feedback through its inject methods, and keeps a list of CopyInjector subscribers
 * managed by subscribe() and unsubscribe().
 */
package com.norvanix.sdk.client.injector;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.depacketizer.MediaFrame;
import com.norvanix.protocol.rtp.rtcp.RtcpFeedback2;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.util.List;

public interface IStreamInjector {

    enum InjectorRole {
        INJECTABLE,
        INJECTED;
    }

    static final int SMOOTHING_DELTA_FOR_TIMESTAMP = 500;
    static final int SMOOTHING_DELTA_FOR_SYNC_IN_MS = 1;

    InjectorRole getRole();

    /**
     * Declared to fail when a stream cannot be found or is in conflict.
     */
    IStreamInjector produceNextState() throws StreamNotFoundException, StreamConflictException;

    MediaFrame injectFrame(MediaFrame mediaFrame);

    AudioDataChunk injectSound(AudioDataChunk audioDataChunk);

    void injectFeedback(RtcpFeedback2 rtcpFeedback2, List<Integer> ssrc);

    String getInjectableName();

    MediaClient getInjectableClient();

    void shutdown();

    List<CopyInjector> getSubscribers();

    void subscribe(CopyInjector copyInjector);

    void unsubscribe(CopyInjector copyInjector);
}
