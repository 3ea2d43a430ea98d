/*
 * Serves one RTMP client connection from decoded messages, dispatching commands by name. A connect
 * must come first: it creates the RtmpFlashClient, announces window, peer bandwidth and chunk
 * size, and answers once the application decides; any other command before it closes the channel.
 * Streams the client publishes are kept in published and those it plays in playing, both keyed by
 * message stream id. Media and data are passed on only for ids in published. closeStream is the
 * single teardown path, used by deleteStream, closeStream and channel close.
 */
package com.norvanix.server.rtmp.rtmp.server;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.rtmfp.client.IStreamPromise;
import com.norvanix.server.rtmp.connection.RtmpConnection;
import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.amf.Amf0;
import com.norvanix.server.rtmp.rtmp.message.ChunkSizeMessage;
import com.norvanix.server.rtmp.rtmp.message.CommandMessage;
import com.norvanix.server.rtmp.rtmp.message.ControlMessage;
import com.norvanix.server.rtmp.rtmp.message.MediaMessage;
import com.norvanix.server.rtmp.rtmp.message.ProtocolMessage;
import com.norvanix.server.rtmp.rtmp.message.RtmpDataMessage;
import com.norvanix.server.rtmp.rtmp.message.RtmpMessageFactory;
import com.norvanix.server.rtmp.rtmp.server.client.RtmpFlashClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One RTMP client connection of the server. connect, publish and play go to the connection's
 * RtmpFlashClient, that is to the application handlers; the stream a client publishes, and the
 * streams it plays, are ServerStreams of the RtmpStreamManager. Other commands are remote calls
 * of the application.
 */
