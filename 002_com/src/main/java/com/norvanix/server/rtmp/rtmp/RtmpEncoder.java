/*
 * Serializes RtmpMessage bodies into one buffer of chunks, each no larger than the current
 * outgoing chunk size. The first chunk has a full 11-byte header and the later ones only a basic
 * header, plus the extended time where it applies. Any other object, such as handshake bytes, is
 * returned unchanged. The chunk size is shared state and is updated after a Set Chunk Size message
 * is written.
 */
package com.norvanix.server.rtmp.rtmp;

import com.norvanix.server.rtmp.rtmp.message.ChunkSizeMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Writes RTMP messages as chunks: the first chunk carries a full (type 0) header, the rest type 3
 * headers. The chunk size starts at 128 and changes once a Set Chunk Size message is written.
 * Anything that is not an RtmpMessage (handshake bytes) passes through.
 */
public class RtmpEncoder extends OneToOneEncoder {

    /**
     * Outgoing chunk size; it is kept separately from the chunk size of any decoder.
     */
    private int chunkSize = RtmpDecoder.DEFAULT_CHUNK_SIZE;

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) {
        if (msg instanceof RtmpMessage) {
            return encode((RtmpMessage) msg);
        }
        return msg;
    }

    /**
     * Synchronized so that callers on different threads see a consistent chunk size, including the
     * switch that follows a Set Chunk Size message.
     */
    public synchronized ChannelBuffer encode(RtmpMessage message) {
        ChannelBuffer body = message.encode();
        RtmpHeader header = message.getHeader();
        int length = body.readableBytes();
        header.setSize(length);
        // The timestamp is treated as unsigned 32-bit, so a negative int counts as a large time.
        long time = header.getTimestamp() & 0xFFFFFFFFL;
        // Times of 0xFFFFFF or more put the marker 0xFFFFFF in the header and the real value in a
        // 4-byte field after it.
        boolean extended = time >= 0xFFFFFF;
        int csid = header.getChannelId();
        // Capacity estimate: 18 bytes for the largest first header (3 + 11 + 4), plus 8 for each
        // further chunk; the dynamic buffer grows if the estimate falls short.
        ChannelBuffer out = ChannelBuffers.dynamicBuffer(length + 18 + (length / chunkSize) * 8);

        writeBasicHeader(out, 0, csid);
        out.writeMedium(extended ? 0xFFFFFF : (int) time);
        out.writeMedium(length);
        out.writeByte(header.getTypeId());
        // The stream id is written little-endian, matching the decoder.
        out.writeInt(Integer.reverseBytes(header.getStreamId()));
        if (extended) {
            out.writeInt((int) time);
        }
        // For a 300-byte body at a chunk size of 128, this writes 128 bytes here, then 128 and 44
        // bytes after type 3 headers.
        int written = Math.min(chunkSize, length);
        out.writeBytes(body, written);
        while (written < length) {
            writeBasicHeader(out, 3, csid);
            if (extended) {
                // The extended time is repeated after every type 3 header.
                out.writeInt((int) time);
            }
            int part = Math.min(chunkSize, length - written);
            out.writeBytes(body, part);
            written += part;
        }
        if (message instanceof ChunkSizeMessage) {
            // The Set Chunk Size message itself goes out at the old size, and the new size applies
            // only to later messages.
            chunkSize = ((ChunkSizeMessage) message).getChunkSize();
        }
        return out;
    }

    /**
     * Ids below 64 fit in one byte; ids from 64 to 319 use a zero id field and one byte holding
     * csid - 64; larger ids use the field value 1 and csid - 64 low byte first, so 336 becomes
     * 0x01|fmt, 0x10, 0x01.
     */
    private static void writeBasicHeader(ChannelBuffer out, int fmt, int csid) {
        if (csid < 64) {
            out.writeByte((fmt << 6) | csid);
        } else if (csid < 320) {
            out.writeByte(fmt << 6);
            out.writeByte(csid - 64);
        } else {
            out.writeByte((fmt << 6) | 1);
            out.writeByte((csid - 64) & 0xFF);
            out.writeByte((csid - 64) >> 8);
        }
    }
}
