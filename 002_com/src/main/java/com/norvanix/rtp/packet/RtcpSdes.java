/*
 * Builds and reads a source description packet as a list of chunks, which SdesChunk encodes and
 * decodes one after another in list order. getCount reports the chunk count.
 */
package com.norvanix.rtp.packet;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Source description packet (RFC 3550, 6.5, packet type 202): one chunk per source.
 */
public class RtcpSdes extends RtcpPacket {

    private final SdesChunkList chunks;

    public RtcpSdes(SdesChunkList chunks) {
        super(Type.SOURCE_DESCRIPTION);
        this.chunks = chunks;
    }

    static RtcpSdes decode(ChannelBuffer body, int count) {
        SdesChunkList chunks = new SdesChunkList();
        // Each chunk starts with a 4-byte SSRC, so reading stops after count chunks or once fewer
        // than 4 bytes remain.
        for (int i = 0; i < count && body.readableBytes() >= 4; i++) {
            chunks.add(SdesChunk.decode(body));
        }
        return new RtcpSdes(chunks);
    }

    /**
     * @return SSRC of the first chunk.
     */
    @Override
    public long getSenderSsrc() {
        // Gives 0 when there are no chunks.
        return chunks.isEmpty() ? 0 : chunks.get(0).getSsrc();
    }

    public List<SdesChunk> getChunks() {
        return chunks;
    }

    @Override
    protected int getCount() {
        return chunks.size();
    }

    @Override
    protected ChannelBuffer encodeBody() {
        // Grows as chunks are written, since a chunk's size depends on its item text lengths.
        ChannelBuffer body = ChannelBuffers.dynamicBuffer(64);
        for (SdesChunk chunk : chunks) {
            chunk.encode(body);
        }
        return body;
    }

    @Override
    public String toString() {
        return "RtcpSdes{" + chunks + "}";
    }
}
