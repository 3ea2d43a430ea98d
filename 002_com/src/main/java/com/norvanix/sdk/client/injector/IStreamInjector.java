package com.norvanix.sdk.client.injector;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.util.List;

/**
 * Contract for a stream injector; produceNextState returns the injector to use from then on, which
 * may be a different object.
 */
public interface IStreamInjector {

    /**
     * Which side of an injection this injector serves.
     */
    enum InjectorRole {
        INJECTABLE,
        INJECTED,
    }

    /**
     * Get next state of injectableClient.
     *
     * @return next injector state
     * @throws StreamNotFoundException
     * @throws StreamConflictException
     */
    IStreamInjector produceNextState() throws StreamNotFoundException, StreamConflictException;

    /**
     * Inject frame to stream that has this injector
     *
     * @param depacketizer
     * @return depacketizer that was injected or null if depacketizer wasn't injected
     */
    AbstractDepacketizer injectFrame(AbstractDepacketizer depacketizer);

    /**
     * Inject sound to stream that has this injector
     *
     * @param audioDataChunk
     * @return AudioDataChunk that was injected or null if audioDataChunk wasn't injected
     */
    AudioDataChunk injectSound(AudioDataChunk audioDataChunk);

    /**
     * Inject RTCP packet to stream that has this injector
     *
     * @param type
     * @param requestedFeedbacks
     */
    void injectFeedback(RtcpFeedbackType type, List<Integer> requestedFeedbacks);

    /**
     * Get name of injectable stream (stream that you want to inject)
     *
     * @return name of stream
     */
    String getInjectableName();

    /**
     * Client whose stream supplies the injected media.
     */
    MediaClient getInjectableClient();

    InjectorRole getRole();

    /**
     * Releases the injector's resources; callers should stop feeding it afterwards.
     */
    void shutdown();

    /**
     * Subscribe to injector events
     * @param copyInjector
     */
    void subscribe(CopyInjector copyInjector);

    /**
     * Unsubscribe from injector events
     * @param copyInjector
     */
    void unsubscribe(CopyInjector copyInjector);

    /**
     * Injectors that copy this injector's stream
     */
    List<CopyInjector> getSubscribers();
}
