/*
 * Reads and writes STUN address attributes as a 12-byte block: the type and length header, a zero
 * byte, a family byte, a 16-bit port and four address bytes. The port and address are stored and
 * written unmasked. xorAddress, reached through getXorAddress, applies the XOR key, and because
 * XOR is its own inverse the same call both masks and unmasks.
 */
package com.norvanix.server.stun;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class AddressAttribute extends StunAttribute {

    private InetSocketAddress address;

    public AddressAttribute(char type) {
        super(type);
    }

    public ByteBuffer encode() {
        int valueLength = 8;

        ByteBuffer buf = ByteBuffer.allocate(valueLength + 4); //4 = type+length

        buf.putChar(this.getType());
        buf.putShort((short) valueLength);

        buf.put((byte) 0); //first 8 bits are all zeros
        //next 8 bits is family, currently only IPv4 is used, 0x01
        buf.put((byte) 1);
        buf.putShort((short) address.getPort());
        buf.put(address.getAddress().getAddress());

        buf.rewind();
        return buf;
    }

    public static InetSocketAddress xorAddress(InetSocketAddress address, byte[] xor) {
        byte[] result = address.getAddress().getAddress();
        char port = (char) address.getPort();
        // Builds a big-endian port mask from xor[0] and xor[1], masking each byte so it does not
        // sign-extend. For example, bytes 0x01 and 0x02 give 0x0102, which turns port 0x1234 into
        // 0x1336.
        char s = (char) (((xor[0] << 8) & 0xFF00) | (xor[1] & 0xFF));

        char xoredPort = (char) (port ^ s);

        // The key must be at least as long as the address: 4 bytes for IPv4, 16 for IPv6.
        for (int i = 0; i < result.length; i++) {
            result[i] ^= xor[i];
        }

        try {
            return new InetSocketAddress(InetAddress.getByAddress(result), xoredPort);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public StunAttribute decode(ChannelBuffer buf) {
        super.decode(buf);
        // Skips the zero byte and the family byte; four address bytes are read whatever the family
        // says.
        buf.readByte();
        buf.readByte();
        int port = buf.readUnsignedShort();

        byte[] tmp = new byte[4];
        buf.readBytes(tmp);

        try {
            address = new InetSocketAddress(InetAddress.getByAddress(tmp), port);
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }

        return this;
    }

    public InetSocketAddress getXorAddress(byte[] xor) {
        return xorAddress(this.address, xor);
    }

    public void setAddress(InetSocketAddress adr) {
        this.address = adr;
    }

}
