/*
 * Netty 3 upstream handler that upgrades HTTP GET requests to WebSocket connections and then
 * routes incoming frames to per-channel CDNClient objects held in a shared CDNClients registry.
 * Before the upgrade, handleHttpRequest performs the handshake and registers a new client for the
 * channel. After it, handleWebSocketFrame answers close, ping and pong frames itself and parses
 * text frames as JSON into a CDNMessage for the registered client. Remote IPs are checked against
 * the security service when the channel is bound, and any caught exception closes the channel.
 */
package com.norvanix.cdn.transport.inbound;

import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.cdn.security.CDNSecurityService;
import com.norvanix.cdn.transport.JSONWrapper;
import com.norvanix.cdn.transport.inbound.client.CDNClient;
import com.norvanix.cdn.transport.inbound.client.CDNClients;

import java.net.InetSocketAddress;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WSServerHandler extends SimpleChannelUpstreamHandler {
    private static final Logger log = LoggerFactory.getLogger(WSServerHandler.class);

    /**
     * Appended to the request's Host header to form the location passed to the handshaker factory.
     */
    private static final String WEBSOCKET_PATH = "/websocket";
    /**
     * Selects the wss or ws scheme in getWebSocketLocation.
     */
    private final boolean useSsl;
    private final CDNClients clients;
    private final CDNSecurityService securityService;

    /**
     * Status sent in the close frame when the peer asks to close; 1000 is the WebSocket
     * normal-closure code.
     */
    private static final int NORMAL_DISCONNECT = 1000;

    public WSServerHandler(CDNClients clients, boolean ssl, CDNSecurityService securityService) {
        this.clients = clients;
        this.useSsl = ssl;
        this.securityService = securityService;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object msg = e.getMessage();
        if (log.isTraceEnabled())
            log.trace("messageReceived: " + msg);
        // Before the handshake the pipeline delivers HttpRequest objects and afterwards
        // WebSocketFrame objects; any other message type is ignored.
        if (msg instanceof HttpRequest) {
            handleHttpRequest(ctx, (HttpRequest) msg);
        } else if (msg instanceof WebSocketFrame) {
            handleWebSocketFrame(ctx, (WebSocketFrame) msg);
        }
    }

    @Override
    public void channelBound(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // The remote address is taken as an IP socket address, and only the host part, without the
        // port, goes to the security check.
        InetSocketAddress addr = (InetSocketAddress) ctx.getChannel().getRemoteAddress();
        String clientAddr = addr.getAddress().getHostAddress();

        if (log.isDebugEnabled()) log.debug("Channel bound " + ctx.getChannel().getRemoteAddress());

        if (!securityService.checkAllowedIp(clientAddr)) {
            if (log.isDebugEnabled())
                log.debug("IP address: " + clientAddr + " not allowed!");
            // A rejected address gets no response; its channel is only unbound.
            ctx.getChannel().unbind();
        }

    }

    private void handleHttpRequest(ChannelHandlerContext ctx, HttpRequest req) {

        if (log.isTraceEnabled())
            log.trace("handleHttpRequest: " + req);

        // Any method other than GET gets 403, and because the status isn't 200, sendHttpResponse
        // closes the connection after the write.
        if (req.getMethod() != HttpMethod.GET) {
            sendHttpResponse(ctx, req, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
            return;
        }
        // Favicon requests get a 404 instead of a handshake attempt.
        if (req.getUri().equals("/favicon.ico")) {
            DefaultHttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
            sendHttpResponse(ctx, req, res);
            return;
        }
        WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(
                getWebSocketLocation(req), null, false);
        WebSocketServerHandshaker handshaker = wsFactory.newHandshaker(req);
        // A null handshaker means the request's WebSocket version isn't supported, so the client
        // gets the unsupported-version response and no CDNClient is created.
        if (handshaker == null) {
            wsFactory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
            log.debug("Sending unsupported websocket version response to: " + req.getUri());
        } else {
            // The client is registered as soon as the handshake write starts, without waiting for
            // its future, so addClient and the listener's onConnection may run while the handshake
            // response is still in flight.
            handshaker.handshake(ctx.getChannel(), req).addListener(WebSocketServerHandshaker.HANDSHAKE_LISTENER);
            clients.addClient(new CDNClient(ctx.getChannel(), clients));

        }
    }

    private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {

        if (log.isTraceEnabled())
            log.trace("handleWebSocketFrame: " + frame);

        // A registered client replies with its own 1000 close frame and the channel closes once
        // that write completes; a channel with no client is closed at once.
        if (frame instanceof CloseWebSocketFrame) {
            CDNClient client = clients.getClient(ctx.getChannel());

            if (client != null) {
                client.disconnect(NORMAL_DISCONNECT, "Normal disconnect");
            } else {
                ctx.getChannel().close();
            }
            return;
        }
        if (frame instanceof PongWebSocketFrame) {
            // Resets this channel's unanswered-ping counter to zero so the keepalive thread won't
            // drop it.
            clients.handlePong(ctx.getChannel());
            return;
        }
        if (frame instanceof PingWebSocketFrame) {
            // Pings are answered here with a pong that echoes the same payload; the client
            // registry is not involved.
            ctx.getChannel().write(new PongWebSocketFrame(frame.getBinaryData()));
            return;
        }

        // Any other frame type is logged and thrown, and Netty passes the exception to
        // exceptionCaught, which closes the channel.
        if (!(frame instanceof TextWebSocketFrame)) {
            log.error(String.format("%s frame types not supported", frame.getClass()
                    .getName()), new Exception());
            throw new UnsupportedOperationException(String.format("%s frame types not supported", frame.getClass()
                    .getName()));
        }

        // Text frames on a channel with no registered client are still parsed, then dropped.
        CDNMessage message = JSONWrapper.getInstance().wrap(((TextWebSocketFrame) frame).getText(), CDNMessage.class);

        CDNClient client = clients.getClient(ctx.getChannel());

        if (client != null) {
            client.receive(message);
        }

    }

    private static void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
        if (log.isTraceEnabled())
            log.trace("sendHttpResponse req: " + req + " res: " + res);
        // Non-200 responses carry their status line as a UTF-8 body with a matching
        // Content-Length, for example "403 Forbidden".
        if (res.getStatus().getCode() != 200) {
            res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
            HttpHeaders.setContentLength(res, res.getContent().readableBytes());
        }
        ChannelFuture f = ctx.getChannel().write(res);
        // The connection is closed after the write unless the request is keep-alive and the status
        // is 200; this class only sends 403 and 404, so each of its responses closes the
        // connection.
        if (!HttpHeaders.isKeepAlive(req) || res.getStatus().getCode() != 200) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        Throwable t = e.getCause();
        // The stack trace is attached to the warning only when debug logging is on.
        log.warn("Close channel " + ctx.getChannel() + " because: " + t.getClass().getCanonicalName() + " '" + t.getMessage() + "'", log.isDebugEnabled() ? t : null);
        if (log.isDebugEnabled()) {
            log.debug("Close channel trace", t);
        }

        // Close is attempted only while the channel is still open, so an exception on a channel
        // that is already closing does not trigger a second close.
        if (ctx.getChannel().isOpen()) {
            ctx.getChannel().close();
        } else {
            log.info("Channel already closed, do nothing");
        }
    }

    private String getWebSocketLocation(HttpRequest req) {
        if (useSsl) {
            return "wss://" + req.getHeader(HttpHeaders.Names.HOST) + WEBSOCKET_PATH;
        } else {
            return "ws://" + req.getHeader(HttpHeaders.Names.HOST) + WEBSOCKET_PATH;
        }
    }
}
