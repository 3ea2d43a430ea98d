/*
 * Declares a client contract on top of MediaClient. It covers a per-client logger whose level can
 * be set, forced and relaxed, and the softphone, flash and WebSocket transports. It also keeps
 * client media sessions by session id, along with media provider lists, session-debug switches, an
 * access-list identifier and release.
 */
package com.norvanix.sdk.client;

import com.norvanix.media.session.MediaSession;
import com.norvanix.sdk.flightrecorder.IFlightRecorder;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.SessionDebugListener;
import com.norvanix.server.rtmfp.client.FlashClient;

import java.util.List;

import org.apache.log4j.Level;
import org.slf4j.Logger;

public interface WCSClient extends MediaClient {

    IFlightRecorder getFlightRecorder();

    Logger getLogger(String name);

    void setLoggerLevel(Level level);

    void forceLoggerLevel(Level level);

    void relaxLoggerLevel();

    boolean isLoggerLevelForced();

    Level getLoggerLevel();

    ISoftphone getSoftphone();

    IClient getClient();

    boolean isReleased();

    FlashClient getFlashClient();

    void setFlashClient(FlashClient flashClient);

    /**
     * By default the flash-side name is the stream name unchanged; implementations may override
     * this to map it.
     */
    default String getFlashStreamName(String streamName) {
        return streamName;
    }

    void setClientAndSendNotification(IClient client);

    ClientConfig getClientConfig();

    MediaSession getClientMediaSession(String sessionId);

    void addClientMediaSession(String sessionId, MediaSession session);

    MediaSession removeClientMediaSession(String sessionId);

    void setSipDumpProcess(Process sipDumpProcess);

    void release();

    List<String> getMediaProviders();

    void setMediaProviders(List<String> providers);

    CallbackHandler getCallbackHandler();

    void setWSTransport(IClient WSTransport);

    IClient getWSTransport();

    boolean isApiVersion2();

    boolean isSessionDebugEnabled();

    void setSessionDebug(boolean sessionDebugEnabled);

    void setSessionDebugListener(SessionDebugListener sessionDebugListener);

    SessionDebugListener getSessionDebugListener();

    Connection getConnection();

    String getAccessListIdentifier();

    /**
     * Sets the identifier that access lists check (RTSP sessions take it from the request), in place
     * of the one the client's config carries.
     */
    default void setAccessListIdentifier(String identifier) {
        // Only implementations that override this accept an identifier; every other implementation
        // fails here, and the message names the concrete class.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " takes its access list identifier from its config");
    }

    MediaSession getWsMediaSession();

    void setWsMediaSession(MediaSession wsMediaSession);
}
