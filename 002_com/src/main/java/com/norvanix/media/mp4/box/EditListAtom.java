/*
 * Edit list atom. The stream constructor reads the version and entry count, then each entry.
 * Version 1 entries use 64-bit duration and media time; every other version uses 32-bit values
 * read into longs. Each entry ends with a 16.16 rate. write and getSize always use the 12-byte
 * entry layout and cast duration and media time to int, while writing back the stored version byte
 * unchanged.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EditListAtom extends AbstractAtom {

    private int version;
    private List<EditListEntry> entryList;

    public EditListAtom() {
        super(AtomTypes.ELST);
        entryList = new ArrayList<>();
    }

    public EditListAtom(InputStream in, int length) throws IOException {
        super(AtomTypes.ELST);
        if (length < 8) {
            throw new IOException("Invalid atom length: " + length);
        }
        byte[] data = new byte[length - 8];
        in.read(data);
        ByteBuffer b = ByteBuffer.wrap(data);
        // A signed byte, so a raw 0xFF becomes -1 and takes the 32-bit branch.
        version = b.get();
        b.position(b.position() + 3);
        int entries = b.getInt();
        // Caps the count at what the buffer can hold, which keeps the list capacity bounded and
        // stops getInt or getLong from underflowing. With 28 bytes left in version 0, 28 / 12
        // allows at most 2 entries.
        if (entries < 0 || entries > b.remaining() / (version == 1 ? 20 : 12)) {
            throw new IOException("Invalid entry count: " + entries);
        }
        entryList = new ArrayList<>(entries);
        while(entries > 0) {
            // A version 1 entry takes 8 + 8 + 4 = 20 bytes.
            entryList.add(version == 1 ? new EditListEntry(b.getLong(), b.getLong(), readFixed1616(b)) : new EditListEntry(b));
            entries--;
        }
    }

    public int getVersion() {
        return version;
    }

    public List<EditListEntry> getEntryList() {
        return entryList;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        file.writeByte(version);
        for(int i = 0; i < 3; i++) {
            file.writeByte(0); // flags
        }
        file.writeInt(entryList.size());
        for(EditListEntry entry : entryList) {
            file.writeInt((int)entry.duration);
            file.writeInt((int)entry.mediaTime);
            writeFixed1616(file, entry.mediaRate);
        }
    }

    @Override
    public int getSize() {
        int size = 8;
        size++; // version
        size += 3; // 3 flag bytes
        size += 4; // entry count
        // Two entries give 16 + 24 = 40 bytes.
        size += 12 * entryList.size();
        return size;
    }

    @Override
    public String toString() {
        return "ELST{" +
                "version=" + version +
                ", entryList=" + entryList +
                '}';
    }

    /**
     * Immutable entry. Its 32-bit constructor sign-extends, so a media time of 0xFFFFFFFF is held
     * as -1 and written back as the same bits.
     */
    public static class EditListEntry {

        private final long duration;
        private final long mediaTime;
        private final float mediaRate;

        public EditListEntry(long duration, long mediaTime, float mediaRate) {
            this.duration = duration;
            this.mediaTime = mediaTime;
            this.mediaRate = mediaRate;
        }

        EditListEntry(ByteBuffer buffer) {
            duration = buffer.getInt();
            mediaTime = buffer.getInt();
            mediaRate = readFixed1616(buffer);
        }

        public long getDuration() {
            return duration;
        }

        public long getMediaTime() {
            return mediaTime;
        }

        public float getMediaRate() {
            return mediaRate;
        }

        @Override
        public String toString() {
            return "ELSTEntry{" +
                    "duration=" + duration +
                    ", mediaTime=" + mediaTime +
                    ", mediaRate=" + mediaRate +
                    '}';
        }
    }

}
