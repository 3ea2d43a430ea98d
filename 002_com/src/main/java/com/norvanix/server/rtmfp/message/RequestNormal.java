/*
 * Handles the type 16 flow data message, extending RequestSpecial with an optional extra header.
 * write parses flags, flow id, sequence number and deltaNAck. When FLAG_EXTRA_HEADER is set, it
 * then reads a length-prefixed extraData, an optional 0x0A flow-id chunk and any further
 * length-prefixed parts, which it skips. encode writes the session header, then the result of
 * createHeader, which calls the withFlags and writeHeader overrides here, then the fragment.
 * computeSize predicts the header byte count, excluding the flags byte.
 */
package com.norvanix.server.rtmfp.message;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.buffer.CookieBuffer;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.flow.RtmfpFlow;
import com.norvanix.server.rtmfp.io.ByteReader;
import com.norvanix.server.rtmfp.util.HexUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestNormal extends RequestSpecial {


    private static final Logger LOG = LoggerFactory.getLogger("RequestNormal");

    private byte[] extraData;
    private byte extraLength;


    public RequestNormal() {
        this.type = 16;
    }


    @Override
    public void write(byte[] buffer) {

        ByteReader packetBuffer = new ByteReader(buffer, buffer.length);


        flags = packetBuffer.readByte();
        flowId = packetBuffer.readVarInt();
        sequenceNumber = packetBuffer.readVarInt();
        deltaNAck = packetBuffer.readVarInt();

        // Mirrors the layout writeHeader emits: the extraData length and bytes, then a chunk
        // length byte, where a value of 0 ends the header at once.
        if ((flags & RtmfpFlow.FLAG_EXTRA_HEADER) != 0) {
            int len = packetBuffer.readByte() & 0xFF;

            extraData = packetBuffer.readBytes(len);
            extraLength = packetBuffer.readByte();
            // extraLength is the first chunk's length. A flow-id chunk starts with tag 0x0A and is
            // followed by a varint.
            if (extraLength > 0) {

                byte tagKey = packetBuffer.readByte();

                if (tagKey != 0x0A) {
                    LOG.warn("Unknown fullduplex header part for the flow '" + flowId + "'");

                } else {

                    int receiverId = packetBuffer.readVarInt();

                }
                int tagType = packetBuffer.readByte();

                // Skips each further part by its length byte until it reaches a zero length, which
                // writeHeader writes as the end marker, or the buffer runs out.
                while (tagType > 0 && packetBuffer.remaining() > 0) {
                    LOG.warn("Unknown message part on flow '" + flowId + "'");
                    packetBuffer.readBytes(tagType);
                    tagType = packetBuffer.readByte();
                }

            }
        }
        this.fragment = packetBuffer.toByteArray();

    }


    public byte[] getExtraData() {
        return extraData;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }


    @Override
    public byte[] encode(boolean serializeHeader) {

        PacketBuffer packetBuffer = new PacketBuffer(new byte[HandshakeCrypto.BUFFER_SIZE]);

        packetBuffer.writeBytes(serializeHeader(serializeHeader));

        packetBuffer.writeBytes(createHeader());

        packetBuffer.writeBytes(this.fragment);

        return packetBuffer.toByteArray();
    }


    @Override
    protected void writeHeader(CookieBuffer headerBuffer) {


        headerBuffer.writeVarInt(flowWriterId);

        headerBuffer.writeVarInt(sequenceNumber);

        // aStage is sequenceNumber minus deltaNAck (for example, 10 - 3 = 7). It stays 0 when the
        // flags field already has FLAG_EMPTY_FRAGMENT.
        int aStage = 0;
        if ((flags & RtmfpFlow.FLAG_EMPTY_FRAGMENT) == 0) {
            aStage = sequenceNumber - deltaNAck;
        }
        headerBuffer.writeVarInt(aStage);

        if (deltaNAck == 0) {
            // Needs extraData to be non-null on this path. The signature goes with its length in
            // front, as computeSize counts it.
            headerBuffer.writeByte((byte) extraData.length);
            headerBuffer.writeBytes(extraData);

            // The flow-id chunk is left out for a flowId of 0 or below. For a flowId whose varint
            // takes one byte, the chunk length is 2: the tag plus the varint.
            if (flowId > 0) {
                headerBuffer.writeByte((byte)(1 + HexUtil.varIntSize(flowId))); // chunk length

                headerBuffer.writeByte((byte) 0x0A);
                headerBuffer.writeVarInt(flowId);
            }

            headerBuffer.writeByte((byte) 0);// end of header
        }
    }


    @Override
    protected byte withFlags(byte flags) {
        if (deltaNAck == 0) {
            flags |= RtmfpFlow.FLAG_EXTRA_HEADER;
        }

        return flags;
    }


    /**
     * Adds the varint sizes of flowWriterId, sequenceNumber and aStage. For a deltaNAck of 0 or
     * below, it also adds the extraData length plus 2 (length byte and end byte), or, when there
     * is a flowId, 4 plus its varint size (adding the chunk length byte and the tag). Example:
     * one-byte varints, 4-byte extraData and flowId 0 give 1+1+1+4+2 = 9.
     */
    public int computeSize() {

        int size = HexUtil.varIntSize(flowWriterId) + HexUtil.varIntSize(sequenceNumber);

        // A deltaNAck above the sequence number makes aStage negative. It is only logged, and the
        // size is still computed.
        if (deltaNAck > sequenceNumber) {
            LOG.error("stageAck " + deltaNAck + " superior to stage " + sequenceNumber + " on flowWriter ");
        }

        size += HexUtil.varIntSize((flags & RtmfpFlow.FLAG_EMPTY_FRAGMENT) == 0 ? sequenceNumber - deltaNAck : 0);

        if (deltaNAck <= 0) {

            size += extraData.length;
            if (flowId == 0) {
                size += 2;
            } else {
                size += 4;
                size += HexUtil.varIntSize(flowId);

            }

        }
        return size;
    }
}
