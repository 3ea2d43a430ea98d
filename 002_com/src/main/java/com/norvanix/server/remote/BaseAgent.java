/*
 * Base for stream agents that run their own activity thread. The constructor checks the filter and
 * builds the remote URI and a local Stream record. run() then polls about once a second under
 * stateLock: depending on getAgentState() it refreshes the remote session or watches keep-alives,
 * and it shuts down on failure states or when the activity timer finds no local subscribers for
 * too long. shutdown removes the agent from storage and fires onShutdown once. Listener callbacks
 * run asynchronously on one shared pool, and subclasses supply the state, the session refresh and
 * the teardown.
 */
package com.norvanix.server.remote;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.concurrent.ExecutorFactory;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.commons.net.ntp.TimeStamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Thread, so run() is the activity loop and it only executes once start() has been called
 * on the agent.
 */
public abstract class BaseAgent extends Thread implements Agent {
    protected static final Logger log = LoggerFactory.getLogger("PullAgent");
    public static final InetSocketAddress fakeAddress = new InetSocketAddress("0.0.0.0", 9999);
    protected static final ExecutorService listenerPool;

    static {
        // Created once for all agents. Every listener callback is submitted here, so a slow
        // listener blocks neither the activity thread nor a caller that holds stateLock.
        listenerPool = ExecutorFactory.createExecutor("AGENT-PLAY-STREAM");
    }

    /**
     * Guards the state checks in run(), listener registration together with listenersClosed,
     * lastListenerActivity and the one-time shutdown transition.
     */
    protected final Object stateLock = new Object();
    /**
     * Notifications iterate over a snapshot. Additions happen under stateLock, so none arrive in
     * the middle of a notification loop.
     */
    protected final List<AgentListener> listeners = new CopyOnWriteArrayList<>();
    protected final URI uri;
    /**
     * A random UUID appended to the URI in getClientId, so agents for the same URI still get
     * distinct ids; it also tags log lines.
     */
    protected final String uniqueIdPart;
    protected final WCS4Handler local;
    /**
     * Set from allocatePort(), which returns 0 unless a subclass overrides it.
     */
    protected final int listeningPort;
    protected final AgentStorage storage;
    protected IStreamProfile profile;
    protected Stream stream;
    /**
     * Timer activity timeout in milliseconds. If -1 then activity timeout not set. If 0 then the agent is stopped as soon as the activity timer expires.
     */
    protected long ACTIVITY_TIMER_TIMEOUT = -1;
    /**
     * Timestamp of the last subscribers check at which the activity timer had not expired
     */
    protected long lastSubscribersCheck = -1;
    /**
     * Timer activity cool off period
     */
    protected long ACTIVITY_TIMER_COOL_OFF_PERIOD = -1;
    /**
     * Timestamp of last listener activity
     */
    protected long lastListenerActivity;


    /**
     * Volatile because run() reads it in the loop condition outside stateLock, while shutdown()
     * may set it from another thread.
     */
    private volatile boolean shutdownRequested = false;
    /**
     * Set together with shutdownRequested; from then on addListener returns FAILED.
     */
    private boolean listenersClosed = false;
    private Map<String, RestMethodConfig> restClientConfig;
    private String appKey = "defaultApp";

    /**
     * Throws IllegalArgumentsException when the filter has no local stream name, and
     * URISyntaxException when its URI does not parse. Each Stream gets a fresh media session id.
     */
    public BaseAgent(AgentFilter filter, AgentStorage storage) throws PortAllocationException, URISyntaxException {
        if (filter.getLocalStreamName() == null) {
            throw new IllegalArgumentsException("No localStreamName given");
        }
        uri = new URI(filter.getUri());
        // Called from the superclass constructor, so an override runs before the subclass's own
        // field initializers and must not depend on them.
        listeningPort = allocatePort();
        this.storage = storage;
        uniqueIdPart = java.util.UUID.randomUUID().toString();

        local = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
        stream = new com.norvanix.server.commons.rmi.data.impl.Stream();
        stream.setMediaSessionId(java.util.UUID.randomUUID().toString());
        stream.setName(filter.getLocalStreamName());
        stream.setRecord(filter.isRecord());
        log.info("Created agent:" + filter);
    }

    /**
     * Called from run() roughly every 55 s while the state is PROCESSED_REMOTE: true makes the
     * agent shut down, false records the refresh time.
     */
    protected abstract boolean doSessionRefresh();

    /**
     * Called from run()'s finally block whenever the loop ends, whatever the cause, on the
     * activity thread and outside stateLock.
     */
    protected abstract void shutdownInternal();

    //timestamp of the last keep-alive, -1 if not tracked
    protected long keepAliveSent() {
        // The default -1 turns off the keep-alive timeout in run().
        return -1;
    }

