/*
 * Callbacks that MockWsConnection calls on session state changes and incoming messages. Only
 * onSessionReady and onFailed must be implemented; the others do nothing by default.
 */
package com.norvanix.websocket.mock;

import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.List;

public interface MockWsListener {

    void    onSessionReady(MockWsConnection session);

    void    onFailed();

    default void onDisconnected() {
    }

    default void onRemoteSdp(List<Object> remoteSdp) {
    }

    default void onVersion() {
    }

    default void onStreamStatus(Stream streamInfo) {
    }
}
