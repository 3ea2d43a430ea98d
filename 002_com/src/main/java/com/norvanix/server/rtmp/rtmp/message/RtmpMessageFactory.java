/*
 * Static builders for the command, control and data messages the client and server send. Messages
 * tied to a media stream go through onStream, which stamps the stream id in the header; the rest
 * keep the header stream id that the message constructor set.
 */
package com.norvanix.server.rtmp.rtmp.message;

import com.norvanix.server.remote.rtmp.PlayMetaData;
import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.client.RtmpOptions;
import com.norvanix.server.rtmp.rtmp.amf.Amf0;

/**
 * Builds the messages the RTMP client and server send.
 */
public final class RtmpMessageFactory {

    private RtmpMessageFactory() {
    }

    public static RtmpMessage connect(RtmpOptions options) {
        // connect uses transaction 1, and its command object comes from the options' connect
        // params.
        return new CommandMessage("connect", 1, options.getConnectParams());
    }

    public static RtmpMessage createStream(double transactionId) {
        // The caller supplies the transaction id so it can match the _result that carries the new
        // stream id.
        return new CommandMessage("createStream", transactionId, null);
    }

    public static RtmpMessage publish(String streamName, int streamId) {
        // live is the publish type argument that follows the stream name.
        return onStream(new CommandMessage("publish", 0, null, streamName, "live"), streamId);
    }

    public static RtmpMessage play(String streamName, int streamId) {
        return onStream(new CommandMessage("play", 0, null, streamName), streamId);
    }

    public static RtmpMessage unpublish(String streamName) {
        return new CommandMessage("FCUnpublish", 0, null, streamName);
    }

    public static RtmpMessage deleteStream(int streamId) {
        // The id goes out as a double because AMF0 numbers are doubles; the server's deleteStream
        // handling reads it back as any Number.
        return new CommandMessage("deleteStream", 0, null, (double) streamId);
    }

    public static RtmpMessage closeConnection() {
        return new CommandMessage("close", 0, null);
    }

    public static RtmpMessage windowAckSize(int size) {
        return new ProtocolMessage(MessageType.WINDOW_ACK_SIZE, size);
    }

    /**
     * @param dataFrame true for the publisher's "@setDataFrame" form, false for the "onMetaData"
     *                  form that players get
     */
    public static RtmpMessage createMetaData(int streamId, PlayMetaData metaData, boolean dataFrame) {
        // With dataFrame the values are @setDataFrame, onMetaData and the map; without it they are
        // just onMetaData and the map, so the map is the third or the second value.
        RtmpDataMessage message = dataFrame
                ? new RtmpDataMessage("@setDataFrame", "onMetaData", metaData.toMap())
                : new RtmpDataMessage("onMetaData", metaData.toMap());
        return onStream(message, streamId);
    }

    public static RtmpMessage onStatus(int streamId, String level, String code, String description) {
        return onStream(new CommandMessage("onStatus", 0, null,
                Amf0.object("level", level, "code", code, "description", description)), streamId);
    }

    /**
     * Sets the header's stream id and returns the same message, so calls can be wrapped inline.
     */
    private static RtmpMessage onStream(RtmpMessage message, int streamId) {
        message.getHeader().setStreamId(streamId);
        return message;
    }
}
