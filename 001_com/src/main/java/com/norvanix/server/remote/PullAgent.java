/*
 * Base for agents that pull a remote stream into the server under a local stream name. Each agent
 * runs as its own thread that inspects the state from getAgentState about once a second while
 * holding stateLock. Subclasses supply the session refresh, the keep-alive time and the final
 * cleanup, and this class drives them from run. Listeners that arrive before the stream is
 * playable are queued and later notified on a shared pool. shutdown removes the agent from its
 * storage, sets the terminated flag once and tells the listeners, and shutdownInternal runs in the
 * finally block whenever the loop ends.
 */
package com.norvanix.server.remote;

import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.protocol.rtcp.WrappedMessage;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.port.PortAllocationException;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.commons.net.ntp.TimeStamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     This agent plays (pulls) stream using specific protocol, and provides it to WCS.
 *     So, SUBSCRIBERS can see the pulled stream </p>
 */
public abstract class PullAgent extends Thread implements Agent {
    protected static final Logger log = LoggerFactory.getLogger("PullAgent");
    public static final InetSocketAddress fakeAddress = new InetSocketAddress("0.0.0.0", 9999);
    /**
     * One static pool runs the listener callbacks of every agent instance.
     */
    protected static final ExecutorService listenerPool = ExecutorFactory.createExecutor("AGENT-PLAY-STREAM");
    protected final Object stateLock = new Object();
    /**
     * Copy-on-write lets the notify methods iterate while addListener appends, without a
     * ConcurrentModificationException.
     */
    protected final List<AgentListener> listeners = new CopyOnWriteArrayList<AgentListener>();
    protected final URI uri;
    protected final String uniqueIdPart;
    protected final WCS4Handler local;
    protected final int listeningPort;
    protected final AgentStorage storage;
    protected IStreamProfile profile;
    protected Stream stream;
    /**
     * Milliseconds to wait with no subscribers before stopping: -1 never stops, 0 stops at the
     * first idle check, and a positive value waits that long.
     */
    protected long ACTIVITY_TIMER_TIMEOUT = -1;//by default agent should not stop itself
    /**
     * Last time the agent was not idle; checkSubscribersTimeout measures the idle period from
     * here.
     */
    protected long lastSubscribersCheck = -1;
    /**
     * Milliseconds after the last addListener during which the agent never counts as idle. The -1
     * default makes the cool-off always over, since elapsed time is at least 0.
     */
    protected long ACTIVITY_TIMER_COOL_OFF_PERIOD = -1;
    /**
     * Zero until the first addListener, so before that the cool-off is measured from the epoch and
     * is already over.
     */
    protected long lastListenerActivity;

    //With the flag we do not use locks while performing termination
    private volatile boolean terminated = false;

    /**
     * Set together with terminated, but read under stateLock by addListener to refuse late
     * listeners.
     */
    private boolean shutdownRequested = false;

    private Map<String, RestMethodConfig> restClientConfig;

    private String appKey = "defaultApp";

    /**
     * The stream gets its own random media session id, separate from uniqueIdPart, which only
     * builds the client id. A null local stream name is refused before any port is allocated.
     */
    public PullAgent(AgentFilter filter, AgentStorage storage) throws PortAllocationException, URISyntaxException {
        if (filter.getLocalStreamName()==null)
            throw new IllegalArgumentsException("No localStreamName given");
        this.uri = new URI(filter.getUri());
        // The base allocatePort returns 0; subclasses override it to reserve a port and may throw
        // PortAllocationException.
        this.listeningPort = allocatePort();
        this.storage = storage;
        this.uniqueIdPart = UUID.randomUUID().toString();
        this.local = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
        stream = new Stream();
        stream.setMediaSessionId(UUID.randomUUID().toString());
        stream.setName(filter.getLocalStreamName());
        stream.setRecord(filter.isRecord());
        log.info("Created agent:"+filter);
    }

    protected abstract boolean doSessionRefresh();

    protected abstract void shutdownInternal();

    /**
     * Time of the last keep-alive in milliseconds; -1 turns off the unresponsive-server check in
     * run.
     */
    protected long keepAliveSent() { return -1; }

    protected int allocatePort() throws PortAllocationException {
        return 0;
    }

