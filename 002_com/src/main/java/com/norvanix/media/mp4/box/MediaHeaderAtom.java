/*
 * Media header atom. The version byte chooses between 32-bit and 64-bit time fields. All values
 * are kept as ints, so 64-bit fields keep only their low 32 bits on read. Version 1 writes them
 * back zero-extended. getSize follows the same version choice: 32 bytes for version 0 and 44 for
 * version 1.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class MediaHeaderAtom extends AbstractAtom {

    private int version;
    private int creationTime;
    private int modificationTime;
    private int timescale;
    private int duration;
    /**
     * language and preDefined have no accessors. They hold the parsed values, or zero for an atom
     * built empty, and are written back as read.
     */
    private int language;
    private int preDefined;

    public MediaHeaderAtom() {
        super(AtomTypes.MDHD);
    }

    public MediaHeaderAtom(InputStream in, int length) throws IOException {
        super(AtomTypes.MDHD);
        if (length < 8) {
            throw new IOException("Invalid atom length: " + length);
        }
        byte[] data = new byte[length - 8];
        in.read(data);
        ByteBuffer b = ByteBuffer.wrap(data);
        // Read as a signed byte. Only exactly 1 selects the 64-bit layout.
        version = b.get();
        b.position(b.position() + 3); // skipping flags
        if (version == 1) {
            // The cast keeps the low 32 bits and drops the high half.
            creationTime = (int) b.getLong();
            modificationTime = (int) b.getLong();
            timescale = b.getInt();
            duration = (int) b.getLong();
        } else {
            creationTime = b.getInt();
            modificationTime = b.getInt();
            timescale = b.getInt();
            duration = b.getInt();
        }
        // Sign-extended into an int. writeShort emits the low 16 bits, so the original two bytes
        // round-trip.
        language = b.getShort();
        preDefined = b.getShort();
    }

    public int getVersion() {
        return version;
    }

    public int getCreationTime() {
        return creationTime;
    }

    public int getModificationTime() {
        return modificationTime;
    }

    public int getTimescale() {
        return timescale;
    }

    public int getDuration() {
        return duration;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCreationTime(int creationTime) {
        this.creationTime = creationTime;
    }

    public void setModificationTime(int modificationTime) {
        this.modificationTime = modificationTime;
    }

    public void setTimescale(int timescale) {
        this.timescale = timescale;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        file.writeByte(version);
        // 3 zero bytes
        for(int i = 0; i < 3; i++) {
            file.writeByte(0);
        }
        if (version == 1) {
            // The mask zero-extends, so a stored -1 is written as 0x00000000FFFFFFFF and never as
            // a negative long.
            file.writeLong(creationTime & 0xFFFFFFFFL);
            file.writeLong(modificationTime & 0xFFFFFFFFL);
            file.writeInt(timescale);
            file.writeLong(duration & 0xFFFFFFFFL);
        } else {
            file.writeInt(creationTime);
            file.writeInt(modificationTime);
            file.writeInt(timescale);
            file.writeInt(duration);
        }
        file.writeShort(language);
        file.writeShort(preDefined);
    }

    @Override
    public int getSize() {
        int length = 8; // header
        length++; // version byte
        length += 3; // 3 flags bytes
        length += version == 1 ? 8 : 4; // creationTime
        length += version == 1 ? 8 : 4; // modificationTime
        length += 4; // timescale
        length += version == 1 ? 8 : 4; // duration
        length += 2; // language
        length += 2; // predefined
        return length;
    }

    @Override
    public String toString() {
        return "MDHD{" +
                "version=" + version +
                ", creationTime=" + creationTime +
                ", modificationTime=" + modificationTime +
                ", timeScale=" + timescale +
                ", duration=" + duration +
                '}';
    }
}
