/*
 * Movie header atom. The stream constructor reads version-dependent times, then the rate, volume,
 * and the fields after the reserved area and matrix, which it skips without storing. write always
 * emits version 0 with 32-bit fields and zeros for the reserved area and matrix. getSize fixes the
 * total at 108 bytes to match that layout.
 */
package com.norvanix.media.mp4.box;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class MovieHeaderAtom extends AbstractAtom {

    /**
     * Held as longs so that unsigned 32-bit values from version 0 fit without turning negative.
     */
    private long creationTime;
    private long modificationTime;
    private long timescale;
    private long duration;
    private float preferredRate = 1.0f;
    private float preferredVolume = 1.0f;
    private int previewTime;
    private int previewDuration;
    private int posterTime;
    private int selectionTime;
    private int selectionDuration;
    private int currentTime;
    private int nextTrackId;

    public MovieHeaderAtom() {
        super(AtomTypes.MVHD);
    }

    public MovieHeaderAtom(InputStream in, int length) throws IOException {
        super(AtomTypes.MVHD);
        if (length < 8) {
            throw new IOException("Invalid atom length: " + length);
        }
        byte[] data = new byte[length - 8];
        // readFully throws EOFException if the body is shorter than declared.
        new DataInputStream(in).readFully(data);
        ByteBuffer bb = ByteBuffer.wrap(data);
        int version = bb.get();
        bb.position(bb.position() + 3); // skipping flags
        // In version 0 the mask zero-extends, so 0xFFFFFFFF becomes 4294967295.
        creationTime = version == 1 ? bb.getLong() : bb.getInt() & 0xFFFFFFFFL;
        modificationTime = version == 1 ? bb.getLong() : bb.getInt() & 0xFFFFFFFFL;
        // getInt sign-extends here, so a timescale above 2^31 - 1 becomes a negative long.
        timescale = bb.getInt();
        // The version 0 value is not masked, so durations above 2^31 - 1 are held as negative.
        duration = version == 1 ? bb.getLong() : bb.getInt();
        preferredRate = readFixed1616(bb);
        // 8.8 fixed point: 0x0100 gives 1.0 and 0x0080 gives 0.5.
        preferredVolume = bb.getShort() / 256f;
        bb.position(bb.position() + 10); // skipping 10 reserved bytes
        // The nine 4-byte matrix values are skipped, so they are not kept for writing.
        bb.position(bb.position() + 9 * 4); // skipping matrix
        previewTime = bb.getInt();
        previewDuration = bb.getInt();
        posterTime = bb.getInt();
        selectionTime = bb.getInt();
        selectionDuration = bb.getInt();
        currentTime = bb.getInt();
        nextTrackId = bb.getInt();
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public long getTimescale() {
        return timescale;
    }

    public long getDuration() {
        return duration;
    }

    public float getPreferredRate() {
        return preferredRate;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public void setTimescale(long timescale) {
        this.timescale = timescale;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPreferredRate(float preferredRate) {
        this.preferredRate = preferredRate;
    }

    public float getPreferredVolume() {
        return preferredVolume;
    }

    public void setPreferredVolume(float preferredVolume) {
        this.preferredVolume = preferredVolume;
    }

    public int getPreviewTime() {
        return previewTime;
    }

    public void setPreviewTime(int previewTime) {
        this.previewTime = previewTime;
    }

    public int getPreviewDuration() {
        return previewDuration;
    }

    public void setPreviewDuration(int previewDuration) {
        this.previewDuration = previewDuration;
    }

    public int getPosterTime() {
        return posterTime;
    }

    public void setPosterTime(int posterTime) {
        this.posterTime = posterTime;
    }

    public int getSelectionTime() {
        return selectionTime;
    }

    public void setSelectionTime(int selectionTime) {
        this.selectionTime = selectionTime;
    }

    public int getSelectionDuration() {
        return selectionDuration;
    }

    public void setSelectionDuration(int selectionDuration) {
        this.selectionDuration = selectionDuration;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public int getNextTrackId() {
        return nextTrackId;
    }

    public void setNextTrackId(int nextTrackId) {
        this.nextTrackId = nextTrackId;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        /*
            Following values can't be > 32 bit
        */
        file.writeByte(0); // version
        for(int i = 0; i < 3; i++) {
            file.writeByte(0); // 3 flag bytes
        }
        file.writeInt((int)creationTime);
        file.writeInt((int)modificationTime);
        file.writeInt((int)timescale);
        file.writeInt((int)duration);
        writeFixed1616(file, preferredRate);
        writeFixed88(file, preferredVolume);
        // reserved bytes and matrix
        for(int i = 0; i < 46; i++) {
            file.writeByte(0);
        }
        file.writeInt(previewTime);
        file.writeInt(previewDuration);
        file.writeInt(posterTime);
        file.writeInt(selectionTime);
        file.writeInt(selectionDuration);
        file.writeInt(currentTime);
        file.writeInt(nextTrackId);
    }

    @Override
    public int getSize() {
        // Totals 108 bytes: 12 for header, version and flags, 16 for the four times, 6 for rate
        // and volume, 46 for reserved and matrix, and 28 for the remaining fields.
        int size = 8;
        size++; // version
        size += 3; // flag bytes
        size += 4; // creation time
        size += 4; // modification time
        size += 4; // timescale
        size += 4; // duration
        size += 4; // preferred rate
        size += 2; // preferred volume
        size += 10; // reserved
        size += 36; // matrix
        size += 7 * 4; // other fields
        return size;
    }

    @Override
    public String toString() {
        return "MVHD{" + "creationTime=" + creationTime + ", modificationTime="
                + modificationTime + ", timescale=" + timescale + ", duration="
                + duration + ", preferredRate=" + preferredRate + '}';
    }
}
