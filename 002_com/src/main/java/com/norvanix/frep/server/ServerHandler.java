/*
 * Handles each accepted channel: it registers a session on open, removes it on close, and admits
 * traffic only after a valid handshake. The first packet on an unauthorized channel must be a
 * handshake that SessionManager verifies; anything else, or a failed check, closes the channel.
 * Once the channel is authorized, every packet goes to the session, which hands it to the
 * DatabaseManager.
 */
package com.norvanix.frep.server;

import com.norvanix.packet.AbstractPacket;
import com.norvanix.packet.PacketType;
import com.norvanix.packet.handshake.HandshakePacket;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FREP server handler
 */
public class ServerHandler extends SimpleChannelHandler {
    private static final Logger log = LoggerFactory.getLogger(ServerHandler.class);

    private final SessionManager sessionManager;

    public ServerHandler(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Message received " + e.getMessage());
        }
        ClientSession session = sessionManager.getSession(ctx.getChannel());
        // No session means the manager was stopped when the channel opened or the session was
        // already removed, so the connection is dropped.
        if (session == null) {
            ctx.getChannel().close();
            return;
        }
        if (session.isAuthorized()) {
            session.send((AbstractPacket<?>) e.getMessage());
        } else {
            AbstractPacket msg = (AbstractPacket) e.getMessage();
            if (!msg.getType().equals(PacketType.HANDSHAKE)) {
                session.close();
            } else {
                // The cast assumes that a packet of type HANDSHAKE is a HandshakePacket. A wrong
                // signature or a missing attribute returns false.
                if (!sessionManager.authorize(session, (HandshakePacket) msg)) {
                    log.warn("Failed to authorized client " + session.getAddress());
                    session.close();
                }
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // Any pipeline error closes the channel, which in turn removes its session.
        e.getChannel().close();
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
        sessionManager.createSession(ctx.getChannel());
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        sessionManager.removeSession(ctx.getChannel());
    }
}
