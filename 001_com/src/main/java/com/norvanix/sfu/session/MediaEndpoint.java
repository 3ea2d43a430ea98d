/*
 * Endpoint that sends objects and takes a listener for incoming messages.
 */
package com.norvanix.sfu.session;

import com.norvanix.sfu.transport.MessageListener;

public interface MediaEndpoint {
    void send(Object object);

    void setListener(MessageListener messageListener);
}
