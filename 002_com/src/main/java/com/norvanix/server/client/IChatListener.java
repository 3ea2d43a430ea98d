package com.norvanix.server.client;

import com.norvanix.sdk.softphone.InstantMessage;

/**
 * Callback interface for incoming messages
 */
public interface IChatListener {

    /**
     * Notify about message
     * @param msg instance of InstantMessage
     */
    void onMessage(InstantMessage msg);
}
