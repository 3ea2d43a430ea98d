/*
 * Holds one message, whether received or about to be sent: its type, its length, its cookie and
 * transaction id, and its attributes, or the raw payload for ChannelData. StunFrameDecoder fills
 * it in, and the handler looks up attributes with getAttribute. toByteBuffer writes the header and
 * the encoded attributes, then patches the length field. For received messages, signedBytes keeps
 * the bytes that MESSAGE-INTEGRITY checks.
 */
package com.norvanix.server.turn;

import com.norvanix.server.stun.StunAttribute;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Model class which represents top level frame of stun based protocol
 */
public class StunMessage {

    /**
     * The header is 2 bytes of type, 2 of length, 4 of magic cookie and 12 of transaction id, for
     * 20 in all.
     */
    static final int HEADER_LENGTH = 20;

    //Responses from server
    static final short ALLOCATE_ERROR_UNAUTHORIZED = 0x113;
    /**
     * A success response is its request type with 0x100 added; Allocate 0x03 becomes 0x103.
     */
    static final short ALLOCATE_RESPONSE = 0x103;
    static final short ALLOCATE_ERROR_CAPACITY = 0x113;
    
    //Requests by clients and responses to them
    static final short BINDING_REQUEST = 0x01;
    static final short BINDING_RESPONSE = 0x101;
    static final short ALLOCATE_REQUEST = 0x03;
    static final short REFRESH_REQUEST = 0x04;
    static final short REFRESH_RESPONSE = 0x104;
    
    static final short CREATE_PERMISSION_REQUEST = 0x08;
    
    static final short CREATE_PERMISSION_RESPONSE = 0x108;
    
    static final short CHANNEL_BIND_REQUEST = 0x09;
    static final short CHANNEL_BIND_RESPONSE = 0x109;
    
    static final short SEND_INDICATION = 0x16;
    static final short DATA_INDICATION = 0x17;
    /**
     * This value is both the pattern that isChannelData matches and the single type the decoder
     * gives every ChannelData frame, so one switch case covers all channel numbers.
     */
    static final short CHANNEL_DATA = 0x4000;

    /**
     * The first two bits 01 mark a ChannelData message; the rest of its first 16 bits is the
     * channel number the client bound (0x4000-0x7FFF).
     */
    static boolean isChannelData(short type) {
        // For example, 0x4001 & 0xC000 = 0x4000 gives true, while 0x0001 gives 0 and false.
        return (type & 0xC000) == CHANNEL_DATA;
    }
    
    private short type;
    /**
     * For a STUN message this is the attribute-section length; for ChannelData it is the payload
     * length.
     */
    private int length;    
    private byte[] magicCookie = new byte[4];    
    private byte[] transactionId = new byte[12];    
    /**
     * This field is set only for ChannelData, where it holds the payload.
     */
    private byte[] integrity;    
    private byte[] signedBytes;
    private List<StunAttribute> attributes = new ArrayList<>();

    
    /**
     * Build this message as NIO ByteBuffer
     * @return this message as NIO ByteBuffer
     */
    public ByteBuffer toByteBuffer() {
        // Everything must fit in 2000 bytes; ByteBuffer.put throws BufferOverflowException once it
        // is exceeded.
        ByteBuffer bb = ByteBuffer.allocate(2000);
        bb.putShort(getType());
        bb.putShort((short) 0);//Will init later
        bb.put(getMagicCookie());
        bb.put(getTransactionId());
        for (StunAttribute attr : attributes) {
            bb.put(attr.encode());
        }
        // The absolute put leaves the position at the end of the data: attributes of 8 and 12
        // bytes give a position of 40, so the length is 20. The buffer is returned without a flip.
        bb.putShort(2, (short) (bb.position() - HEADER_LENGTH));

        return bb;
    }

    /**
     * This returns the first attribute whose type matches, or null when there is none.
     */
    StunAttribute getAttribute(char type) {
        return attributes.stream().filter(a -> a.getType() == type).findFirst().orElse(null);
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getMagicCookie() {
        return magicCookie;
    }

    public void setMagicCookie(byte[] magicCookie) {
        this.magicCookie = magicCookie;
    }

    public byte[] getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(byte[] transactionId) {
        this.transactionId = transactionId;
    }

    public byte[] getIntegrity() {
        return integrity;
    }

    public void setIntegrity(byte[] integrity) {
        this.integrity = integrity;
    }

    /**
     * The received message before its MESSAGE-INTEGRITY attribute, which that attribute's HMAC covers
     */
    public byte[] getSignedBytes() {
        return signedBytes;
    }

    public void setSignedBytes(byte[] signedBytes) {
        this.signedBytes = signedBytes;
    }

    public List<StunAttribute> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "TurnPacket{" + "type=" + type + ", size=" + length + ", cookie=" + Arrays.toString(magicCookie)
                + ", transaction=" + Arrays.toString(transactionId) + ", size=" + (integrity != null ? integrity.length : 0)
                + ", attributes=" + attributes + '}';
    }

}
