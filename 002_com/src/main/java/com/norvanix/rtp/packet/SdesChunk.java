/*
 * Holds one source's SSRC and its description items keyed by type, and converts them to and from
 * the chunk layout: SSRC, type-length-text items, a zero type byte, then zeros to a 4-byte
 * boundary. decode and encode each count the bytes after the SSRC to work out that padding.
 */
package com.norvanix.rtp.packet;

import com.norvanix.rtp.packet.SdesConstants.SdesItemType;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * SDES chunk: the SSRC of a source and its items, ended by a null item and padded to 32 bits.
 */
public class SdesChunk {

    private long ssrc;
    /**
     * Insertion order is kept, so encode writes items in the order first set; setting a type again
     * replaces its text.
     */
    private final Map<SdesItemType, String> items = new LinkedHashMap<SdesItemType, String>();

    public SdesChunk(long ssrc) {
        setSsrc(ssrc);
    }

    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc & 0xffffffffL;
    }

    public String getItem(SdesItemType type) {
        return items.get(type);
    }

    public void setItem(SdesItem item) {
        items.put(item.getType(), item.getValue());
    }

    static SdesChunk decode(ChannelBuffer body) {
        SdesChunk chunk = new SdesChunk(body.readUnsignedInt());
        int read = 0;
        while (body.readable()) {
            int type = body.readUnsignedByte();
            read++;
            if (type == 0) {
                break;
            }
            int length = body.readUnsignedByte();
            byte[] text = new byte[length];
            body.readBytes(text);
            read += 1 + length;
            SdesItemType itemType = SdesItemType.find(type);
            // Unknown item types are skipped, but their bytes still count towards the padding.
            if (itemType != null) {
                chunk.items.put(itemType, new String(text, StandardCharsets.UTF_8));
            }
        }
        // items and the null item end on a 32-bit boundary
        int pad = (4 - read % 4) % 4;
        // For one item with 4 text bytes, read is 1 + 1 + 4 + 1 = 7 and pad is 1; min skips only
        // what remains in a body that ends early.
        body.skipBytes(Math.min(pad, body.readableBytes()));
        return chunk;
    }

    void encode(ChannelBuffer buffer) {
        buffer.writeInt((int) ssrc);
        int written = 0;
        for (Map.Entry<SdesItemType, String> item : items.entrySet()) {
            byte[] text = item.getValue().getBytes(StandardCharsets.UTF_8);
            // The length field is one byte, so text beyond 255 bytes is dropped.
            int length = Math.min(text.length, 255);
            buffer.writeByte(item.getKey().getValue());
            buffer.writeByte(length);
            buffer.writeBytes(text, 0, length);
            written += 2 + length;
        }
        // null item, then zeros up to the next 32-bit boundary
        int end = (written / 4 + 1) * 4;
        // At least one zero byte, the null item, is always written: written 6 gives end 8 and two
        // zeros, written 8 gives end 12 and four zeros.
        buffer.writeZero(end - written);
    }

    @Override
    public String toString() {
        return "SdesChunk{ssrc=" + ssrc + ", items=" + items + "}";
    }
}
