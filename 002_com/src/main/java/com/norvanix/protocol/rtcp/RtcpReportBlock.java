package com.norvanix.protocol.rtcp;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Report block of an extended report packet (RFC 3611, 3):
 *
 <pre>
   |      BT       | type-specific |         block length          |
   :             type-specific block contents                      :
 </pre>
 *
 * The block length is the size of the contents in 32-bit words.
 */
public class RtcpReportBlock {

    private final int blockType;
    private final int typeSpecific;
    private final byte[] contents;

    public RtcpReportBlock(int blockType, int typeSpecific, byte[] contents) {
        this.blockType = blockType;
        this.typeSpecific = typeSpecific;
        this.contents = contents;
    }

    /**
     * Reads one block; the contents of a CSRC block are read into a {@link CsrcReportBlock}.
     */
    static RtcpReportBlock decode(ChannelBuffer buffer) {
        int blockType = buffer.readUnsignedByte();
        int typeSpecific = buffer.readUnsignedByte();
        // The block length counts 32-bit words and is capped at the bytes left, so a truncated
        // block reads short instead of failing. For example, length 3 with 8 bytes left reads 8.
        int length = Math.min(buffer.readUnsignedShort() * 4, buffer.readableBytes());
        byte[] contents = new byte[length];
        buffer.readBytes(contents);
        // A type 42 block with fewer than four bytes stays a plain block, because getCsrc needs
        // four.
        if (blockType == CsrcReportBlock.BLOCK_TYPE && length >= 4) {
            return new CsrcReportBlock(typeSpecific, contents);
        }
        return new RtcpReportBlock(blockType, typeSpecific, contents);
    }

    void encode(ChannelBuffer buffer) {
        buffer.writeByte(blockType);
        buffer.writeByte(typeSpecific);
        // Bytes beyond a multiple of four are dropped. For example, 10 content bytes go out as
        // length 2 and 8 bytes, matching getSize.
        buffer.writeShort(contents.length / 4);
        buffer.writeBytes(contents, 0, contents.length / 4 * 4);
    }

    int getSize() {
        return 4 + contents.length / 4 * 4;
    }

    protected ChannelBuffer getContents() {
        return ChannelBuffers.wrappedBuffer(contents);
    }
}
