/*
 * Base for the STUN attribute codecs: it holds the type code and the value length from the
 * four-byte header, lists the known type codes, and maps a code to its subclass. A subclass's
 * decode first calls this decode to consume the type and length, then reads its value from the
 * same buffer. encode builds the whole attribute, header included, and the encode implementations
 * rewind their buffer to position 0 before returning it.
 */
package com.norvanix.server.stun;

import com.norvanix.server.stun.attribute.ChannelNumberAttribute;
import com.norvanix.server.stun.attribute.DataAttribute;
import com.norvanix.server.stun.attribute.EvenPortAttribute;
import com.norvanix.server.stun.attribute.FingerprintAttribute;
import com.norvanix.server.stun.attribute.LifetimeAttribute;
import com.norvanix.server.stun.attribute.MessageIntegrityAttribute;
import com.norvanix.server.stun.attribute.NonceAttribute;
import com.norvanix.server.stun.attribute.RealmAttribute;
import com.norvanix.server.stun.attribute.SoftwareAttribute;
import com.norvanix.server.stun.attribute.UsernameAttribute;
import com.norvanix.server.stun.attribute.XorMappedAddressAttribute;
import com.norvanix.server.stun.attribute.XorPeerAddressAttribute;
import com.norvanix.server.stun.attribute.XorRelayedAddressAttribute;

import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class StunAttribute {

    /**
     * Returns null for any code without a case, including ERROR_CODE, PASSWORD and
     * REQUESTED_TRANSPORT, so callers must handle an unknown type. REMOTE_ADDRESS shares 0x0012
     * with XOR_PEER_ADDRESS and so also yields XorPeerAddressAttribute.
     */
    public static Class<? extends StunAttribute> classForType(int type) {
        switch (type) {
            case USERNAME: return UsernameAttribute.class;
            case MESSAGE_INTEGRITY: return MessageIntegrityAttribute.class;
            case CHANNEL_NUMBER: return ChannelNumberAttribute.class;
            case LIFETIME: return LifetimeAttribute.class;
            case XOR_PEER_ADDRESS: return XorPeerAddressAttribute.class;
            case DATA: return DataAttribute.class;
            case REALM: return RealmAttribute.class;
            case NONCE: return NonceAttribute.class;
            case XOR_RELAYED_ADDRESS: return XorRelayedAddressAttribute.class;
            case EVEN_PORT: return EvenPortAttribute.class;
            case XOR_MAPPED_ADDRESS: return XorMappedAddressAttribute.class;
            case SOFTWARE: return SoftwareAttribute.class;
            case FINGERPRINT: return FingerprintAttribute.class;
        }
        return null;
    }

    // attribute type codes
    public static final char MAPPED_ADDRESS = 0x0001;
    public static final char RESPONSE_ADDRESS = 0x0002;
    public static final char CHANGE_REQUEST = 0x0003;
    public static final char SOURCE_ADDRESS = 0x0004;
    public static final char CHANGED_ADDRESS = 0x0005;
    public static final char USERNAME = 0x0006;
    public static final char PASSWORD = 0x0007;
    public static final char MESSAGE_INTEGRITY = 0x0008;
    public static final char ERROR_CODE = 0x0009;
    public static final char UNKNOWN_ATTRIBUTES = 0x000A;
    public static final char REFLECTED_FROM = 0x000B;

    public static final char REALM = 0x0014;
    public static final char NONCE = 0x0015;
    public static final char XOR_MAPPED_ADDRESS = 0x0020;
    public static final char TIMER_VAL = 0x0021;
    /**
     * Codes at 0x8000 and above stay positive because char is unsigned, so they compare correctly
     * with the int passed to classForType.
     */
    public static final char SOFTWARE = 0x8022;
    public static final char ALTERNATE_SERVER = 0x8023;
    public static final char FINGERPRINT = 0x8028;

    public static final char CUSTOM_ATTRIBUTE = 0x8000;

    public static final char CHANNEL_NUMBER = 0x000C;
    public static final char LIFETIME = 0x000D;
    public static final char XOR_PEER_ADDRESS = 0x0012;
    public static final char DATA = 0x0013;

    public static final char XOR_RELAYED_ADDRESS = 0x0016;
    public static final char REQUESTED_ADDRESS_FAMILY = 0x0017;

    public static final char EVEN_PORT = 0x0018;
    public static final char REQUESTED_TRANSPORT = 0x0019;

    public static final char DONT_FRAGMENT = 0x001A;

    public static final char RESERVATION_TOKEN = 0x0022;

    public static final char CONNECTION_ID = 0x002A;

    public static final char MAGIC_COOKIE = 0x000F;

    public static final char DESTINATION_ADDRESS = 0x0011;
    public static final char REMOTE_ADDRESS = 0x0012;

    public static final char PRIORITY = 0x0024;

    /**
     * Set by the constructor, then replaced by whatever code decode reads from the buffer.
     */
    protected char type;

    public StunAttribute(char type) {
        this.type = type;
    }

    /**
     * Returns the complete attribute, header first, including padding where the subclass adds it.
     */
    public abstract ByteBuffer encode();

    /**
     * Value length from the header, excluding the four header bytes and any padding; it stays zero
     * until decode runs.
     */
    protected int length;

    /**
     * The buffer must be positioned at the attribute's first byte. The type is read big-endian and
     * the length unsigned, so 0xFFFF gives 65535 rather than -1.
     */
    public StunAttribute decode(ChannelBuffer buf) {
        this.type = buf.readChar();
        this.length = buf.readUnsignedShort();
        return this;
    }

    public char getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "class: " + this.getClass().getName() + " size: " + length;
    }

}
