/*
 * Labels a packet type byte by matching its low eight bits against ten known codes. Any other code
 * is reported as unknown. The byte is also shown in hex.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public class PacketTypeChunk extends Chunk {

    public PacketTypeChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        String s;
        byte type = ((Integer)value).byteValue();
        // Cases are cast to byte so they compare with the truncated value; an Integer of 0x110
        // also matches 0x10 and prints Normal request.
        switch (type) {
            case (byte) 0x10:
                s = "Normal request";
                break;
            case (byte) 0x11:
                s = "Fragment of normal request";
                break;
            case (byte) 0x51:
                s = "ACK";
                break;
            case (byte) 0x01:
                s = "Keep Alive packet";
                break;
            case (byte) 0x41:
                s = "Times Keep Alive packet";
                break;
            case (byte) 0x4c:
                s = "Session has died";
                break;
            case (byte) 0x18:
                s = "ACK negative from server";
                break;
            case (byte) 0x70:
                s = "Peer address has changed";
                break;
            case (byte) 0x0C:
                s = "Failed on client side";
                break;
            case (byte) 0x5e:
                s = "Flow error";
                break;
            default:
                s = "unknown";
        }
        // The (short) cast sign-extends the byte; every listed code is below 0x80, so its short
        // form stays positive.
        return String.format("%04d %s = %s: %s(0x%s)", sequence, HexUtil.toHex((short)type), typeName, s, HexUtil.toHex(type));
    }
}