public class RtmpServerHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(RtmpServerHandler.class);
    /**
     * Used both as the window acknowledgement size and as the peer bandwidth sent on connect.
     */
    private static final int WINDOW_SIZE = 2500000;
    /**
     * Chunk size announced to the client right after connect.
     */
    private static final int CHUNK_SIZE = 4096;

    /**
     * Null until the first connect; a repeated connect replaces it.
     */
    private RtmpFlashClient client;
    /**
     * Last stream id handed out by createStream; ids start at 1 and are not reused within the
     * connection.
     */
    private int lastStreamId;
    /**
     * Concurrent maps, because the publish callback can fill published on whatever thread
     * completes the application's future, while message and close events read and remove entries.
     */
    private final Map<Integer, ServerStream> published = new ConcurrentHashMap<>();
    /**
     * A player is entered here before the application answers, so closing the stream reaches it
     * even if created never ran.
     */
    private final Map<Integer, PlayPromise> playing = new ConcurrentHashMap<>();

    /**
     * Outcome of a play request: the name the application gives is the ServerStream the player
     * is added to (or, when unsubscribing, removed from).
     */
    private class PlayPromise implements IStreamPromise {
        private final Channel channel;
        private final int streamId;
        private final String name;
        /**
         * Set by the first created call; a later call made while it is set counts as the
         * unsubscribe and removes the player instead.
         */
        private boolean subscribed;
        /**
         * The stream the player joined, null until created has run; closeStream uses it to detach
         * the player.
         */
        private ServerStream stream;

        PlayPromise(Channel channel, int streamId, String name) {
            this.channel = channel;
            this.streamId = streamId;
            this.name = name;
        }

        @Override
        public int getId() {
            return streamId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void created(String actualName) {
            // An actual name given by the application replaces the requested one; without it the
            // requested name is used.
            String streamName = actualName != null ? actualName : name;
            if (subscribed) {
                // Unsubscribe path: looks the stream up by name and does nothing when it is gone.
                ServerStream current = RtmpStreamManager.getInstance().getStream(streamName);
                if (current != null) {
                    current.removePlayer(channel);
                }
                return;
            }
            subscribed = true;
            stream = RtmpStreamManager.getInstance().attach(streamName, new RtmpConnection());
            // Stream Begin and the Reset and Start statuses are written before addPlayer, so they
            // are queued ahead of anything written after the player joins.
            channel.write(new ControlMessage(ControlMessage.STREAM_BEGIN, streamId));
            channel.write(RtmpMessageFactory.onStatus(streamId, "status", "NetStream.Play.Reset", "Playing and resetting " + name));
            channel.write(RtmpMessageFactory.onStatus(streamId, "status", "NetStream.Play.Start", "Started playing " + name));
            stream.addPlayer(channel, streamId);
        }

        @Override
        public void notFound() {
            // Both failure answers only write a status; the promise stays in playing until its
            // stream is closed.
            channel.write(RtmpMessageFactory.onStatus(streamId, "error", "NetStream.Play.StreamNotFound", "Stream not found - " + name));
        }

        @Override
        public void failed() {
            channel.write(RtmpMessageFactory.onStatus(streamId, "error", "NetStream.Play.Failed", "Not authorized to play " + name));
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        RtmpMessage message = (RtmpMessage) e.getMessage();
        Channel channel = ctx.getChannel();
        // The header stream id routes data and media to the matching published stream.
        int streamId = message.getHeader().getStreamId();
        switch (message.getHeader().getType()) {
            case COMMAND_AMF0:
                onCommand(channel, (CommandMessage) message);
                break;
            case METADATA_AMF0:
                onData(streamId, (RtmpDataMessage) message);
                break;
            case AUDIO:
                // Media for ids not in published is dropped. This also covers anything sent before
                // connect, since published is only filled once client exists.
                ServerStream audioStream = published.get(streamId);
                if (audioStream != null) {
                    client.onAudioPacket(audioStream, message.getHeader().getTimestamp(), ((MediaMessage) message).getData());
                }
                break;
            case VIDEO:
                ServerStream videoStream = published.get(streamId);
                if (videoStream != null) {
                    client.onVideoPacket(videoStream, message.getHeader().getTimestamp(), ((MediaMessage) message).getData());
                }
                break;
            case CONTROL:
                ControlMessage control = (ControlMessage) message;
                // Only ping requests are answered, by echoing the request's values in a ping
                // response; other control events are ignored.
                if (control.getEventType() == ControlMessage.PING_REQUEST) {
                    channel.write(new ControlMessage(ControlMessage.PING_RESPONSE, control.getValues()));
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
        double transaction = command.getTransactionId();
        // connect is handled at any time, even after an earlier one.
        if ("connect".equals(name)) {
            connect(channel, command);
        } else if (client == null) {
            log.warn("Command " + name + " before connect, close " + channel);
            channel.close();
        } else if ("createStream".equals(name)) {
            // The pre-increment gives 1.0 for the first createStream and 2.0 for the next, sent as
            // a double in the _result for the caller's transaction.
            channel.write(new CommandMessage("_result", transaction, null, (double) ++lastStreamId));
        } else if ("publish".equals(name)) {
            // String.valueOf turns a missing stream name argument into the text null rather than
            // failing.
            publish(channel, command.getHeader().getStreamId(), String.valueOf(command.getArgument(0)));
        } else if ("play".equals(name)) {
            int streamId = command.getHeader().getStreamId();
            PlayPromise promise = new PlayPromise(channel, streamId, String.valueOf(command.getArgument(0)));
            // The promise is registered before the application is asked, so closeStream can find
            // it even if no answer ever comes.
            playing.put(streamId, promise);
            client.onSubscribe(promise);
        } else if ("deleteStream".equals(name)) {
            Object id = command.getArgument(0);
            if (id instanceof Number) {
                // Non-numeric ids are ignored.
                closeStream(((Number) id).intValue());
            }
        } else if ("closeStream".equals(name)) {
            // Unlike deleteStream, closeStream names the stream by the message header.
            closeStream(command.getHeader().getStreamId());
        } else if ("close".equals(name)) {
            // the client's closeConnection: its streams go with the channel
            channel.close();
        } else if ("releaseStream".equals(name) || "FCPublish".equals(name) || "FCUnpublish".equals(name)
                || "FCSubscribe".equals(name) || "getStreamLength".equals(name)) {
            // These commands are only acknowledged, with an empty _result when the client waits
            // for one; transaction 0 gets no reply.
            if (transaction > 0) {
                channel.write(new CommandMessage("_result", transaction, null));
            }
        } else {
            // Any other name becomes a remote call into the application.
            call(channel, command);
        }
    }

    /**
     * The first argument after the command object, when the client sends one, is its connection
     * object; a plain RTMP client gets one with the application name as the application key.
     */
    @SuppressWarnings("unchecked")
    private void connect(Channel channel, CommandMessage command) {
        // A missing or non-map command object becomes an empty map, so app reads as the text null.
        Map<String, Object> params = command.getCommandObject() instanceof Map
                ? (Map<String, Object>) command.getCommandObject() : new HashMap<>();
        String app = String.valueOf(params.get("app"));
        Map<String, Object> connection;
        if (command.getArgument(0) instanceof Map) {
            connection = (Map<String, Object>) command.getArgument(0);
        } else {
            connection = new HashMap<>();
            // The query is cut from the app name, so an app of live?x=1 gives the key live.
            connection.put("appKey", app.contains("?") ? app.substring(0, app.indexOf('?')) : app);
        }
        client = new RtmpFlashClient(channel);
        client.setPageUrl((String) params.get("pageUrl"));
        client.setInternalUrl((String) params.get("swfUrl"));
        // Window, peer bandwidth and chunk size go out before the application decides, so they
        // precede the connect answer.
        channel.write(RtmpMessageFactory.windowAckSize(WINDOW_SIZE));
        channel.write(new ProtocolMessage(MessageType.SET_PEER_BW, WINDOW_SIZE));
        channel.write(new ChunkSizeMessage(CHUNK_SIZE));
        double transaction = command.getTransactionId();
        // The reply is sent when the application's future completes, on whichever thread completes
        // it; a null or false answer, or an error, rejects the connection.
        client.onConnection(new CallArguments(TransferObject.create(connection))).whenComplete((allowed, error) -> {
            if (error == null && Boolean.TRUE.equals(allowed)) {
                channel.write(new CommandMessage("_result", transaction,
                        Amf0.object("fmsVer", "FMS/3,5,7,7009", "capabilities", 31.0),
                        Amf0.object("level", "status", "code", "NetConnection.Connect.Success",
                                "description", "Connection succeeded.", "objectEncoding", 0.0)));
            } else {
                log.info("Connection of " + channel + " to " + app + " rejected");
                // The rejection is written first, and the channel closes once that write
                // completes, so the client still receives it.
                channel.write(new CommandMessage("_error", transaction, null,
                        Amf0.object("level", "error", "code", "NetConnection.Connect.Rejected",
                                "description", "Connection rejected"))).addListener(ChannelFutureListener.CLOSE);
            }
        });
    }

    private void publish(Channel channel, int streamId, String fullName) {
        // Splits at the first '?': cam?k=1 gives name cam and query k=1, and a name without '?'
        // gets a null query.
        int query = fullName.indexOf('?');
        String name = query < 0 ? fullName : fullName.substring(0, query);
        ServerStream stream = new ServerStream(name, query < 0 ? null : fullName.substring(query + 1), channel);
        client.onPublish(stream).whenComplete((allowed, error) -> {
            // Three conditions must hold: no error, an answer of TRUE, and acceptance by the
            // stream manager. Only then does the id enter published, so media for it is dropped
            // until that point.
            if (error == null && Boolean.TRUE.equals(allowed) && RtmpStreamManager.getInstance().publish(stream)) {
                published.put(streamId, stream);
                channel.write(new ControlMessage(ControlMessage.STREAM_BEGIN, streamId));
                channel.write(RtmpMessageFactory.onStatus(streamId, "status", "NetStream.Publish.Start", stream.getName() + " is now published"));
            } else {
                log.info("Publish of " + name + " refused" + (error == null ? "" : ": " + error), error);
                // Every refusal, whatever its reason, is reported to the client as BadName.
                channel.write(RtmpMessageFactory.onStatus(streamId, "error", "NetStream.Publish.BadName", "Can't publish " + name));
            }
        });
    }

    private void onData(int streamId, RtmpDataMessage message) {
        // Data for streams this connection does not publish is ignored.
        ServerStream stream = published.get(streamId);
        if (stream == null) {
            return;
        }
        List<Object> values = message.getValues();
        // A leading @setDataFrame is skipped. For @setDataFrame, onMetaData, map the start is 1
        // and the map sits at index 2; for onMetaData, map the start is 0 and the map sits at 1.
        int start = "@setDataFrame".equals(message.getName()) ? 1 : 0;
        if (values.size() > start + 1 && "onMetaData".equals(values.get(start)) && values.get(start + 1) instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> metaData = (Map<String, Object>) values.get(start + 1);
            // Only a map in the expected place updates the stream's play metadata; the message is
            // passed on either way.
            stream.getPlayMetaData().apply(metaData);
        }
        // Each encode call builds a new buffer, so the second call is read into the array sized
        // from the first, giving the message's AMF0 bytes.
        byte[] data = new byte[message.encode().readableBytes()];
        message.encode().readBytes(data);
        client.onDataPacket(stream, String.valueOf(values.isEmpty() ? null : values.get(start)), data);
    }

    private void call(Channel channel, CommandMessage command) {
        // The arguments are copied so the application gets its own list.
        List<Object> arguments = new ArrayList<>(command.getArguments());
        try {
            // Only RuntimeException is caught, and a result or failure is replied to only when the
            // transaction id is above 0.
            Object result = client.executeMessage(command.getName(), new CallArguments(arguments));
            if (command.getTransactionId() > 0) {
                channel.write(new CommandMessage("_result", command.getTransactionId(), null, result));
            }
        } catch (RuntimeException e) {
            // The exception message, or the text null, becomes the error description.
            log.warn("Call " + command.getName() + " failed: " + e);
            if (command.getTransactionId() > 0) {
                channel.write(new CommandMessage("_error", command.getTransactionId(), null,
                        Amf0.object("level", "error", "code", "NetConnection.Call.Failed", "description", String.valueOf(e.getMessage()))));
            }
        }
    }

    private void closeStream(int streamId) {
        // A stream id can be in both maps, so both are checked; removing the entry first makes a
        // repeated call for the same id a no-op.
        ServerStream stream = published.remove(streamId);
        if (stream != null) {
            // The application is told before the stream leaves the manager.
            client.onUnpublish(stream);
            RtmpStreamManager.getInstance().remove(stream);
        }
        PlayPromise promise = playing.remove(streamId);
        if (promise != null) {
            // Null when the application never called created, so there is no player to detach.
            if (promise.stream != null) {
                promise.stream.removePlayer(promise.channel);
            }
            client.onUnsubscribe(promise);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Keys are copied because closeStream removes entries during the loop; published streams
        // are closed before played ones.
        for (Integer streamId : new ArrayList<>(published.keySet())) {
            closeStream(streamId);
        }
        for (Integer streamId : new ArrayList<>(playing.keySet())) {
            closeStream(streamId);
        }
        // The application hears of the disconnect only if a connect created a client.
        if (client != null) {
            client.onDisconnection("Disconnected");
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.warn("RTMP connection " + ctx.getChannel() + " failed", e.getCause());
        // Closing the channel leads to channelClosed, which releases the connection's streams.
        ctx.getChannel().close();
    }
}
