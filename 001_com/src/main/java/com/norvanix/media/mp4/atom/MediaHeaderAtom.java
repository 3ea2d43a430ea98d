/*
 * Parses and serializes a media header box. The stream constructor decodes the version-dependent
 * layout into int fields, setters adjust them, and write re-emits the same layout, choosing 32- or
 * 64-bit time fields from the version. getSize must follow the same version rule so that the size
 * written in the header equals the bytes that follow it.
 */
package com.norvanix.media.mp4.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class MediaHeaderAtom extends Atom {
    private int version;
    private int creationTime;
    private int modificationTime;
    private int timeScale;
    private int duration;
    /**
     * Language and quality are read and then written back unchanged; no accessor exposes them.
     */
    private int language;
    private int quality;

    /**
     * Leaves every field zero, so a fresh box is version 0 and 32 bytes long.
     */
    public MediaHeaderAtom() {
        super(AtomTypes.MEDIA_HEADER);
    }

    public MediaHeaderAtom(InputStream stream, int length) throws IOException {
        super(AtomTypes.MEDIA_HEADER);
        // The length counts the 8-byte header the caller has already consumed, so only the payload
        // is read here.
        byte[] raw = new byte[length - 8];
        stream.read(raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        this.version = buffer.get();
        buffer.position(buffer.position() + 3); // skip flags
        if (this.version == 1) {
            // Version 1 stores creation, modification and duration as 64-bit values; the cast
            // keeps only their low 32 bits.
            this.creationTime = (int) buffer.getLong();
            this.modificationTime = (int) buffer.getLong();
            this.timeScale = buffer.getInt();
            this.duration = (int) buffer.getLong();
        } else {
            this.creationTime = buffer.getInt();
            this.modificationTime = buffer.getInt();
            this.timeScale = buffer.getInt();
            this.duration = buffer.getInt();
        }
        this.language = buffer.getShort();
        this.quality = buffer.getShort();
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

    public int getTimeScale() {
        return timeScale;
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

    public void setTimeScale(int timeScale) {
        this.timeScale = timeScale;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(this.getSize());
        file.write(this.getTypeBytes());
        file.writeByte(version);
        for (int i = 0; i < 3; i++) {
            file.writeByte(0x00); // not used flags
        }
        if (version == 1) {
            // Version 1 widens each int time to 64 bits as an unsigned value, so -1 becomes
            // 0x00000000FFFFFFFF rather than all ones.
            file.writeLong(creationTime & 0xFFFFFFFFL);
            file.writeLong(modificationTime & 0xFFFFFFFFL);
            file.writeInt(timeScale);
            file.writeLong(duration & 0xFFFFFFFFL);
        } else {
            file.writeInt(creationTime);
            file.writeInt(modificationTime);
            file.writeInt(timeScale);
            file.writeInt(duration);
        }
        file.writeShort(language);
        file.writeShort(quality);
    }

    @Override
    public int getSize() {
        // Version 0 totals 8 + 1 + 3 + 16 + 2 + 2 = 32 bytes; version 1 adds 12 more, giving 44,
        // because three 4-byte fields become 8 bytes each.
        int length = 8;
        length += 1; // version
        length += 3; // flags
        length += 4; // creation time
        length += 4; // modification time
        length += 4; // timescale
        length += 4; // duration
        length += 2; // language
        length += 2; // quality
        if (version == 1) {
            length += 12; // 64-bit creation time, modification time and duration
        }
        return length;
    }

    @Override
    public String toString() {
        return "MDHD{" +
                "version=" + version +
                ", creationTime=" + creationTime +
                ", modificationTime=" + modificationTime +
                ", timeScale=" + timeScale +
                ", duration=" + duration +
                '}';
    }
}
