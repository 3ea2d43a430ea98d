/*
 * Keeps the extension type and gives defaults for the rest: length -1 and id 0 unless a subclass
 * overrides them, with getData and getFlags left to subclasses.
 */
package com.norvanix.rtp;

public abstract class AbstractHeaderExtension implements HeaderExtension {
    private final HeaderExtensionType type;

    public AbstractHeaderExtension(HeaderExtensionType type) {
        this.type = type;
    }

    @Override
    public int getLength() {
        return -1;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public HeaderExtensionType getType() {
        return type;
    }
}
