/*
 * Encodes and decodes the ERROR-CODE attribute: the header, two reserved bytes, a class byte, a
 * number byte and an ASCII reason padded to four bytes.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StunAttribute;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.jboss.netty.buffer.ChannelBuffer;

public class ErrorCodeAttribute extends StunAttribute {

    private byte errorNumber;
    private byte errorClass;
    private String reason;

    public ErrorCodeAttribute() {
        super(ERROR_CODE);
    }

    @Override
    public ByteBuffer encode() {

        // Reason must be set. The header length adds 4 for the reserved, class and number bytes;
        // for example, a 3-character reason gives length 7, padding 1 and a 12-byte buffer.
        int valueLength = getReason().length();

        int mod = valueLength % 4;
        int padding = 0;
        if (mod != 0) {
            padding = 4 - mod;
        }

        int attrLength = 2 + 2 + 4 + valueLength + padding;

        ByteBuffer buf = ByteBuffer.allocate(attrLength);
        buf.putChar(this.getType());
        buf.putShort((short) (valueLength + 4));
        buf.putShort((short) 0); // reserved
        buf.put(this.getErrorClass());
        buf.put(this.getErrorNumber());
        buf.put(this.getReason().getBytes(Charset.forName("ASCII")));
        // Padding bytes are never written; they stay zero from allocation.
        buf.rewind();
        return buf;
    }

    @Override
    public StunAttribute decode(ChannelBuffer buf) {
        super.decode(buf);
        // A length below 4 cannot hold the fixed fields and would make the reason array size
        // negative.
        if (this.length < 4) {
            throw new IndexOutOfBoundsException("ERROR-CODE attribute length " + this.length + " is less than 4");
        }
        buf.readShort();
        setErrorClass(buf.readByte());
        setErrorNumber(buf.readByte());

        // The reason bytes are read here, then any padding after them is skipped.
        byte[] textBytes = new byte[this.length - 4];
        buf.readBytes(textBytes);
        // length % 4 equals (length - 4) % 4, so this pads the reason; for example, length 7 skips
        // 1 byte. Capping the skip at the readable bytes keeps an unpadded last attribute from
        // throwing.
        int mod = this.length % 4;
        if (mod != 0) {
            buf.skipBytes(Math.min(4 - mod, buf.readableBytes()));
        }
        this.setReason(new String(textBytes, Charset.forName("ASCII")));
        return this;
    }

    public byte getErrorNumber() {
        return errorNumber;
    }

    public void setErrorNumber(byte errorNumber) {
        this.errorNumber = errorNumber;
    }

    public byte getErrorClass() {
        return errorClass;
    }

    public void setErrorClass(byte errorClass) {
        this.errorClass = errorClass;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
