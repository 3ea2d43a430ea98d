/*
 * Base for in-session messages: subclasses set the type byte and supply a body, and most call
 * serializeHeader at the start of encode. The constructor fixes the marker at 0xCA, which
 * serializeHeader may adjust on output.
 */
package com.norvanix.server.rtmfp.message;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.packet.EncodablePacket;
import com.norvanix.server.rtmfp.packet.RtmfpPacket;

public abstract class InSessionRequest extends RtmfpPacket implements EncodablePacket {
    protected byte type;
    protected int size = 0;

    public InSessionRequest() {
        this.marker = (byte) 0xCA;
    }


    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }


    /**
     * When serializeHeader is true, writes 0x06, the marker, the current timestamp and, if
     * echoTime is nonzero, the echo time. The marker is raised by 4 exactly when that extra short
     * is written, so 0xCA becomes 0xCE. Type and size are always written, with size cast to a
     * short.
     */
    public byte[] serializeHeader(boolean serializeHeader) {

        PacketBuffer packetBuffer = new PacketBuffer(new byte[HandshakeCrypto.BUFFER_SIZE]);

        if (serializeHeader) {
            packetBuffer.writeUnsignedByte(0x06);
            byte markerx = this.marker;
            if (echoTime != 0) {
                markerx += 4;
            }
            packetBuffer.writeByte(markerx);

            packetBuffer.writeShort(HandshakeCrypto.currentTimestamp());
            if (echoTime != 0)
                packetBuffer.writeShort(echoTime);

        }
        packetBuffer.writeByte(type);
        packetBuffer.writeShort((short) size);

        return packetBuffer.toByteArray();
    }

    @Override
    public String toString() {
        return "InSessionRequest{" +
                "size=" + size +
                ", id=" + type +
                "}" + describe();
    }



}
