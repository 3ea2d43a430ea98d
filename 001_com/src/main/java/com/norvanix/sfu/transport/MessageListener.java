/*
 * Receives messages from a session, such as text arriving on a data channel.
 */
package com.norvanix.sfu.transport;

public interface MessageListener {
    void onMessage(Object msg);
}
