package com.norvanix.server.rtmfp.client;

/**
 * Callback that settles a stream request as created, not found or failed.
 */
public interface IStreamPromise {
    int getId();
    String getName();
    void created(String stream);
    void notFound();
    void failed();

}
