package com.norvanix.media.output.mpegts;

/**
 * Контейнер для данных о типе источника, его индексе и счетчике непрерывности.
 */
public class Source {
    /**
     * уникальный идентификатор
     */
    private final short index;
    /**
     * тип
     */
    private final Byte type;
    /**
     * счётчик
     */
    private byte counter = 0;
    /**
     * Extra data, needed for ADTS header
     */
    private byte[] extraData;

    public Source(int sourceIndex, byte type) {
        this.index = (short) sourceIndex;
        this.type = type;
    }

    /**
     * Writer builds ADTS headers for AAC sources from this array, so it must then hold at least
     * two bytes.
     */
    public Source(int sourceIndex, byte type, byte[] extraData) {
        this(sourceIndex, type);
        this.extraData = extraData;
    }

    /**
     * A 4-bit continuity counter. It increments before returning, so the first packet of a source
     * carries 1, and 0 follows 15.
     */
    public byte incrementCounter() {
        counter++;
        if (counter == 0x10) {
            counter = 0;
        }
        return counter;
    }

    public short getIndex() {
        return index;
    }

    public Byte getType() {
        return type;
    }

    public byte[] getExtraData() {
        return extraData;
    }
}
