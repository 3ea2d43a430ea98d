/*
 * Builds RTMP messages out of a chunked byte stream, and keeps state across calls in the current
 * chunk size and a map from chunk stream id to ChunkStream. Each decode call reads at most one
 * chunk. If the buffer does not yet hold the whole chunk, reset() rewinds to the mark and returns
 * null, so the same bytes are read again once more arrive. Stream state changes only after the
 * whole chunk is known to be present. A finished payload goes through create() and then the
 * message's own decode. Set Chunk Size and Abort messages update the decoder's state before they
 * are passed on.
 */
package com.norvanix.server.rtmp.rtmp;

import com.norvanix.server.rtmp.rtmp.message.ChunkSizeMessage;
import com.norvanix.server.rtmp.rtmp.message.ProtocolMessage;
import com.norvanix.server.rtmp.rtmp.message.AudioPacket;
import com.norvanix.server.rtmp.rtmp.message.CommandMessage;
import com.norvanix.server.rtmp.rtmp.message.ControlMessage;
import com.norvanix.server.rtmp.rtmp.message.RtmpDataMessage;
import com.norvanix.server.rtmp.rtmp.message.UnknownMessage;
import com.norvanix.server.rtmp.rtmp.message.VideoPacket;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads RTMP chunks (after the handshake) and passes on each message once all its chunks are in.
 * Each chunk stream keeps the last header fields, so that the compressed chunk header types 1, 2
 * and 3 can be filled in. The chunk size starts at 128 and follows the peer's Set Chunk Size.
 */
public class RtmpDecoder extends FrameDecoder {

    private static final Logger log = LoggerFactory.getLogger(RtmpDecoder.class);
    public static final int DEFAULT_CHUNK_SIZE = 128;

    /**
     * Incoming chunk size; it applies to every chunk read after a Set Chunk Size message has been
     * decoded.
     */
    private int chunkSize = DEFAULT_CHUNK_SIZE;
    private final Map<Integer, ChunkStream> chunkStreams = new HashMap<>();

