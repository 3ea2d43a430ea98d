/*
 * Reads and writes the type 94 in-session message, which carries only a flow id. write takes a
 * single varint from the start of the given bytes. encode writes the session header, that varint
 * and a trailing zero byte, which write does not read back.
 */
package com.norvanix.server.rtmfp.message;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.io.ByteReader;

public class FlowIdMessage extends InSessionRequest {

    protected int flowId;

    public FlowIdMessage() {
        this.type = 94;
    }

    public int getFlowId() {
        return flowId;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }


    @Override
    public void write(byte[] buffer) {

        ByteReader packetBuffer = new ByteReader(buffer, buffer.length);
        flowId = packetBuffer.readVarInt();

    }

    @Override
    public byte[] encode(boolean serializeHeader) {
        PacketBuffer packetBuffer = new PacketBuffer(new byte[HandshakeCrypto.BUFFER_SIZE]);

        packetBuffer.writeBytes(serializeHeader(serializeHeader));

        packetBuffer.writeVarInt(flowId);
        packetBuffer.writeByte((byte)0);

        return packetBuffer.toByteArray();
    }


}
