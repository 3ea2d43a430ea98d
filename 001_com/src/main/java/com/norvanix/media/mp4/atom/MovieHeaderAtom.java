/*
 * Parses and serializes a movie header box. The stream constructor decodes either layout and
 * widens 32-bit values to unsigned longs. It converts rate and volume from fixed point to floats,
 * skips the reserved bytes and the matrix, and then reads the trailing times and the next track
 * id. write always emits the version 0 layout and zeroes the reserved bytes and matrix; getSize
 * counts that same layout, so the two must change together.
 */
package com.norvanix.media.mp4.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class MovieHeaderAtom extends Atom {
    private long creationTime;
    private long modificationTime;
    private long timescale;
    private long duration;
    private float preferredRate;
    private float preferredVolume;
    private int previewTime;
    private int previewDuration;
    private int posterTime;
    private int selectionTime;
    private int selectionDuration;
    private int currentTime;
    private int nextTrackId;

    /**
     * Rate and volume default to 1.0, which write encodes as 0x00010000 and 0x0100; all other
     * fields start at zero.
     */
    public MovieHeaderAtom() {
        super(AtomTypes.MOVIE_HEADER);
        this.preferredRate = 1f;
        this.preferredVolume = 1f;
    }

    public MovieHeaderAtom(InputStream stream, int length) throws IOException {
        super(AtomTypes.MOVIE_HEADER);
        // The length passed in counts the 8-byte header, which the caller has already consumed.
        byte[] raw = new byte[length - 8];
        stream.read(raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        // Masking with 0xFF reads the version as unsigned, so only a byte of exactly 1 selects the
        // 64-bit layout.
        int version = buffer.get() & 0xFF; // version
        buffer.position(buffer.position() + 3); // flags
        if (version == 1) {
            this.creationTime = buffer.getLong();
            this.modificationTime = buffer.getLong();
            // Even in version 1 the timescale stays 32 bits; the mask keeps values above
            // 0x7FFFFFFF positive in the long.
            this.timescale = buffer.getInt() & 0xFFFFFFFFL;
            this.duration = buffer.getLong();
        } else {
            this.creationTime = buffer.getInt() & 0xFFFFFFFFL;
            this.modificationTime = buffer.getInt() & 0xFFFFFFFFL;
            this.timescale = buffer.getInt() & 0xFFFFFFFFL;
            this.duration = buffer.getInt() & 0xFFFFFFFFL;
        }
        // This is 16.16 fixed point, so 0x00018000 reads as 1.5; the helper clears the top bit
        // before dividing by 65536.
        this.preferredRate = readFixed16_16(buffer);
        // This is signed 8.8 fixed point, so 0x0100 reads as 1.0 and 0x00C0 as 0.75.
        this.preferredVolume = buffer.getShort() / 256.0F;
        // Ten reserved bytes and then the nine 4-byte matrix entries are skipped and not kept;
        // write regenerates them as zeros.
        buffer.position(buffer.position() + 10); // skip reserved
        buffer.position(buffer.position() + (4 * 9)); // skip transformation matrix
        this.previewTime = buffer.getInt();
        this.previewDuration = buffer.getInt();
        this.posterTime = buffer.getInt();
        this.selectionTime = buffer.getInt();
        this.selectionDuration = buffer.getInt();
        this.currentTime = buffer.getInt();
        this.nextTrackId = buffer.getInt();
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
        file.writeInt(this.getSize());
        file.write(this.getTypeBytes());
        // The version is always 0, so times and duration are cut to their low 32 bits even when
        // they came from a version 1 box.
        file.writeByte(0x00); // version 0
        for (int i = 0; i < 3; i++) {
            file.writeByte(0x00); // not used flags
        }
        file.writeInt((int)creationTime);
        file.writeInt((int)modificationTime);
        file.writeInt((int)timescale);
        file.writeInt((int)duration);
        // A rate of 1.0 becomes 65536 and 0.5 becomes 32768; the int cast drops any fraction below
        // 1/65536.
        writeFixed16_16(file, preferredRate);
        // A volume of 1.0 becomes 256 (0x0100); writeShort keeps only the low 16 bits of the
        // product.
        writeFixed8_8(file, preferredVolume);
        // Writes 46 zero bytes, 10 reserved and 36 for the matrix, matching the two skips in the
        // parsing constructor.
        for (int i = 0; i < 10 + 36; i++) {
            file.writeByte(0x00); // reserved bytes and matrix
        }
        file.writeInt(previewTime);
        file.writeInt(previewDuration);
        file.writeInt(posterTime);
        file.writeInt(selectionTime);
        file.writeInt(selectionDuration);
        file.writeInt(currentTime);

        file.writeInt(nextTrackId); // next track id
    }

    @Override
    public int getSize() {
        // The size is fixed at 108 bytes: 8 header, 4 version and flags, 16 times, 6 rate and
        // volume, 10 reserved, 36 matrix and 28 for the seven trailing ints.
        int length = 8;
        length += 1; // version
        length += 3; // flags
        length += 4; // creation time
        length += 4; // modification time
        length += 4; // timescale
        length += 4; // duration
        length += 4; // preferred rate
        length += 2; // preferred volume
        // reserved
        length += 10;
        // matrix
        length += 36;
        // quickTime times and next track id
        length += 7 * 4;
        return length;
    }

    @Override
    public String toString() {
        return "MVHD{" +
                "creationTime=" + creationTime +
                ", modificationTime=" + modificationTime +
                ", timescale=" + timescale +
                ", duration=" + duration +
                ", preferredRate=" + preferredRate +
                '}';
    }
}
