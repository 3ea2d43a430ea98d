package com.norvanix.cdn.protocol;

import com.norvanix.packet.Attribute;
import com.norvanix.packet.AbstractPacket;

/**
 * An event of the statistics protocol: a type byte, a two-byte total length, then its fields. It is
 * framed and written as a {@link AbstractPacket} of the event's packet type.
 */
public class MessageBase<F extends FieldId> extends AbstractPacket<Attribute> {
    /**
     * The event type fixes the packet type. F is only a compile-time marker, since generics are
     * erased.
     */
    public MessageBase(EventType type) {
        super(type.getPacketType());
    }

    public void addField(Attribute field) {
        addAttribute(field);
    }
}
