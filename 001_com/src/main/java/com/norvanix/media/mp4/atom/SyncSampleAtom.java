/*
 * Parses and serializes a sync sample box. Its payload is a list of sample numbers, which is read
 * in order and written back in the same order after its count; the default constructor starts with
 * an empty list.
 */
package com.norvanix.media.mp4.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SyncSampleAtom extends Atom {
    private int version;
    private List<Integer> sampleNumbers;

    public SyncSampleAtom() {
        super(AtomTypes.SYNC_SAMPLE);
        this.version = 0;
        this.sampleNumbers = new ArrayList<>();
    }

    public SyncSampleAtom(InputStream stream, int length) throws IOException {
        super(AtomTypes.SYNC_SAMPLE);
        byte[] raw = new byte[length - 8];
        stream.read(raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        // The version byte is stored signed and written back as its low byte.
        this.version = buffer.get();
        buffer.position(buffer.position() + 3); // skip flags
        int count = buffer.getInt();
        // A negative count, or one larger than the remaining payload allows, throws IOException;
        // for example, 12 bytes left caps the count at 3.
        if (count < 0 || count > buffer.remaining() / 4) {
            throw new IOException("Invalid STSS entry count: " + count);
        }
        sampleNumbers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            sampleNumbers.add(buffer.getInt());
        }
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the live list, so entries a caller adds are picked up by write and getSize.
     */
    public List<Integer> getSampleNumbers() {
        return sampleNumbers;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(this.getSize());
        file.write(this.getTypeBytes());
        file.writeByte(version);
        for (int i = 0; i < 3; i++) {
            file.writeByte(0x00); // not used flags
        }
        file.writeInt(sampleNumbers.size());
        for (int sample : sampleNumbers) {
            file.writeInt(sample);
        }
    }

    @Override
    public int getSize() {
        // Counts 16 fixed bytes plus 4 per sample number, so 3 entries give 28 bytes.
        int length = 8;
        length += 1; // version
        length += 3; // flags
        length += 4; // number of entry points field
        length += 4 * sampleNumbers.size(); // 4 bytes for each entry
        return length;
    }

    @Override
    public String toString() {
        return "STSS{" +
                "version=" + version +
                ", sampleNumbers=" + sampleNumbers +
                '}';
    }
}
