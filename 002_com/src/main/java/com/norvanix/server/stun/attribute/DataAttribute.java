/*
 * Carries raw bytes in the DATA attribute, zero-padding the value to a four-byte boundary on
 * encode and skipping that padding on decode.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StunAttribute;

import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;

public class DataAttribute extends StunAttribute {

    private byte[] data;

    public DataAttribute() {
        super(DATA);
    }

    @Override
    public ByteBuffer encode() {

        // Data must be set first. For example, 5 bytes give padding 3 and a 12-byte attribute
        // whose header length stays 5.
        int valueLength = getData().length;
        int mod = valueLength % 4;
        int padding = (4 - mod) % 4;
        int attrLength = 4 + valueLength + padding;

        ByteBuffer buf = ByteBuffer.allocate(attrLength);
        buf.putChar(this.getType());
        buf.putShort((short) valueLength);
        buf.put(getData());

        //pad the value with bytes so that the size is multiple of 4. Bytes used for padding must be set to 0x00
        for (int i = 0; i < padding; i++) {
            buf.put((byte) 0x00);
        }
        buf.rewind();
        return buf;
    }

    @Override
    public StunAttribute decode(ChannelBuffer buf) {
        super.decode(buf);
        // Fills a fresh array of the header length, so the buffer must hold that many bytes.
        setData(new byte[length]);
        buf.readBytes(getData());
        int mod = length % 4;
        int padding = (4 - mod) % 4;
        buf.skipBytes(padding);
        return this;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Copies data[offset, offset+length) into a new array, whereas setData keeps the caller's
     * array itself.
     */
    public void setDataRange(byte[] data, int offset, int length) {
        this.setData(new byte[length]);
        System.arraycopy(data, offset, this.data, 0, length);
    }
}
