/*
 * Registry of connected clients keyed by channel, which also runs as the keepalive thread it
 * starts in its constructor. Every interval milliseconds the loop pings each open client and
 * raises its unanswered count. Clients whose channel has closed, or whose count exceeds probes,
 * are collected, sent a 1000 close frame and removed, which marks them closed and calls the
 * listener's onDisconnection. All map access is synchronized on the map, and handlePong resets a
 * client's count, so a client that keeps answering never reaches the limit.
 */
package com.norvanix.cdn.transport.inbound.client;

import com.norvanix.cdn.message.Ping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNClients extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(CDNClients.class);

    /**
     * Guarded by synchronized (clients) in every method that reads or changes it.
     */
    private final Map<Channel, CDNClient> clients;

    /**
     * Milliseconds to sleep between keepalive rounds.
     */
    private final int interval;

    /**
     * Unanswered pings tolerated; removal happens only when the count is strictly greater than
     * this.
     */
    private final int probes;

    private ICDNClientsListener listener;

    public CDNClients(int interval, int probes) {
        clients = new HashMap<Channel, CDNClient>();
        this.setName("CDNClientsKeepaliveThread");
        this.interval = interval;
        this.probes = probes;
        // The thread starts inside the constructor, so the first round runs one interval after
        // construction, whether or not a listener has been set.
        this.start();
    }

    public synchronized void setListener(ICDNClientsListener listener) {
        // Only the first listener is kept; later calls are ignored.
        if (this.listener == null) {
            this.listener = listener;

        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                sleep(interval);
                // Channels to drop are collected here and handled after the loop, so the map is
                // not changed while it is being iterated.
                Map<Channel, String> forRemoving = new HashMap<Channel, String>();
                synchronized (clients) {
                    for (CDNClient client : clients.values()) {
                        Channel channel = client.getChannel();
                        if (!channel.isOpen()) {
                            // Removing client and disconnect client if it have channel in closed state
                            logger.info("Remove client with closed channel " + channel);
                            forRemoving.put(channel, "Channel closed");

                        } else if (client.getCountUnansweredPing() > this.probes) {
                            // Removing channel and disconnect client if count Unanswered Pings more than probes
                            logger.info("Websocket ping/pong timeout us detected. Removing channel and disconnect client. channel: " + channel + " client: " + client + " countUnansweredPing: " + client.getCountUnansweredPing());
                            // With probes 3 and no pongs, rounds one to four send pings and raise
                            // the count to 4; on round five, 4 > 3 and the client is removed.
                            forRemoving.put(channel, "Keep-alive");

                        } else {
                            // Increase countUnansweredPing and send Ping message
                            client.setCountUnansweredPing(client.getCountUnansweredPing() + 1);
                            if (logger.isTraceEnabled())
                                logger.trace("Sending PingWebSocketFrame for client: " + client + " countUnansweredPing: " + client.getCountUnansweredPing());
                            getClient(channel).send(new Ping());
                        }
                    }
                }
                for (Map.Entry<Channel, String> entry : forRemoving.entrySet()) {
                    CDNClient client = getClient(entry.getKey());
                    if (client != null) {
                        // The close frame is sent outside the map lock, with the reason recorded
                        // for that channel.
                        client.disconnect(1000, entry.getValue());
                    }
                }
                for (Channel channel : forRemoving.keySet()) {
                    // Removal marks the client closed so later sends are dropped, and notifies the
                    // listener.
                    removeClient(channel);
                }
            } catch (InterruptedException e) {
                // Interruption ends the loop and the thread; any other exception is logged and the
                // next round goes ahead.
                logger.info(e.getMessage());
                break;
            } catch (Exception e) {
                logger.error("Error in WebSocket ping/pong server-side checking. Continue.", e);
            }
        }
    }

    public void handlePong(Channel channel) {
        synchronized (clients) {
            CDNClient client = clients.get(channel);
            if (logger.isTraceEnabled()) logger.trace("handlePongWebSocketFrame wsClient: " + client);
            client.setCountUnansweredPing(0);
        }
    }

    public void addClient(CDNClient client) {
        synchronized (clients) {
            clients.put(client.getChannel(), client);
            if (logger.isDebugEnabled()) {
                logger.debug("Added client for channel " + client.getChannel());
            }
        }
        // The listener is called outside the lock; without one, the client stays registered and
        // only an error is logged.
        if (listener != null) {
            listener.onConnection(client);
        } else {
            logger.error("No factory");
        }
    }


    private void removeClient(Channel channel) {
        synchronized (clients) {
            CDNClient client = clients.remove(channel);
            if (logger.isDebugEnabled()) logger.debug("Remove and close client: " + client);
            if (client == null) {
                return;
            }
            client.close();
            listener.onDisconnection(client);

        }
    }

    public CDNClient getClient(Channel channel) {
        synchronized (clients) {
            return clients.get(channel);
        }
    }

    public void shutdown() {
        synchronized (clients) {
            Iterator<Map.Entry<Channel, CDNClient>> it = clients.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Channel, CDNClient> entry = it.next();
                // Each channel gets a default close frame that closes it after the write, then
                // disconnect sends a 1000 "Server shutdown" close frame if the channel is still
                // open; entries are removed without calling onDisconnection.
                entry.getKey().write(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
                entry.getValue().disconnect(1000, "Server shutdown");
                it.remove();
            }
        }
    }
}
