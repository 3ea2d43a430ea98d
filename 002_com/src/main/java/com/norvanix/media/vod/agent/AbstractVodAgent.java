/*
 * Base for agents that publish one media file as a server stream through a WCS4Handler, with the
 * agent acting as that stream's client. Every state change goes through changeState. Under
 * stateLock it runs applyState's side effects: publish on READY, start the streaming thread on
 * RUNNING, and unpublish when leaving READY or RUNNING for STOPPED or FAILED. It then notifies the
 * listeners. Subclasses supply open, play, stop and run, and run executes on the thread started
 * for RUNNING. The bind address, loop flag and timeout are read once when the class loads and are
 * shared by every agent.
 */
package com.norvanix.media.vod.agent;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.google.common.collect.Lists;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public abstract class AbstractVodAgent implements IWSClient, Runnable {

    protected static final Logger LOG = LoggerFactory.getLogger("VODAgent");
    /**
     * Wildcard host with a fixed port, passed as the source address with every RTP and RTCP packet
     * a subclass plays.
     */
    protected static final InetSocketAddress bindAddress;
    protected static final boolean liveLoop;

    /**
     * Milliseconds without subscribers after which a running agent stops; subclasses compare it
     * against differences of System.currentTimeMillis.
     */
    protected static final int streamTimeout;

    protected final AgentConfig config;
    protected final Stream stream;
    protected final WCS4Handler handler;

    /**
     * Guarded by stateLock; starts as NEW.
     */
    private AgentState state;

    private String stateMessage;

    private final Object stateLock = new Object();
    private final Set<StateListener> listeners;
    private final Object listenerLock = new Object();

    private final String clientId;

    public AbstractVodAgent(AgentConfig config) {
        this.config = config;

        this.state = AgentState.NEW;

        // publish, unpublish and the subclass send all their calls through this one handler.
        handler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);

        clientId = UUID.randomUUID().toString();

        stream = new Stream();
        // Random per-agent session id; it also names the streaming thread.
        stream.setMediaSessionId(UUID.randomUUID().toString());
        stream.setName(config.streamName);
        stream.setPublished(true);
        stream.setMediaProvider("VOD");
        stream.setMediaType("pull");

        this.listeners = new HashSet<>();
    }

    public AgentConfig getConfig() {
        return config;
    }

    protected void changeState(AgentState newState, String msg) {
        synchronized (stateLock) {
            // applyState compares against the old state before this assignment. The new value is
            // stored before stateLock is released, so a thread started for RUNNING that calls
            // getState blocks until it sees RUNNING.
            state = applyState(newState);
            stateMessage = msg;
        }

        synchronized (listenerLock) {
            // Iterating a copy lets a listener add or remove listeners from inside its callback on
            // this thread (listenerLock is reentrant) without a ConcurrentModificationException.
            Set<StateListener> listenersCopy = new HashSet<>(listeners);
            for (StateListener listener : listenersCopy) {
                try {
                    listener.onStateChanged(this, newState);
                } catch (Exception e) {
                    // A failing listener is only logged, so the remaining listeners are still
                    // notified.
                    LOG.error("Exception ", e);
                }
            }
        }
    }

    public AgentState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    private AgentState applyState(AgentState newState) {
        switch (newState) {
            case STOPPED:
            case FAILED:
                // Only a published stream (READY or RUNNING) is unpublished; a move from NEW just
                // records the new state.
                if (state.equals(AgentState.READY) || state.equals(AgentState.RUNNING)) {
                    unpublish();
                    return newState;
                }
                // Once FAILED, a later STOPPED request keeps the agent FAILED; for example, FAILED
                // followed by changeState(STOPPED) leaves the stored state at FAILED.
                if (state.equals(AgentState.FAILED)) {
                    return AgentState.FAILED;
                }
                return newState;
            case READY:
                publish();
                return newState;
            case RUNNING:
                // Each transition into RUNNING starts a new thread that executes this agent's run
                // method.
                Thread thread = new Thread(this);
                thread.setName("VOD-" + stream.getMediaSessionId());
                thread.start();
                return newState;
        }
        return newState;
    }

    public void addListener(StateListener listener) {
        synchronized (listenerLock) {
            // The call below runs while listenerLock is held, so it cannot interleave with a
            // changeState notification. An exception from it reaches the caller after the listener
            // is already registered.
            listeners.add(listener);
            //call listener immediately with current status
            listener.onStateChanged(this, getState());
        }
    }

    public void removeListener(StateListener listener) {
        synchronized (listenerLock) {
            listeners.remove(listener);
        }
    }

    protected void publish() {
        Connection connection = new Connection();
        connection.setMediaProviders(Lists.newArrayList("VOD"));
        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
        // The connection is registered before the stream is published; unpublish reverses this
        // order, unpublishing first and then disconnecting.
        handler.connection(this, connection);
        handler.publishStream(this, stream);
    }

    protected void unpublish() {
        handler.unPublishStream(this, stream);
        handler.disconnect(this, "vod stream end");
    }

    public String getMediaSessionId() {
        return stream.getMediaSessionId();
    }

    public Stream getStream() {
        return stream;
    }

    public abstract void open();

    public abstract void play();

    public abstract void stop();

    @Override
    public String getClientId() {
        return clientId;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    static {
        String bindHost = "0.0.0.0";
        int bindPort = 556;

        bindAddress = new InetSocketAddress(bindHost, bindPort);

        liveLoop = Settings.VOD_LIVE_LOOP.getValue();

        streamTimeout = Settings.VOD_STREAM_TIMEOUT.getValue();
    }

}
