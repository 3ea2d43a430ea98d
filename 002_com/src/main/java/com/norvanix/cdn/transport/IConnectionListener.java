package com.norvanix.cdn.transport;

import com.norvanix.cdn.message.CDNMessage;

public interface IConnectionListener {

    /**
     * Call when connection state changes
     * @param connection
     */
    void onStateChange(IConnection connection);

    /**
     * Call when new message received
     * @param cdnMessage
     */
    void onMessage(CDNMessage cdnMessage);
}
