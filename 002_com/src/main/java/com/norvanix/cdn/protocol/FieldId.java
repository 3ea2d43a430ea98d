package com.norvanix.cdn.protocol;

/**
 * Marks the kind of fields a message carries; the field codes of an event are listed by an enum whose
 * ordinal is the code written on the wire.
 */
public interface FieldId {
}
