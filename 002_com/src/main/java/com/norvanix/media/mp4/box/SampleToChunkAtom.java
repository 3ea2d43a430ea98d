/*
 * Sample-to-chunk atom. The stream constructor reads the version and entry count, then 12 bytes
 * for each entry: first chunk, samples per chunk and description id. write and getSize rebuild the
 * same layout from entryList, so adding entries to the returned list changes both.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SampleToChunkAtom extends AbstractAtom {

    private int version;
    private List<SampleToChunkEntry> entryList;

    public SampleToChunkAtom() {
        super(AtomTypes.STSC);
        version = 0;
        entryList = new ArrayList<>();
    }

    /**
     * Package-private, so only code in this package can parse one from a stream.
     */
    SampleToChunkAtom(InputStream in, int length) throws IOException {
        super(AtomTypes.STSC);
        if (length < 8) {
            throw new IOException("Invalid atom length: " + length);
        }
        byte[] data = new byte[length - 8];
        in.read(data);
        ByteBuffer b = ByteBuffer.wrap(data);
        version = b.get();
        b.position(b.position() + 3);
        int entries = b.getInt();
        // Each entry takes 12 bytes. With 40 bytes left, 40 / 12 allows at most 3 entries, which
        // keeps the list capacity bounded and stops getInt from underflowing.
        if (entries < 0 || entries > b.remaining() / 12) {
            throw new IOException("Invalid entry count: " + entries);
        }
        entryList = new ArrayList<>(entries);
        while(entries > 0) {
            entryList.add(new SampleToChunkEntry(b));
            entries--;
        }
    }

    public int getVersion() {
        return version;
    }

    public List<SampleToChunkEntry> getEntryList() {
        return entryList;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        // version byte
        file.writeByte(version);
        // 3 flag bytes
        for(int i = 0; i < 3; i++) {
            file.writeByte(0);
        }
        file.writeInt(entryList.size());
        for(SampleToChunkEntry entry : entryList) {
            // The int cast writes the low 32 bits, so values read with sign extension come back
            // out as the same bytes.
            file.writeInt((int)entry.firstChunk);
            file.writeInt((int)entry.samplesPerChunk);
            file.writeInt((int)entry.sampleDescriptionId);
        }
    }

    @Override
    public int getSize() {
        int size = 8;
        size++; // version
        size += 3; // 3 flag bytes
        size += 4; // entry count
        // Two entries give 16 + 24 = 40 bytes.
        size += 12 * entryList.size(); // entries
        return size;
    }

    @Override
    public String toString() {
        return "STSC{" +
                "version=" + version +
                ", entryList=" + entryList +
                '}';
    }

    /**
     * Immutable entry. Its fields are longs, but the buffer constructor fills them from
     * sign-extended ints.
     */
    public static class SampleToChunkEntry {

        private final long firstChunk;
        private final long samplesPerChunk;
        private final long sampleDescriptionId;

        public SampleToChunkEntry(long firstChunk, long samplesPerChunk, long sampleDescriptionId) {
            this.firstChunk = firstChunk;
            this.samplesPerChunk = samplesPerChunk;
            this.sampleDescriptionId = sampleDescriptionId;
        }

        SampleToChunkEntry(ByteBuffer b) {
            firstChunk = b.getInt();
            samplesPerChunk = b.getInt();
            sampleDescriptionId = b.getInt();
        }

        public long getFirstChunk() {
            return firstChunk;
        }

        public long getSamplesPerChunk() {
            return samplesPerChunk;
        }

        public long getSampleDescriptionId() {
            return sampleDescriptionId;
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "firstChunk=" + firstChunk +
                    ", samplesPerChunk=" + samplesPerChunk +
                    ", sampleDescriptionId=" + sampleDescriptionId +
                    '}';
        }
    }
}
