package com.norvanix.cdn.protocol;

import com.norvanix.packet.Attribute;
import com.norvanix.packet.Packet2;

/**
 * An event of the statistics protocol: a type byte, a two-byte total length, then its fields. It is
 * framed and written as a {@link Packet2} of the event's packet type.
 */
public class MessageBase<F extends FieldId> extends Packet2<Attribute> {
    public MessageBase(EventType type) {
        super(type.getPacketType());
    }

    public void addField(Attribute field) {
        addAttribute(field);
    }
}
