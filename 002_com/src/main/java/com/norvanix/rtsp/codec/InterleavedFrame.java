/*
 * Holds one RTSP interleaved binary frame, a channel number plus its payload, and converts it from
 * and to Netty buffers. The buffer constructor reads a frame at the buffer's reader index: a
 * marker byte, a one-byte channel, a two-byte length and that many payload bytes. toBuffer writes
 * the same four-byte header, marker '$' (0x24), followed by the payload.
 */
package com.norvanix.rtsp.codec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class InterleavedFrame {
    private short channel = 0;
    private byte[] payload = null;

    public InterleavedFrame() {
    }

    public InterleavedFrame(ChannelBuffer buffer) {
        decode(buffer);
    }

    private void decode(ChannelBuffer buffer) {
        // skip the '$' marker byte
        buffer.readByte();

        // The channel is read unsigned (0 to 255) and the length unsigned (0 to 65535), so a
        // header of 0x24 0x01 0x00 0x10 gives channel 1 and a 16-byte payload.
        channel = buffer.readUnsignedByte();
        int len = buffer.readUnsignedShort();
        payload = new byte[len];
        buffer.readBytes(payload, 0, len);
    }

    public ChannelBuffer toBuffer() {
        // Stays null when no payload was set, as after the no-argument constructor.
        ChannelBuffer buffer = null;
        if (payload != null) {
            buffer = ChannelBuffers.buffer(4 + payload.length);
            buffer.writeByte((byte) 0x24);
            buffer.writeByte((byte) channel);
            if (payload != null) {
                buffer.writeShort(payload.length);
                buffer.writeBytes(payload);
            }
        }
        return buffer;
    }

    public short getChannel() {
        return channel;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
