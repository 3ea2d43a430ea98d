/*
 * Writes a string stat attribute into a dynamic Netty buffer and reads it back by hand: the type
 * byte, then an unsigned 16-bit length, then the value. Lookups of out-of-range type codes are
 * checked to give null instead of throwing.
 */
package com.norvanix.packet;

import static org.junit.Assert.assertEquals;

import com.norvanix.protocol.header.HeaderField;
import com.norvanix.protocol.header.HeaderMessageNameField;
import com.norvanix.stats.attribute.NameAttribute;
import com.norvanix.stats.attribute.StatField;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class AttributeWireFormatTest {

    @Test
    public void stringAttributeRoundTripCountsHeaderAndUtf8Bytes() {
        NameAttribute written = new NameAttribute("caf\u00e9");
        ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();
        written.write(buffer);

        // "café" has 4 characters but takes 5 UTF-8 bytes because é needs two, so the attribute is
        // the header plus 5 bytes.
        assertEquals(Attribute.HEADER_LENGTH + 5, buffer.readableBytes());
        assertEquals(StatField.name, StatField.fromOrdinal(buffer.readUnsignedByte()));
        int length = buffer.readUnsignedShort();
        assertEquals(written.getLength(), length);
        // The length read back counts the header, so the header is subtracted to get the value's
        // size.
        assertEquals("caf\u00e9", new NameAttribute(buffer, length - Attribute.HEADER_LENGTH).getValue());
    }

    @Test
    public void unknownTypeCodesAreSkippedNotThrown() {
        // values().length is one past the last ordinal, the first code that has no constant.
        assertEquals(null, StatField.fromOrdinal(StatField.values().length));
        assertEquals(null, HeaderField.fromIndex(-1));
        assertEquals(HeaderField.messageName, HeaderField.fromIndex(new HeaderMessageNameField("x").getType()));
    }
}