    /**
     * Header state of one chunk stream and the message it is assembling.
     */
    private static class ChunkStream {
        /**
         * Absolute timestamp of the message being assembled or last assembled on this chunk
         * stream.
         */
        int timestamp;
        /**
         * Last delta from a type 1 or 2 header; a type 3 chunk that starts a new message adds it
         * again.
         */
        int delta;
        int length;
        int typeId;
        int streamId;
        /**
         * Kept so that type 3 chunks know whether a 4-byte extended timestamp follows their basic
         * header.
         */
        boolean extended;
        /**
         * Null between messages; non-null means a message has been partly assembled.
         */
        ChannelBuffer payload;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer in) {
        // Marks the start of the chunk so that reset() can rewind to it.
        in.markReaderIndex();
        int first = in.readUnsignedByte();
        // The top two bits give the header format and the low six give the chunk stream id; for
        // example, 0x43 gives fmt 1 and csid 3.
        int fmt = first >> 6;
        int csid = first & 0x3F;
        if (csid == 0) {
            if (!in.readable()) {
                return reset(in);
            }
            // An id field of 0 means a one-byte extension; a second byte of 10 gives csid 74.
            csid = 64 + in.readUnsignedByte();
        } else if (csid == 1) {
            if (in.readableBytes() < 2) {
                return reset(in);
            }
            csid = 64 + in.readUnsignedByte();
            // An id field of 1 means two extension bytes, low byte first; bytes 0x10 and 0x01 give
            // 64 + 16 + 256 = 336.
            csid += in.readUnsignedByte() << 8;
        }
        int headerLength = fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
        if (in.readableBytes() < headerLength) {
            return reset(in);
        }
        // An unseen chunk stream is created even for a compressed header, and its fields then
        // start from zero.
        ChunkStream cs = chunkStreams.get(csid);
        if (cs == null) {
            if (fmt != 0) {
                log.warn("Chunk type " + fmt + " on new chunk stream " + csid);
            }
            cs = new ChunkStream();
            chunkStreams.put(csid, cs);
        }
        // Fields that the header format leaves out keep the chunk stream's previous values.
        int timeField = 0;
        int length = cs.length;
        int typeId = cs.typeId;
        int streamId = cs.streamId;
        if (fmt <= 2) {
            timeField = in.readUnsignedMedium();
        }
        if (fmt <= 1) {
            length = in.readUnsignedMedium();
            typeId = in.readUnsignedByte();
        }
        if (fmt == 0) {
            // The message stream id is little-endian on the wire, unlike the other header fields.
            streamId = Integer.reverseBytes(in.readInt());
        }
        // Formats 0 to 2 mark an extended timestamp with 0xFFFFFF; format 3 takes the flag from
        // the previous header on the chunk stream.
        boolean extended = fmt <= 2 ? timeField == 0xFFFFFF : cs.extended;
        if (extended) {
            if (in.readableBytes() < 4) {
                return reset(in);
            }
            int extendedTime = in.readInt();
            // On a type 3 chunk the extended field is read and discarded, because the timing comes
            // from the stored state.
            if (fmt <= 2) {
                timeField = extendedTime;
            }
        }
        // Formats 0 to 2 always begin a new message; format 3 continues an unfinished payload, or
        // else starts a new message with the stored header.
        boolean newMessage = fmt <= 2 || cs.payload == null;
        int received = newMessage ? 0 : cs.payload.readableBytes();
        // With a length of 300 and a chunk size of 128, successive chunks carry 128, 128 and 44
        // bytes.
        int toRead = Math.min(chunkSize, length - received);
        if (in.readableBytes() < toRead) {
            return reset(in);
        }

        // the whole chunk is here: the stream state may change now
        if (newMessage) {
            // Format 0 carries an absolute time, while formats 1 and 2 carry a delta; from
            // timestamp 1000, a type 1 delta of 40 gives 1040, and a following new message with a
            // type 3 header gives 1080.
            if (fmt == 0) {
                cs.timestamp = timeField;
                cs.delta = 0;
            } else if (fmt <= 2) {
                cs.delta = timeField;
                cs.timestamp += timeField;
            } else {
                cs.timestamp += cs.delta;
            }
            // Math.max keeps the capacity positive for a zero-length message.
            cs.payload = ChannelBuffers.dynamicBuffer(Math.max(length, 1));
        }
        cs.length = length;
        cs.typeId = typeId;
        cs.streamId = streamId;
        cs.extended = extended;
        in.readBytes(cs.payload, toRead);
        // The payload is still short: null is returned with the bytes consumed, so FrameDecoder
        // goes on to the next chunk in the buffer.
        if (cs.payload.readableBytes() < length) {
            return null;
        }

        RtmpHeader header = new RtmpHeader(MessageType.valueOf(typeId), csid);
        // setTypeId keeps the raw wire id, so an UNKNOWN type still records its actual number.
        header.setTypeId(typeId);
        header.setTimestamp(cs.timestamp);
        header.setSize(length);
        header.setStreamId(streamId);
        ChannelBuffer body = cs.payload;
        // Cleared so that the next chunk on this chunk stream begins a new message.
        cs.payload = null;
        RtmpMessage message = create(header);
        try {
            message.decode(body);
        } catch (RuntimeException e) {
            log.warn("Failed to decode " + header + ": " + e);
            // A body that fails to decode is dropped; the chunk stream state has already been
            // reset, so decoding goes on with the next chunk.
            return null;
        }
        if (message instanceof ChunkSizeMessage) {
            // The new size applies only to chunks read after this one.
            chunkSize = ((ChunkSizeMessage) message).getChunkSize();
        } else if (header.getType() == MessageType.ABORT) {
            // The value of an Abort message names a chunk stream, and that stream's partial
            // payload is discarded.
            ChunkStream aborted = chunkStreams.get(((ProtocolMessage) message).getValue());
            if (aborted != null) {
                aborted.payload = null;
            }
        }
        return message;
    }

    /**
     * @return an empty message of the header's type, with the header copied in, ready to decode
     */
    private static RtmpMessage create(RtmpHeader header) {
        // Picks the message class from the header's type; any type not listed here becomes an
        // UnknownMessage that holds the raw type id and channel.
        RtmpMessage message;
        switch (header.getType()) {
            case CHUNK_SIZE:
                message = new ChunkSizeMessage();
                break;
            case ABORT:
            case BYTES_READ:
            case WINDOW_ACK_SIZE:
            case SET_PEER_BW:
                message = new ProtocolMessage(header.getType());
                break;
            case CONTROL:
                message = new ControlMessage();
                break;
            case AUDIO:
                message = new AudioPacket();
                break;
            case VIDEO:
                message = new VideoPacket();
                break;
            case COMMAND_AMF0:
                message = new CommandMessage();
                break;
            case METADATA_AMF0:
                message = new RtmpDataMessage();
                break;
            default:
                message = new UnknownMessage(header.getTypeId(), header.getChannelId());
        }
        // Only the channel, timestamp, size and stream id are copied, because each message's
        // constructor already fixes its type.
        RtmpHeader target = message.getHeader();
        target.setChannelId(header.getChannelId());
        target.setTimestamp(header.getTimestamp());
        target.setSize(header.getSize());
        target.setStreamId(header.getStreamId());
        return message;
    }

    private Object reset(ChannelBuffer in) {
        // Rewinds to the mark at the chunk start, so that the next call reads the whole chunk
        // again.
        in.resetReaderIndex();
        return null;
    }
}