    @Override
    public void run() {
        long runningTimer = System.currentTimeMillis();
        // Starting at -1 makes the first PROCESSED_REMOTE pass refresh at once; logTimer likewise
        // lets the first trace line fire on the first pass.
        long sessionTimer = -1;
        long logTimer = -1;
        lastSubscribersCheck = System.currentTimeMillis();

        try {
            while (!terminated) {
                // Each pass holds stateLock, so state checks, shutdown and addListener cannot
                // interleave.
                synchronized (stateLock) {
                    long currentTimeMillis = System.currentTimeMillis();
                    AgentState agentState = getAgentState();
                    //log every minute
                    if (log.isTraceEnabled() && (currentTimeMillis - logTimer) > 60000) {
                        log.trace("Status: " + agentState + " running " + (currentTimeMillis - runningTimer) / 1000D / 60D + "min");
                        logTimer = currentTimeMillis;
                    }

                    switch (agentState) {
                        case PROCESSED_REMOTE: {
                            //initiate stream refresh
                            if (currentTimeMillis - sessionTimer > 55000) {
                                if (doSessionRefresh()) {
                                    shutdown();
                                } else {
                                    sessionTimer = currentTimeMillis;
                                }
                            }
                            break;
                        }
                        // CONNECTED falls through and gets the same keep-alive check as
                        // PROCESSED_LOCAL.
                        case CONNECTED: {
                            //no break
                        }
                        case PROCESSED_LOCAL: {
                            //shutdown when the server stops responding
                            if ((currentTimeMillis - keepAliveSent()) > 30000 && keepAliveSent()!=-1) {
                                log.warn("Shutdown stream "+stream.getName()+", server is not responding");
                                shutdown();
                            }
                            break;
                        }
                        // FAILED falls through to the STOPPED handling and shuts down.
                        case FAILED: {
                        }
                        case STOPPED: {
                            log.error("Agent activity thread working with state "+agentState);
                            shutdown();
                            break;
                        }
                        default:
                            break;
                    }
                    // This still runs after a shutdown in the switch during the same pass. The
                    // loop then ends when terminated is checked after the sleep.
                    boolean agentNeedsStop = checkSubscribersTimeout(currentTimeMillis);
                    if (agentNeedsStop) {
                        shutdown();
                        return;
                    }
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    log.error("Interrupted, shutdown " + stream.getName());
                    shutdown();
                    return;
                }
            }
        } catch (Exception e) {
            log.error("Got exception in activity thread, stop agent "+stream.getName());
            shutdown();
        } finally {
            // Runs once per run call, after every exit path: normal termination, timeout return,
            // interrupt or exception.
            shutdownInternal();
        }
    }

    /**
     * Method checks for activity timeout for pull agent
     *
     * @param  currentTimeMillis
     *     Current timestamp
     * @return boolean
     *     true when agent needs stop, false otherwise
     */
    protected boolean checkSubscribersTimeout(long currentTimeMillis) {
        // For example, with a timeout of 10000 ms and subscribers last seen at 50000 ms, the
        // difference at 60001 ms is 10001 > 10000 and true is returned. While the agent is idle
        // with a positive timeout, the check time is not reset, so the wait counts from the last
        // non-idle pass.
        if (isActivityTimedOut()) {
            if(ACTIVITY_TIMER_TIMEOUT == -1) {
                return false;
            } else if (ACTIVITY_TIMER_TIMEOUT == 0) {
                //no wait to close agent
                return true;
            } else if (ACTIVITY_TIMER_TIMEOUT > 0) {
                //agent expects time to wait new subscribers, interrupted by timeout
                return currentTimeMillis - lastSubscribersCheck > ACTIVITY_TIMER_TIMEOUT;
            }
        }
        //reset timer
        lastSubscribersCheck = currentTimeMillis;
        return false;
    }

    private boolean isActivityTimedOut() {
        // Idle means there are no subscribers and the cool-off since the last addListener has
        // passed, so a recent listener keeps the agent alive even before any subscriber appears.
        if (!hasSubscribers()&&isTimerActivityCoolOffPeriodOver()) {
            log.debug("Stop by activity timer");
            return true;
        } else {
            log.debug("Agent has subscribers");
            return false;
        }
    }

    private boolean hasSubscribers(){
        List<?> subscribers = null;
        // Without a media session, only the local handler is asked by stream name. With one, the
        // secondary client's injector is preferred over the primary's, and either source having
        // subscribers is enough.
        MediaSession mediaSession = SessionManager.getInstance().getSession(stream.getMediaSessionId());
        if (mediaSession == null) {
            return local.hasSubscribers(stream.getName());
        }
        if(mediaSession.getSecondaryMediaClient() != null && mediaSession.getSecondaryMediaClient().getStreamInjector() != null) {
            subscribers = mediaSession.getSecondaryMediaClient().getStreamInjector().getSubscribers();
        } else if(mediaSession.getMediaClient() != null && mediaSession.getMediaClient().getStreamInjector() != null) {
            subscribers = mediaSession.getMediaClient().getStreamInjector().getSubscribers();
        }
        return local.hasSubscribers(stream.getName()) || (subscribers != null && !subscribers.isEmpty());
    }

