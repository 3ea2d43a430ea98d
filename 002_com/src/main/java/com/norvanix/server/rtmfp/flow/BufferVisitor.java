/*
 * Routes the commands and media of one stream flow to the stream registry. The constructor fixes
 * the stream index once from the signature; onReader dispatches AMF commands, while the fragment
 * and flagged-data callbacks forward media to the current publication, if there is one. The
 * publication and the played name are the only state that changes, and disengage clears both
 * before each play, publish or closeStream and on destroy, so the flow is never publishing and
 * playing at once. Each reader copies a field into a local once, so a field cleared between its
 * check and its use is never dereferenced as null.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.amf.AMFReader;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.streams.Publication;
import com.norvanix.server.rtmfp.streams.StreamRegistry;
import com.norvanix.server.rtmfp.util.HexUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A NetStream flow: its signature is {@link #BUFFER_SIGNATURE} followed by the stream index that
 * createStream gave. It publishes (audio, video and data messages go to the publication) or plays
 * (subscribes the stream's writer) under that index, and leaves either on closeStream, on a new
 * play or publish, and when the flow ends.
 */
public class BufferVisitor extends RtmfpFlow {

    private static final Logger LOGGER = LoggerFactory.getLogger("BufferVisitor");

    /**
     * The NetConnection signature is these four bytes followed by 0x00, which this constructor
     * would read as index 0.
     */
    public static final byte[] BUFFER_SIGNATURE = {0x00, 0x54, 0x43, 0x04};
    public static final String BUFFER_NAME = "NetStream";
    /**
     * Kind that handleRaw compares the first 16 bits of a raw message against.
     */
    private static final short BOUND = 0x22;

    private final int index;
    private volatile Publication publication;
    private volatile String playName;

    public BufferVisitor(int flowId, byte[] signature, RtmfpClient client, Session session) {
        super(flowId, signature, BUFFER_NAME, client, session);
        int streamIndex = 0;
        // The index stays 0 when the signature lacks the prefix or has nothing after it; otherwise
        // the variable length integer right after the prefix is the index, so 00 54 43 04 01 gives
        // 1.
        if (HexUtil.isSignedBy(BUFFER_SIGNATURE, signature) && signature.length > BUFFER_SIGNATURE.length) {
            PacketBuffer reader = new PacketBuffer(signature);
            reader.skip(BUFFER_SIGNATURE.length);
            streamIndex = reader.readVarInt();
        }
        index = streamIndex;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void onReader(String name, AMFReader reader) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Command " + name + " on stream " + index + " flow " + flowId);
        }
        switch (name) {
            case "play": {
                // Releasing first means a second play on the same flow replaces the earlier
                // subscription instead of adding another.
                disengage();
                String stream = reader.read();
                // The start stays -2000 unless a numeric second argument follows; a non-number
                // argument keeps the default.
                double start = -2000;
                if (reader.available()) {
                    Object value = reader.read();
                    if (value instanceof Number) {
                        start = ((Number) value).doubleValue();
                    }
                }
                playName = stream;
                StreamRegistry.getInstance().subscribe(client, index, stream, flowWriter, start);
                break;
            }
            case "closeStream":
                disengage();
                break;
            case "publish": {
                disengage();
                String stream = reader.read();
                // A publish the registry refuses with an exception is only logged; the publication
                // is still null after disengage, so later media on this flow is dropped.
                try {
                    publication = StreamRegistry.getInstance().publish(client, index, stream, flowWriter);
                    publication.setFlowStream(this);
                } catch (Exception e) {
                    LOGGER.warn("Publication of " + stream + " on stream " + index + " refused: " + e.getMessage());
                }
                break;
            }
            default:
                // Any other command name is forwarded to the publication as a data message, but
                // only while publishing; otherwise it is logged and dropped.
                Publication current = publication;
                if (current != null) {
                    current.pushDataPacket(name, reader.getReader());
                } else {
                    LOGGER.warn("Message " + name + " unknown on stream " + index + " flow " + flowId);
                }
        }
    }

    @Override
    public void onFragment(int time, PacketBuffer data) {
        handleAudio(time, data);
    }

    @Override
    public void onMessageFragment(int time, PacketBuffer data) {
        handleVideo(time, data);
    }

    @Override
    public void onFlaggedData(byte type, PacketBuffer data) {
        handleRaw(type, data);
    }

    public void handleAudio(int time, PacketBuffer data) {
        Publication current = publication;
        if (current != null) {
            current.pushAudioPacket(time, data);
        }
    }

    public void handleVideo(int time, PacketBuffer data) {
        Publication current = publication;
        if (current != null) {
            current.pushVideoPacket(time, data);
        }
    }

    /**
     * A raw message starts with a 16-bit kind; 0x22 tells which stream the flow is bound to.
     */
    public void handleRaw(byte type, PacketBuffer data) {
        // Fewer than two bytes cannot hold the kind, so the message is dropped before readShort
        // could run past the data.
        if (data.remaining() < 2) {
            LOGGER.warn("Raw message of type " + type + " too short on stream " + index);
            return;
        }
        short kind = data.readShort();
        if (kind == BOUND) {
            // The two ints are read only for the log, and only when eight bytes remain for them.
            if (LOGGER.isDebugEnabled() && data.remaining() >= 8) {
                LOGGER.debug("Bound " + flowId + " : " + data.readInt() + " " + data.readInt());
            }
            return;
        }
        LOGGER.warn("Unknown raw message " + kind + " on stream " + index + " flow " + flowId);
    }

    /**
     * Each field is copied and set to null before its registry call, so a later disengage, such as
     * destroy after closeStream, finds nothing left to release.
     */
    private void disengage() {
        Publication current = publication;
        if (current != null) {
            publication = null;
            StreamRegistry.getInstance().unpublish(current.getName());
        }
        String played = playName;
        if (played != null) {
            playName = null;
            StreamRegistry.getInstance().unsubscribe(client, index, played);
        }
    }

    @Override
    public void destroy() {
        disengage();
        super.destroy();
    }
}
