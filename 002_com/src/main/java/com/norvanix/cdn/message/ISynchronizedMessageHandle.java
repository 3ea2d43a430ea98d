package com.norvanix.cdn.message;

/**
 * <p>Interface for responses from remote node, extended handling.</p>
 */
public interface ISynchronizedMessageHandle<T extends CDNMessage> {
    /**
     * Accepts response {@link T} and processes it
     *
     * @param response response
     */
    void resolve(T response);

    /**
     * Gets id of this handle.
     *
     * @return id string
     */
    String getId();
}
