/*
 * Declares the per-client contract on top of MediaClient. It covers the flight recorder, named
 * loggers and level control, the softphone, the transport objects (IClient, FlashClient, WS
 * transport), media sessions keyed by id, the media provider list, session-debug settings and the
 * access-list identifier. Callers read and replace most of this state through paired getters and
 * setters.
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


    /**
     * flight recorder for the client
     */
    IFlightRecorder getFlightRecorder();


    /**
     * Returns a logger for the given name; CopyInjector and CopyQueueInjectorFeeder obtain their
     * loggers from the owner's client through this call.
     */
    Logger getLogger(String name);

    void setLoggerLevel(Level level);


    /**
     * Do not allow changing logger level
     */
    void forceLoggerLevel(Level level);

    /**
     * Changing logger level allowed again
     */
    void relaxLoggerLevel();

    boolean isLoggerLevelForced();

    Level getLoggerLevel();


    ISoftphone getSoftphone();

    IClient getClient();

    boolean isReleased();

    FlashClient getFlashClient();

    void setFlashClient(FlashClient client);

    /**
     * The default mapping returns the stream name unchanged, so implementations that name Flash
     * streams differently must override it.
     */
    default String getFlashStreamName(String streamName) {
        return streamName;
    }

    void setClientAndSendNotification(IClient client);

    ClientConfig getClientConfig();

    /**
     * Client media sessions are addressed by a string id that is shared by the add, get and remove
     * calls.
     */
    MediaSession getClientMediaSession(String id);

    void addClientMediaSession(String id, MediaSession mediaSession);

    MediaSession removeClientMediaSession(String id);

    void setSipDumpProcess(Process sipDumpProcess);

    void release();

    List<String> getMediaProviders();

    void setMediaProviders(List<String> mediaProviders);

    /**
     * Callback mediator
     */
    CallbackHandler getCallbackHandler();

    void setWSTransport(IClient wSTransport);

    IClient getWSTransport();

    boolean isApiVersion2();

    boolean isSessionDebugEnabled();

    void setSessionDebug(boolean sessionDebug);

    void setSessionDebugListener(SessionDebugListener sessionDebugListener);

    SessionDebugListener getSessionDebugListener();

    Connection getConnection();

    void setAccessListIdentifier(String accessListIdentifier);

    String getAccessListIdentifier();

    MediaSession getWsMediaSession();

    void setWsMediaSession(MediaSession wsMediaSession);

}
