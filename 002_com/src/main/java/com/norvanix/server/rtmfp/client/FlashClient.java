/*
 * Tracks one Flash client's connection lifecycle and forwards its remote calls, publish and
 * subscribe requests and media packets to a FlashHandler chosen at connect time. onConnection must
 * run first: it picks the handler from the token in the connect arguments, waits for the handler's
 * asynchronous verdict and moves the state from NEW to CONNECTED, DISCONNECTED or FAILED. Every
 * later callback checks for CONNECTED and a non-null handler, and otherwise returns false, logs or
 * throws. Every state change goes through stateLock, and the connect completion step detects a
 * disconnection that arrived while connect was still pending.
 */
package com.norvanix.server.rtmfp.client;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.FlashHandler;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.client.handler.DelegateHandler;
import com.norvanix.server.client.handler.wcs4.FlashMediaHandler;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashClient extends AbstractFlashClient {

    private static final Logger log = LoggerFactory.getLogger("Peer");
    private SocketAddress address;
    private List<String> addresses = new ArrayList<>();
    /**
     * Null until onConnection picks one, which is why every forwarding method checks for null.
     */
    private FlashHandler flashHandler;
    private boolean suppressSound;
    /**
     * Every client starts NEW, and only a NEW client runs the connect handshake.
     */
    private ClientSate state = ClientSate.NEW;
    private final Object stateLock = new Object();

    /**
     * No-op here; RtmfpClient overrides it to send a command message.
     */
    public void call(String function, Object... args) {
    }

    public CompletableFuture<Boolean> onConnection(CallArguments callArguments) {
        boolean allow = false;
        // A second connect attempt skips handler selection and only reports whether the client is
        // already connected.
        if (ClientSate.NEW.equals(getState())) {
            String clientId = null;
            // The token is read from the first connect argument. A missing token, or one that maps
            // to no client id, selects DelegateHandler; a known id selects FlashMediaHandler.
            String t = callArguments.getArgumentAsTransferObject(0).getString("token");
            if (t != null) clientId = WCSClients.getInstance().getClientIdByToken(t);
            if (clientId == null || clientId.isEmpty())
                flashHandler = new DelegateHandler();
            else
                flashHandler = new FlashMediaHandler();
            // The verdict is applied asynchronously once the handler's future completes, so the
            // state may have changed in between.
            return flashHandler.connect(this, callArguments)
                    .handleAsync((a, ex) -> {
                        // A failed handler future marks the client FAILED, and the returned future
                        // then completes with false rather than exceptionally.
                        if (ex != null) {
                            setState(ClientSate.FAILED);
                        } else {
                            log.info("Flash client connected " + a);
                            // If onDisconnection ran while connect was pending, the state is
                            // already DISCONNECTED, so the handler is told to disconnect instead
                            // of the client being marked connected.
                            if (ClientSate.DISCONNECTED.equals(state)) {
                                log.error("Channel already closed " + getClientId());
                                onDisconnection("Disconnected by closed channel");
                            } else if (a) {
                                setState(ClientSate.CONNECTED);
                            } else
                                setState(ClientSate.DISCONNECTED);
                        }

                        // Completes true only when the client ended up CONNECTED, e.g. the handler
                        // answered true and the channel stayed open.
                        return ClientSate.CONNECTED.equals(state);
                    });
        } else {
            log.error("Client " + new String(id) + " seems already connected!");
            if (log.isDebugEnabled())
                log.debug("handler: " + flashHandler + " isConnectionAllowedByHandler: " + allow + " state: " + state);
            return CompletableFuture.completedFuture(ClientSate.CONNECTED.equals(state));
        }
    }

    public void onFailed(String error) {
        // Failures that happen before connection are not passed to the handler.
        if (ClientSate.CONNECTED.equals(state)) {
            if (flashHandler != null) {
                flashHandler.fail(this, error);
            }
        }
    }

    public void onDisconnection(String id) {
        if (log.isDebugEnabled())
            log.debug("state: " + state + " handler: " + flashHandler);
        // Runs in any state, so the handler can hear about a client that never finished
        // connecting; the future it returns is not awaited.
        if (flashHandler != null) {
            flashHandler.disconnect(this, id);
        }
        setState(ClientSate.DISCONNECTED);
    }

    public void unsubscribeGroups() {
    }

    public Object executeMessage(String method, CallArguments callArguments) {
        if (ClientSate.CONNECTED.equals(state) && flashHandler != null) {
            try {
                // Looks up a public method with the call's name on the handler's parent whose
                // parameters are exactly (IClient, CallArguments) and invokes it with this client;
                // a method named "x" is found only if it is declared public as x(IClient,
                // CallArguments).
                return flashHandler.getParent().getClass().getMethod(method, IClient.class, CallArguments.class)
                        .invoke(flashHandler.getParent(), this, callArguments);
            } catch (Throwable t) {
                // Any failure, including a missing method or an exception thrown by the target, is
                // rethrown as IllegalArgumentException, which RtmfpClient.onMessage relies on.
                log.error(t.getMessage(), t);
                throw new IllegalArgumentException(t);
            }
        } else {
            log.warn("RPC client before connection");
            // Calls before connection raise IllegalStateException, which RtmfpClient.onMessage
            // turns into a status reply.
            throw new IllegalStateException();
        }
    }

    public CompletableFuture<Boolean> onPublish(StreamDescriptor publication) {
        if (ClientSate.CONNECTED.equals(state)) {
            // Without a handler the publication is refused, not accepted.
            if (flashHandler == null) return CompletableFuture.completedFuture(false);
            else return flashHandler.onPublish(this, publication);
        } else {
            log.warn("Publication client before connection");
            return CompletableFuture.completedFuture(false);
        }
    }

    public void onUnpublish(StreamDescriptor publication) {
        if (ClientSate.CONNECTED.equals(state)) {
            if (flashHandler != null) {
                flashHandler.onUnpublish(this, publication);            }
        } else if (log.isWarnEnabled())
            log.warn("Unpublication client before connection");
    }

    public CompletableFuture<Boolean> onSubscribe(IStreamPromise callback) {
        if (ClientSate.CONNECTED.equals(state)) {
            if (flashHandler == null) return CompletableFuture.completedFuture(false);
            else return flashHandler.onSubscribe(this, callback);
        } else {
            log.warn("Subscription client before connection");
            return CompletableFuture.completedFuture(false);

        }
    }

    public void onUnsubscribe(IStreamPromise callback) {
        if (ClientSate.CONNECTED.equals(state)) {
            if (flashHandler != null) {
                flashHandler.onUnsubscribe(this, callback);
            }
        } else if (log.isWarnEnabled())
            log.warn("Unsubscription client before connection");
    }

    public void onDataPacket(StreamDescriptor publication, String name, byte[] dataBuffer) {
        if (ClientSate.CONNECTED.equals(state)) {
            if (flashHandler != null) {
                flashHandler.onDataPacket(this, publication, name, dataBuffer);
            }
        } else if (log.isWarnEnabled()) log.warn("DataPacket client before connection");
    }

    public void onAudioPacket(StreamDescriptor publication, int timestamp, byte[] dataBuffer) {
        if (ClientSate.CONNECTED.equals(state)) {
            if (flashHandler != null) {
                flashHandler.onAudioPacket(this, publication, timestamp, dataBuffer);
            }
        } else if (log.isWarnEnabled()) log.warn("AudioPacket client before connection");
    }

    public void onVideoPacket(StreamDescriptor publication, int timestamp, byte[] dataBuffer) {
        if (ClientSate.CONNECTED.equals(state)) {
            if (flashHandler != null) {
                flashHandler.onVideoPacket(this, publication, timestamp, dataBuffer);
            }
        } else if (log.isWarnEnabled()) log.warn("VideoPacket client before connection");
    }

    public List<String> getAddresses() {
        return this.addresses;
    }

    public SocketAddress getAddress() {
        return this.address;
    }

    public void setAddress(SocketAddress address) {
        this.address = address;
    }

    public boolean isConnected() {
        return ClientSate.CONNECTED.equals(state);
    }

    private ClientSate getState() {
        return state;
    }

    private void setState(ClientSate state) {
        // Every state change, from all callers, goes through this lock.
        synchronized (stateLock) {
            this.state = state;
        }
    }

    private enum ClientSate {
        NEW, CONNECTED, DISCONNECTED, FAILED
    }

    public boolean isSuppressSound() {
        return suppressSound;
    }

    public void setSuppressSound(boolean suppressSound) {
        this.suppressSound = suppressSound;
    }

    @Override
    public String getClientIp() {
        // Requires setAddress to have been called first; a null address throws
        // NullPointerException.
        return address.toString();
    }
    @Override
    public String toString() {
        return "Peer{" +
                "address=" + address +
                ", state=" + state +
                '}';
    }
}
