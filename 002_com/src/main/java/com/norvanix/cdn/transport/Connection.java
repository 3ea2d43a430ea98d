/*
 * Joins up to two WebSocket links with one remote CDN node, an inbound CDNClient and an outbound
 * Session, behind a single IConnection. Sending picks a link by the per-thread connection type set
 * in setInbound or setOutbound, falling back from outbound to inbound when the type is unknown.
 * Both links feed received messages through one lock: ACKs update ConnectionStats, other messages
 * get an ACK reply when a Context is set and are then passed to IConnectionListeners.
 * checkConnected raises onStateChange whenever the combined connected state flips.
 */
package com.norvanix.cdn.transport;

import com.norvanix.cdn.message.ACK;
import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.cdn.message.Context;
import com.norvanix.cdn.transport.inbound.client.CDNClient;
import com.norvanix.cdn.transport.inbound.client.ICDNClientListener;
import com.norvanix.cdn.util.ListenerUtil;
import com.norvanix.server.ws.client.Session;
import com.norvanix.server.ws.client.ConnectionListener;
import com.norvanix.server.ws.client.WsState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection extends ListenerUtil<IConnectionListener> implements IConnection {
    private static final Logger log = LoggerFactory.getLogger(Connection.class);
    private final String id;
    private CDNClient inbound;
    private Session outbound;
    private boolean connected = false;
    private Context ctx = null;
    /**
     * Updated only while a Context is set, which is also when getStats exposes it.
     */
    private final ConnectionStats stats = new ConnectionStats();
    /**
     * Serialises message handling across the inbound and outbound listeners so ACK replies and
     * listener calls from the two links do not interleave.
     */
    private final Object receiveLock = new Object();
    /**
     * Per thread: records which link the calling thread last attached, so sends made on that
     * thread reuse it; threads that never attached a link stay UNKNOWN.
     */
    private ThreadLocal<ConnectionType> connectionTypeThreadLocal = ThreadLocal.withInitial(() -> ConnectionType.UNKNOWN);

    public enum ConnectionType {
        INBOUND, OUTBOUND, UNKNOWN
    }

    public Connection(String id) {
        super(IConnectionListener.class);
        this.id = id;
    }

    public void sendInternal(CDNMessage cdnMessage) {
        if (log.isDebugEnabled()) {
            log.debug(getId() + " send " + cdnMessage);
        }
        boolean sent = false;

        if (log.isTraceEnabled()) {
            log.trace("Thread connection type " + connectionTypeThreadLocal.get());
        }

        // INBOUND and OUTBOUND use only that link and drop the message if it is down; UNKNOWN
        // prefers outbound and falls back to inbound.
        switch (connectionTypeThreadLocal.get()) {
            case OUTBOUND:
                sent = sendViaOutbound(cdnMessage);
                if (!sent && log.isDebugEnabled()){
                    log.debug("Failed to send message to " + getId());
                }
                break;
            case INBOUND:
                sent = sendViaInbound(cdnMessage);
                if (!sent && log.isDebugEnabled()){
                    log.debug("Failed to send message to " + getId());
                }
                break;
            case UNKNOWN:
                sent = sendViaOutbound(cdnMessage);
                if (!sent) {
                    sent = sendViaInbound(cdnMessage);
                }
                if (!sent && log.isDebugEnabled()){
                    log.debug("Failed to send message to " + getId());
                }
                break;
            default:
                if (log.isDebugEnabled()){
                    log.debug("Failed to send message to " + getId());
                }
        }

    }

    private boolean sendViaOutbound(CDNMessage cdnMessage) {
        if (outbound != null && outbound.getState().equals(WsState.CONNECTED)) {
            applyContext(cdnMessage);
            outbound.send(cdnMessage);
            return true;
        }
        return false;
    }

    private boolean sendViaInbound(CDNMessage cdnMessage) {
        if (inbound != null && inbound.isConnected()) {
            applyContext(cdnMessage);
            inbound.send(cdnMessage);
            return true;
        }
        return false;
    }

    private void applyContext(CDNMessage cdnMessage) {
        // ACKs get no fresh context state and are not counted as in flight, so only data messages
        // await acknowledgement.
        if (ctx != null && !cdnMessage.getType().equals("ACK")) {
            ctx.updateState();
            cdnMessage.setCtx(ctx);
            stats.messageSent(cdnMessage);
        }
    }

    /**
     * Returns null when the message carries no Context; callers check both Contexts before
     * calling.
     */
    private ACK createACK(CDNMessage cdnMessage) {
        if (cdnMessage.getCtx() != null) {
            ACK ack = new ACK();
            ack.setCtx(cdnMessage.getCtx());
            return ack;
        }
        return null;
    }

    /**
     * True means the message was an ACK and the stats have consumed it; callers then skip the ACK
     * reply and listeners.
     */
    private boolean handleIncomingMessage(CDNMessage cdnMessage) {
        if (cdnMessage.getType().equals("ACK")) {
            stats.ackReceived((ACK) cdnMessage);
            return true;
        }
        return false;
    }


    @Override
    public void send(CDNMessage cdnMessage) {

        sendInternal(cdnMessage);

    }

    @Override
    public boolean isConnected() {

        // Connected when either link is up; outbound is tested first.
        if (outbound != null && outbound.getState().equals(WsState.CONNECTED)) {
            return true;
        }
        return inbound != null && inbound.isConnected();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public CDNClient getInbound() {
        return inbound;
    }

    @Override
    public Session getOutbound() {
        return outbound;
    }

    /**
     * Called by CDNTransport; each non-null client gets its own message listener, while null just
     * detaches the field before the state check.
     */
    void setInbound(CDNClient inbound) {
        this.inbound = inbound;

        if (inbound != null) {
            // Marks the calling thread so its later sends go inbound.
            connectionTypeThreadLocal.set(ConnectionType.INBOUND);
            inbound.addListener(new ICDNClientListener() {
                @Override
                public void onMessage(CDNMessage cdnMessage) {
                    synchronized (receiveLock) {
                        //handle ACK
                        if (handleIncomingMessage(cdnMessage))
                            return;
                        // Failures are logged so that listeners still receive the message even if
                        // the ACK could not be sent.
                        try {
                            if (ctx != null && cdnMessage.getCtx() != null) {
                                //send ACK
                                Connection.this.inbound.send(createACK(cdnMessage));
                            }
                        } catch (Exception e) {
                            log.warn("Failed to send ACK on message " + cdnMessage);
                        }
                        // A throwing listener stops delivery to the remaining listeners for this
                        // message.
                        try {
                            for (IConnectionListener listener : listeners) {
                                listener.onMessage(cdnMessage);
                            }
                        } catch (Exception e) {
                            log.warn("Failed to notify listeners", e);
                        }
                    }
                }
            });
        }
        // Runs after the field update so isConnected sees the new link.
        checkConnected();
    }

    void setOutbound(Session outbound) {
        if (log.isDebugEnabled()) {
            log.debug("Set outbound " + outbound);
        }
        this.outbound = outbound;

        if (outbound != null) {
            // Marks the calling thread so its later sends go outbound.
            connectionTypeThreadLocal.set(ConnectionType.OUTBOUND);
            outbound.addListener2(new ConnectionListener<CDNMessage>() {
                @Override
                public void onStateChange(Session session, WsState state) {
                    // Ended sessions are cleared only if still current, so events from a replaced
                    // session leave the new one alone; clearing re-enters setOutbound and thus
                    // checkConnected.
                    if (state.equals(WsState.DISCONNECTED) || state.equals(WsState.FAILED)) {
                        if (Connection.this.outbound == outbound) {
                            setOutbound(null);
                        }
                    } else {
                        checkConnected();
                    }
                }

                @Override
                public void onMessage(CDNMessage cdnMessage) {
                    synchronized (receiveLock) {
                        //handle ACK
                        if (handleIncomingMessage(cdnMessage))
                            return;
                        // Same ACK-then-notify order as the inbound listener, replying on the
                        // outbound session.
                        try {
                            if (ctx != null && cdnMessage.getCtx() != null) {
                                //send ACK
                                Connection.this.outbound.send(createACK(cdnMessage));
                            }
                        } catch (Exception e) {
                            log.warn("Failed to send ACK on message " + cdnMessage);
                        }
                        try {
                            for (IConnectionListener listener : listeners) {
                                listener.onMessage(cdnMessage);
                            }
                        } catch (Exception e) {
                            log.warn("Failed to notify listeners", e);
                        }
                    }
                }
            });
        }
        checkConnected();
    }

    private void checkConnected() {
        if (log.isTraceEnabled()) {
            log.trace("checkConnected " + connected + " -> " + isConnected());
        }
        // Event fires on change only, e.g. outbound going down while inbound is still up keeps
        // connected true and raises nothing.
        if (connected != isConnected()) {
            connected = isConnected();
            // generate event
            onEvent("onStateChange", this);
        }
    }

    @Override
    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public IConnectionStats getStats() {
        // Null while no Context is set, since sends are only counted when one is.
        if (ctx != null) {
            return stats;
        } else {
            return null;
        }
    }

    @Override
    public void resetInbound() {

        if (inbound != null) {
            // Closes with WebSocket status 1000, normal closure, before detaching the client.
            inbound.disconnect(1000, "Normal disconnect");
            setInbound(null);
        }
    }

    @Override
    public void resetOutbound() {

        if (outbound != null) {
            // setOutbound(null) also runs checkConnected, so listeners may get onStateChange.
            outbound.disconnect();
            setOutbound(null);
        }

    }

    @Override
    public boolean isInboundConnected() {
        return inbound != null && inbound.isConnected();
    }

    @Override
    public boolean isOutboundConnected() {
        return outbound != null && outbound.getState().equals(WsState.CONNECTED);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Connection{");
        sb.append("id='").append(id).append('\'');
        sb.append(", inbound=").append(inbound);
        sb.append(", outbound=").append(outbound);
        sb.append(", connected=").append(connected);
        sb.append(", ctx=").append(ctx);
        sb.append(", stats=").append(stats);
        sb.append('}');
        return sb.toString();
    }
}