    protected int allocatePort() throws PortAllocationException {
        return 0;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        // Starting at -1 means the first PROCESSED_REMOTE pass refreshes at once, since now minus
        // -1 exceeds 55000.
        long lastRefresh = -1;
        long lastTrace = -1;
        // The subscriber timeout counts from the start of the thread, not from construction.
        lastSubscribersCheck = System.currentTimeMillis();
        try {
            while (!shutdownRequested) {
                long now;
                synchronized (stateLock) {
                    now = System.currentTimeMillis();
                    AgentState state = getAgentState();
                    // Trace output appears at most once a minute.
                    if (log.isTraceEnabled() && (now - lastTrace) > 60 * 1000) {
                        log.trace("Status: " + state + " running " + (now - start) / 1000.0 / 60.0 + "min");
                        lastTrace = now;
                    }
                    switch (state) {
                        case PROCESSED_REMOTE:
                            // Example: after a refresh at t=0, the next pass where now exceeds
                            // 55000 refreshes again, about 56 s later given the one-second sleep.
                            if ((now - lastRefresh) > 55 * 1000) {
                                if (doSessionRefresh()) {
                                    // shutdown() only sets the flag, so the loop still runs the
                                    // subscriber check and one more sleep before the while
                                    // condition ends it.
                                    shutdown();
                                } else {
                                    lastRefresh = now;
                                }
                            }
                            break;
                        case CONNECTED:
                        case PROCESSED_LOCAL:
                            // Example: keep-alive at 10000 and now at 41000 gives 31000 > 30000,
                            // so the agent shuts down. The -1 test is what switches the check off,
                            // because now minus -1 always exceeds 30000.
                            if (now - keepAliveSent() > 30000 && keepAliveSent() != -1) {
                                log.warn("Shutdown stream " + stream.getName() + ", server is not responding");
                                shutdown();
                            }
                            break;
                        case FAILED:
                        case STOPPED:
                            // NEW has no case, so a new agent just waits; these two states are not
                            // expected while the loop runs.
                            log.error("Agent activity thread working with state " + state);
                            shutdown();
                            break;
                    }

                    //check subscribers count
                    if (checkSubscribersTimeout(now)) {
                        shutdown();
                        // Leaves the loop at once, skipping the sleep.
                        break;
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.error("Interrupted, shutdown " + stream.getName());
                    shutdown();
                    break;
                }
            }
        } catch (Exception e) {
            log.error("Got exception in activity thread, stop agent " + stream.getName(), e);
            shutdown();
        } finally {
            shutdownInternal();
        }
    }

    /**
     * Check timer activity, return true if timer is expired, false otherwise
     */
    protected boolean checkSubscribersTimeout(long now) {
        //if there are no subscribers for some time then shutdown stream
        if (isActivityTimerExpired()) {
            // -1 never stops the agent, 0 stops it on the first expired check, and a positive
            // value stops it once it has been expired for longer than the timeout. Example:
            // timeout 10000 and last active check at 100000 give true at 110001, because 10001 >
            // 10000.
            if (ACTIVITY_TIMER_TIMEOUT == -1) {
                return false;
            } else if (ACTIVITY_TIMER_TIMEOUT == 0) {
                return true;
            } else if (ACTIVITY_TIMER_TIMEOUT > 0) {
                long lastExpiredTimerTimestamp = now - this.lastSubscribersCheck;
                return lastExpiredTimerTimestamp > ACTIVITY_TIMER_TIMEOUT;
            }
        }
        // Reached when the timer has not expired, or for a negative timeout other than -1; it
        // marks now as the last active moment.
        this.lastSubscribersCheck = now;
        return false;
    }

    /**
     * Return true if local subscribers count is 0 and activity timer cool off period is over
     */
    private boolean isActivityTimerExpired() {
        boolean result = false;
        // With the default cool-off of -1, or with lastListenerActivity still 0, the cool-off is
        // already over. Example: cool-off 5000 and a listener added at 1000 give false at 5999 and
        // true at 6000.
        if (!hasLocalSubscribers() && isTimerActivityCoolOffPeriodOver()) {
            log.debug("Stop by activity timer");
            result = true;
        } else {
            log.debug("Agent has subscribers");
        }
        return result;
    }

    /**
     * Return true if the local stream has subscribers, false otherwise
     */
    private boolean hasLocalSubscribers() {
        return local.hasSubscribers(stream.getName());
    }

    /**
     * Return true if timer activity cool off period is over (return true if milliseconds between last listener activity and current time is greater or equals ACTIVITY_TIMER_COOL_OFF_PERIOD)
     */
    public boolean isTimerActivityCoolOffPeriodOver() {
        // run() already holds stateLock when it gets here, and the lock is reentrant; the lock
        // matters for outside callers of this public method.
        synchronized (stateLock) {
            return System.currentTimeMillis() - lastListenerActivity >= ACTIVITY_TIMER_COOL_OFF_PERIOD;
        }
    }

    @Override
    public void shutdown() {
        // Storage removal happens on every call, before the lock; the guarded block below runs
        // only for the first call.
        storage.removeAgent(this);

        synchronized (stateLock) {
            if (!shutdownRequested) {
                listenersClosed = true;
                shutdownRequested = true;
                // Reenters stateLock, which this thread already holds. The callbacks run later on
                // listenerPool.
                notifyShutdown();
            }
        }
    }

    @Override
    public AddListenerResult addListener(AgentListener listener) {
        synchronized (stateLock) {
            if (!listenersClosed) {
                // Any attempt to join resets the cool-off period, even when the agent is already
                // ready.
                lastListenerActivity = System.currentTimeMillis();
                // A ready agent does not store the listener: the caller
                // (AgentConnector.notifyIfReady) fires onReadyToPlay itself. Only listeners added
                // before readiness receive notifyReadyToPlay.
                if (isReadyToPlay()) {
                    return AddListenerResult.READY_TO_PLAY;
                } else {
                    listeners.add(listener);
                    return AddListenerResult.ADDED;
                }
            } else {
                return AddListenerResult.FAILED;
            }
        }
    }

    protected boolean isReadyToPlay() {
        AgentState agentState = getAgentState();
        if (AgentState.PROCESSED_REMOTE.equals(agentState) || AgentState.PROCESSED_LOCAL.equals(agentState)) {
            return true;
        }
        return false;
    }

    /**
     * Configure activity timer
     *
     * @param timerTimeout       activity timer timeout value in ms
     * @param timerActivityDelay activity timer cool off period value in ms
     */
    protected void configureActivity(long timerTimeout, long timerActivityDelay) {
        // Example: configureActivity(60000, 10000) waits 10 s after the last listener joined, then
        // stops the agent after 60 s without local subscribers.
        this.ACTIVITY_TIMER_TIMEOUT = timerTimeout;
        this.ACTIVITY_TIMER_COOL_OFF_PERIOD = timerActivityDelay;
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public String getClientId() {
        // The URI in ASCII form, a dash, then the per-agent UUID.
        return uri.toASCIIString() + "-" + uniqueIdPart;
    }

    /**
     * The id is always derived in getClientId, so a value given here is not kept.
     */
    @Override
    public void setClientId(String id) {
    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        return restClientConfig;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> config) {
        this.restClientConfig = config;
    }

    @Override
    public <T extends IContext> T injectRestContext(T context) {
        // Stamps the app key and the client id into the context and returns the same object.
        context.setAppKey(getAppKey());
        context.setSessionId(getClientId());
        return context;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Converts wall-clock milliseconds to NTP seconds and fraction with commons-net TimeStamp. The
     * RTP timestamp and the packet count are fixed at 1, and the octet count is passed through
     * unchanged.
     */
    public static RtcpCompound createSenderReport(long senderSSRC, long systemTimeMs, long octetCount) {
        RtcpSenderReport2 sr = new RtcpSenderReport2();
        TimeStamp nts = TimeStamp.getNtpTime(systemTimeMs);
        sr.setNtpSeconds(nts.getSeconds());
        sr.setNtpFraction(nts.getFraction());
        sr.setSenderSsrc(senderSSRC);
        sr.setRtpTimestamp(1);
        sr.setPacketCount(1);
        sr.setOctetCount(octetCount);
        return new RtcpCompound(sr);
    }

    @Override
    public void init(IStreamProfile profile) throws AgentInitException {
        // Only stores the profile; subclasses can override it to connect and throw
        // AgentInitException.
        this.profile = profile;
    }

    @Override
    public String getLocalStreamName() {
        if (stream != null) {
            return stream.getName();
        } else {
            return null;
        }
    }

    protected void notifyReadyToPlay() {
        notifyReadyToPlay(stream.getName());
    }

    protected void notifyReadyToPlay(String streamName) {
        // Each listener runs in its own pool task, and its exceptions are logged, so one failing
        // listener does not stop the others. Callbacks may run after the lock is released and in
        // any order.
        synchronized (stateLock) {
            for (AgentListener listener : listeners) {
                CompletableFuture.runAsync(() -> {
                    try {
                        listener.onReadyToPlay(this, streamName);
                    } catch (Exception e) {
                        log.error(uniqueIdPart + " Failed to notify listener");
                    }
                }, listenerPool);
            }
        }
    }

    /**
     * Same asynchronous pattern as notifyReadyToPlay, passing the failure reason to each listener.
     */
    protected void notifyPlayFailed(String reason) {
        synchronized (stateLock) {
            for (AgentListener listener : listeners) {
                CompletableFuture.runAsync(() -> {
                    try {
                        listener.onPlayFailed(reason);
                    } catch (Exception e) {
                        log.error(uniqueIdPart + " Failed to notify listener");
                    }
                }, listenerPool);
            }
        }
    }

    /**
     * Same asynchronous pattern; shutdown() calls it once, after listenersClosed has stopped new
     * registrations.
     */
    protected void notifyShutdown() {
        synchronized (stateLock) {
            for (AgentListener listener : listeners) {
                CompletableFuture.runAsync(() -> {
                    try {
                        listener.onShutdown();
                    } catch (Exception e) {
                        log.error(uniqueIdPart + " Failed to notify listener");
                    }
                }, listenerPool);
            }
        }
    }
}