    public boolean isTimerActivityCoolOffPeriodOver() {
        synchronized (stateLock) {
            // For example, with a cool-off of 5000 ms, a last listener at 1000 ms and now 5999 ms,
            // 4999 is below 5000, so the period is not over yet.
            return System.currentTimeMillis() - lastListenerActivity >= ACTIVITY_TIMER_COOL_OFF_PERIOD;
        }
    }

    @Override
    public void shutdown() {
        // Removal from storage happens on every call, outside the lock; the flags and the shutdown
        // notification happen only on the first call.
        storage.removeAgent(this);
        synchronized (stateLock) {
            if (!terminated) {
                shutdownRequested = true;
                terminated = true;
                // Called while holding stateLock, which notifyShutdown takes again; Java monitors
                // are reentrant, so this does not block.
                notifyShutdown();
            }
        }
    }

    @Override
    public AddListenerResult addListener(AgentListener listener) {
        synchronized (stateLock) {
            if (shutdownRequested == false) {
                // Each attempt, even one answered with READY_TO_PLAY, restarts the cool-off
                // period.
                lastListenerActivity = System.currentTimeMillis();
                // A listener arriving when the stream is already playable is not stored. The
                // caller is told to play straight away and receives no later callbacks from this
                // agent.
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
        } else {
            return false;
        }
    }


    protected void configureActivity(long activityTimerTimeout, long activityTimerCoolOffPeriod) {
        this.ACTIVITY_TIMER_TIMEOUT = activityTimerTimeout;
        this.ACTIVITY_TIMER_COOL_OFF_PERIOD = activityTimerCoolOffPeriod;
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public String getClientId() {
        // Unique per instance, because the random suffix differs even for agents with the same
        // URI.
        return uri.toASCIIString() + "-" + uniqueIdPart;
    }

    @Override
    public void setClientId(String id) {
    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        return restClientConfig;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {
        this.restClientConfig = restClientConfig;
    }

    @Override
    public <T extends IContext> T injectRestContext(T context) {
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

    public static WrappedMessage createSenderReport(long ssrc, long timestamp, long ssrcRemote) {
        RtcpSenderReport2 rtcpReceiverReport = new RtcpSenderReport2();

        TimeStamp now = TimeStamp.getNtpTime(timestamp);
        rtcpReceiverReport.setNtpSeconds(now.getSeconds());
        rtcpReceiverReport.setNtpFraction(now.getFraction());
        rtcpReceiverReport.setSsrc(ssrc);
        // Packet and octet counts are fixed at 1, and one report block names the remote SSRC.
        rtcpReceiverReport.setPacketCount(1L);
        rtcpReceiverReport.setOctetCount(1L);
        ReceiverReport remote = new ReceiverReport();
        remote.setSsrc(ssrcRemote);
        rtcpReceiverReport.addReport(remote);
        return new WrappedMessage(rtcpReceiverReport);
    }

    @Override
    public void init(IStreamProfile profile) throws AgentInitException {
        this.profile = profile;
    }

    @Override
    public String getLocalStreamName() {
        if (stream != null) {
            return stream.getName();
        }
        return null;
    }

    protected void notifyReadyToPlay() {
        notifyReadyToPlay(stream.getName());
    }

    protected void notifyReadyToPlay(final String streamName) {
        synchronized (stateLock) {
                for (final AgentListener listener : listeners) {
                    // Each callback runs asynchronously on listenerPool, so listeners may be
                    // called in any order and after the lock is released. An exception from one
                    // listener is logged and does not stop the others.
                    CompletableFuture.runAsync(() -> {
                        try {
                            listener.onReadyToPlay(this, streamName);
                        } catch (Exception e) {
                            log.error(uniqueIdPart+" Failed to notify listener");
                        }
                    }, listenerPool);
                }
        }
    }

    protected void notifyPlayFailed(final String reason) {
        synchronized (stateLock) {
                for (final AgentListener listener : listeners) {
                    CompletableFuture.runAsync(() -> {
                        try {
                            listener.onPlayFailed(reason);
                        } catch (Exception e) {
                            log.error(uniqueIdPart+" Failed to notify listener");
                        }
                    }, listenerPool);
                }
        }
    }

    protected void notifyShutdown() {
        synchronized (stateLock) {
                for (final AgentListener listener : listeners) {
                    CompletableFuture.runAsync(() -> {
                        try {
                            listener.onShutdown();
                        } catch (Exception e) {
                            log.error(uniqueIdPart+" Failed to notify listener");
                        }
                    }, listenerPool);
                }
        }
    }

}
