/*
 * Runs the RTMP command sequence after the handshake and routes what the server sends back. The
 * sequence is connect, then createStream, then publish or play. Incoming messages are sorted by
 * header type: commands move the sequence along, pings and window acknowledgements are answered at
 * once, and audio, video, metadata and chunk-size messages go to the connection's session. Command
 * replies are matched by name and by the transaction ids in the two constants. Each failure path,
 * including a closed channel or an exception, ends in RtmpConnection.close.
 */
package com.norvanix.server.remote.rtmp;

import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.RtmpMetaData;
import com.norvanix.server.rtmp.rtmp.message.CommandMessage;
import com.norvanix.server.rtmp.rtmp.message.ControlMessage;
import com.norvanix.server.rtmp.rtmp.message.ProtocolMessage;
import com.norvanix.server.rtmp.rtmp.message.RtmpMessageFactory;

import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the client side of an RTMP connection once the handshake is done: connect (with the
 * adobe authmod exchange when the server asks for it), createStream, then publish or play as the
 * connection's role says. Media and data read while playing go to the connection's session.
 */
public class RtmpHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(RtmpHandler.class);
    /**
     * Transaction ids are compared with ==, so a _result or _error counts only when its id equals
     * one of these values exactly.
     */
    private static final double CONNECT_TRANSACTION = 1;
    private static final double CREATE_STREAM_TRANSACTION = 2;

    private final RtmpConnection connection;
    /**
     * Set from the server's window acknowledgement size and echoed straight back; nothing else in
     * this class reads it.
     */
    private int bytesReadWindow;

    public RtmpHandler(RtmpConnection connection) {
        this.connection = connection;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        log.info("Handshake done, connect " + connection.getOptions().getDisplayName());
        // Opens the command sequence. The reply is recognized in onCommand as a _result or _error
        // carrying CONNECT_TRANSACTION.
        ctx.getChannel().write(RtmpMessageFactory.connect(connection.getOptions()));
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        RtmpMessage message = (RtmpMessage) e.getMessage();
        Channel channel = ctx.getChannel();
        switch (message.getHeader().getType()) {
            case COMMAND_AMF0:
                onCommand(channel, (CommandMessage) message);
                break;
            case CONTROL:
                ControlMessage control = (ControlMessage) message;
                // Only ping requests are handled. The request's values are echoed back unchanged,
                // and any other control event is ignored.
                if (control.getEventType() == ControlMessage.PING_REQUEST) {
                    channel.write(new ControlMessage(ControlMessage.PING_RESPONSE, control.getValues()));
                    connection.keepaliveReceived();
                }
                break;
            case WINDOW_ACK_SIZE:
                bytesReadWindow = ((ProtocolMessage) message).getValue();
                channel.write(RtmpMessageFactory.windowAckSize(bytesReadWindow));
                break;
            case AUDIO:
            case VIDEO:
            case METADATA_AMF0:
            case CHUNK_SIZE:
                // These messages are dropped while the connection has no session.
                if (connection.getSession() != null) {
                    connection.getSession().writeMessage(message);
                }
                break;
            default:
                if (log.isDebugEnabled()) {
                    log.debug("Skip " + message);
                }
        }
    }

    private void onCommand(Channel channel, CommandMessage command) {
        if (log.isDebugEnabled()) {
            log.debug("Command " + command);
        }
        String name = command.getName();
        if ("_result".equals(name) && command.getTransactionId() == CONNECT_TRANSACTION) {
            // The first argument of the connect _result holds the server's properties. A missing
            // or non-map argument gives an empty map.
            connection.applyOptions(new RtmpMetaData(asMap(command.getArgument(0))));
            channel.write(RtmpMessageFactory.createStream(CREATE_STREAM_TRANSACTION));
        } else if ("_result".equals(name) && command.getTransactionId() == CREATE_STREAM_TRANSACTION) {
            // The createStream _result carries the new stream id as a number. Publish or play must
            // name this id.
            int streamId = ((Number) command.getArgument(0)).intValue();
            connection.setStreamId(streamId);
            String streamName = connection.getOptions().getStreamName();
            if (PublisherRole.PUBLISHER.equals(connection.getRole())) {
                channel.write(RtmpMessageFactory.publish(streamName, streamId));
            } else {
                channel.write(RtmpMessageFactory.play(streamName, streamId));
            }
        } else if ("_error".equals(name) && command.getTransactionId() == CONNECT_TRANSACTION) {
            onConnectError(asMap(command.getArgument(0)));
        } else if ("onStatus".equals(name)) {
            onStatus(asMap(command.getArgument(0)));
        }
    }

    /**
     * adobe authmod: the first refusal asks for the user ("?authmod=adobe&user="), the second
     * carries salt, challenge and opaque for the digest; "authfailed" ends it.
     */
    private void onConnectError(Map<String, Object> info) {
        // A missing description becomes the text "null", which matches none of the tests below and
        // so closes the connection with that text.
        String description = String.valueOf(info.get("description"));
        log.warn("Connect refused: " + info);
        // A description with authmod=adobe but without reason=needauth is the first refusal, and
        // it is answered with doAuth(null). A reply with reason=needauth moves on to the digest
        // step. Any authmod text containing authfailed closes the connection as AUTH_FAILED.
        if (description.contains("authmod=adobe") && !description.contains("authfailed")) {
            if (description.contains("reason=needauth")) {
                // Takes everything after the first '?'. For
                // "...?reason=needauth&user=u&salt=s&challenge=c&opaque=o", params is
                // "reason=needauth&user=u&salt=s&challenge=c&opaque=o", so salt becomes "s".
                String params = description.substring(description.indexOf('?') + 1);
                String opaque = param(params, "opaque");
                String salt = param(params, "salt");
                String challenge = param(params, "challenge");
                DigestAuth auth = new DigestAuth(connection, opaque, salt, challenge);
                connection.doAuth(auth.buildAuthString());
            } else {
                connection.doAuth(null);
            }
        } else if (description.contains("authmod")) {
            connection.close(PublisherState.AUTH_FAILED, description);
        } else {
            connection.close(description);
        }
    }

    private void onStatus(Map<String, Object> info) {
        String code = String.valueOf(info.get("code"));
        log.info("Status " + code + " for " + connection.getOptions().getDisplayName());
        // Only a publish or play start marks the connection as connected. Other status codes that
        // are not failures are just logged.
        if ("NetStream.Publish.Start".equals(code) || "NetStream.Play.Start".equals(code)) {
            connection.connected();
        } else if ("error".equals(info.get("level")) || code.endsWith(".Failed") || code.endsWith("StreamNotFound")
                || "NetStream.Publish.BadName".equals(code)) {
            connection.close(code);
        }
    }

    private static String param(String params, String name) {
        for (String pair : params.split("&")) {
            // Appending "=" makes the key match whole, so "salt" does not pick up a pair such as
            // "saltx=1". For "opaque=o1", substring(7) returns "o1". A key that is absent yields
            // null.
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new java.util.HashMap<>();
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        connection.close("Connection closed");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.error("RTMP connection error " + connection.getOptions().getDisplayName(), e.getCause());
        // Closing the channel leads Netty to fire channelClosed, which then closes the connection.
        ctx.getChannel().close();
    }
}
