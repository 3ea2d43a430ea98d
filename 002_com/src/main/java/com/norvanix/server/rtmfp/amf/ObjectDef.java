/*
 * Mutable record of an AMF object definition: a list of property names plus flags and counters
 * (reset, dynamic, externalizable, count, array type, amf3) that other code sets and reads through
 * plain accessors. It does no validation and has no behaviour of its own. Both constructors leave
 * every flag false and every counter zero, apart from the given amf3 and array type.
 */
package com.norvanix.server.rtmfp.amf;

import java.util.LinkedList;

public class ObjectDef {

    /**
     * Starts as an empty list; the getter returns this same list, so callers that add names change
     * the definition in place.
     */
    private LinkedList<String> hardProperties = new LinkedList<>();
    private int reset;
    private boolean dynamic;
    private boolean externalizable;
    private int count;
    private byte arrayType;
    private int amf3;

    public ObjectDef(int amf3) {
        // Array type defaults to zero when not given.
        this(amf3, (byte) 0);
    }

    public ObjectDef(int amf3, byte arrayType) {
        this.amf3 = amf3;
        reset = 0;
        dynamic = false;
        externalizable = false;
        count = 0;
        this.arrayType = arrayType;
    }

    public LinkedList<String> getHardProperties() {
        return hardProperties;
    }

    public void setHardProperties(LinkedList<String> hardProperties) {
        this.hardProperties = hardProperties;
    }

    public int getReset() {
        return reset;
    }

    public void setReset(int reset) {
        this.reset = reset;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isExternalizable() {
        return externalizable;
    }

    public void setExternalizable(boolean externalizable) {
        this.externalizable = externalizable;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public byte getArrayType() {
        return arrayType;
    }

    public void setArrayType(byte arrayType) {
        this.arrayType = arrayType;
    }

    public int getAmf3() {
        return amf3;
    }

    public void setAmf3(int amf3) {
        this.amf3 = amf3;
    }

}
