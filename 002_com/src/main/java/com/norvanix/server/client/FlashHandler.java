package com.norvanix.server.client;

import com.norvanix.server.rtmfp.client.IStreamPromise;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;

import java.util.concurrent.CompletableFuture;

/**
 * Device handler interface.
 * Client class should implement this handler to process RTMFP client events.
 *
 */
public interface FlashHandler extends Invoker {

    /**
     * Connection failed
     * @param client client associated with handler
     * @param description error description
     */
    void fail(IClient client, String description);

    /**
     * Disconnect event
     * @param client client associated with handler
     */
    @Override
    CompletableFuture<Boolean> disconnect(IClient client, String id);

    /**
     * Stream initialization requested
     * @param client client associated with handler
     * @param arguments call arguments
     */
    void initStream(IClient client, CallArguments arguments);

    /**
     * Device is ready to publish media stream
     * @param client client associated with handler
     * @param streamDescriptor stream associated with handler
     * @return true if device is allowed stream publishing, false to reject streaming for peer
     */
    CompletableFuture<Boolean> onPublish(IClient client, StreamDescriptor streamDescriptor);

    /**
     * Device has finished media stream
     *
     * @param client client associated with handler
     * @param streamDescriptor stream associated with handler
     */
    void onUnpublish(IClient client, StreamDescriptor streamDescriptor);

    /**
     * Device is ready to subscribe to a media stream
     *
     * @param cclient client associated with handler
     * @param stream stream associated with handler
     * @return true if device is allowed stream subscribing, false to reject streaming for peer
     */
    CompletableFuture<Boolean> onSubscribe(IClient cclient, IStreamPromise stream);

    /**
     * Device has finished subscribing to a media stream
     *
     * @param cclient client associated with handler
     * @param stream stream associated with handler
     */
    void onUnsubscribe(IClient cclient, IStreamPromise stream);

    /**
     * Raw data, audio and video packets of a stream; ts is the packet timestamp as received.
     */
    void onDataPacket(IClient client, StreamDescriptor stream, String type, byte[] buffer);

    void onAudioPacket(IClient client, StreamDescriptor stream, int ts, byte[] buffer);

    void onVideoPacket(IClient client, StreamDescriptor stream, int ts, byte[] buffer);
}
