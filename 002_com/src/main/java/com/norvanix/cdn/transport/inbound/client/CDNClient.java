/*
 * Represents one WebSocket channel as a client. Outgoing CDNMessages are serialized to JSON text
 * frames, and incoming ones are either treated as keepalive pongs or dispatched by method name to
 * registered ICDNClientListener instances through the inherited onEvent. The unanswered-ping
 * counter is driven by CDNClients, which raises it before each ping and resets it on a pong. Once
 * close has been called, send writes nothing.
 */
package com.norvanix.cdn.transport.inbound.client;

import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.cdn.transport.JSONWrapper;
import com.norvanix.cdn.util.ListenerUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNClient extends ListenerUtil<ICDNClientListener> {
    private static final Logger log = LoggerFactory.getLogger(CDNClient.class);

    private final Channel channel;
    /**
     * Set by close when CDNClients removes this client; once true, send returns without writing.
     */
    private boolean closed = false;
    private final CDNClients clients;
    /**
     * Raised by the keepalive thread and reset from the I/O thread when a pong arrives.
     */
    private final AtomicInteger countUnansweredPing = new AtomicInteger(0);


    public CDNClient(Channel channel, CDNClients clients) {
        super(ICDNClientListener.class);
        this.channel = channel;
        this.clients = clients;
    }

    public Channel getChannel() {
        return channel;
    }

    public void send(CDNMessage message) {
        if (closed)
            return;
        TextWebSocketFrame textWebSocketFrame = new TextWebSocketFrame(JSONWrapper.getInstance().unWrap(message));
        if (log.isTraceEnabled()) {
            log.trace("textWebSocketFrame = " + textWebSocketFrame);
        }
        channel.write(textWebSocketFrame);
    }

    public void receive(CDNMessage message) {
        // A JSON message of type PONG resets the ping counter just as a pong frame does; any other
        // type goes to the listeners' onMessage.
        if (message.getType().equals("PONG")) {
            clients.handlePong(channel);
        } else {
            this.onEvent("onMessage", message);
        }
    }

    public void close() {
        this.closed = true;
    }

    public void disconnect(int statusCode, String reason) {
        log.info("Close connection for channel " + channel + " with status code: " + statusCode + " ; reason: " + reason);

        if (channel.isOpen()) {
            // The close frame is written first and the channel is closed when that write
            // completes; if the channel is already closed, nothing is sent.
            channel.write(new CloseWebSocketFrame(statusCode, reason)).addListener(ChannelFutureListener.CLOSE);
        }

    }

    public int getCountUnansweredPing() {
        return countUnansweredPing.get();
    }

    public void setCountUnansweredPing(int countUnansweredPing) {
        this.countUnansweredPing.set(countUnansweredPing);
    }

    public String getClientIp() {
        String clientAddr = channel.getRemoteAddress().toString().substring(1);
        return clientAddr.substring(0, clientAddr.indexOf(":"));
    }

    public boolean isConnected() {
        return channel.isConnected();
    }
}
