/*
 * Parses and serializes a sample size box. Parsing expands either form, a single size shared by
 * all samples or a per-sample table, into both a long array and a list. write always emits the
 * table form from the list, so a uniform box grows by 4 bytes per sample when it is written.
 */
package com.norvanix.media.mp4.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class SampleSizeAtom extends Atom {
    private int version;
    private long[] sampleSizes;
    /**
     * The list, not the array, drives write and getSize; the default constructor leaves the array
     * null.
     */
    private ArrayList<Long> entrySizes;

    public SampleSizeAtom() {
        super(AtomTypes.SAMPLE_SIZE);
        this.version = 0;
        this.entrySizes = new ArrayList<>();
    }

    public SampleSizeAtom(InputStream stream, int length) throws IOException {
        super(AtomTypes.SAMPLE_SIZE);
        byte[] raw = new byte[length - 8];
        stream.read(raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        this.version = buffer.get();
        buffer.position(buffer.position() + 3); // skip flags
        int sizeField = buffer.getInt();
        // The int is sign-extended into the long, so a count of 0x80000000 or above becomes
        // negative and is rejected.
        long count = buffer.getInt();
        // Only the table form must fit the payload; with 10 bytes left, at most 2 entries pass.
        if (count < 0 || (sizeField == 0 && count > buffer.remaining() / 4)) {
            throw new IOException("Invalid STSZ entry count: " + count);
        }
        this.sampleSizes = new long[(int) count];
        this.entrySizes = new ArrayList<>();
        if (sizeField == 0) {
            for (int i = 0; i < count; i++) {
                this.sampleSizes[i] = buffer.getInt();
                this.entrySizes.add(this.sampleSizes[i]);
            }
        } else {
            // A nonzero size field means no table follows; size 1024 with count 3 yields three
            // entries of 1024.
            for (int i = 0; i < count; i++) {
                this.sampleSizes[i] = sizeField;
                this.entrySizes.add(this.sampleSizes[i]);
            }
        }
    }

    public int getVersion() {
        return version;
    }

    public long[] getSampleSizes() {
        return sampleSizes;
    }

    public ArrayList<Long> getEntrySizes() {
        return entrySizes;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(this.getSize());
        file.write(this.getTypeBytes());
        file.writeByte(version);
        for (int i = 0; i < 3; i++) {
            file.writeByte(0x00); // not used flags
        }
        file.writeInt(0x00); // sample size 0: sizes are listed per entry
        file.writeInt(entrySizes.size()); // number of entries
        for (Long size : entrySizes) {
            // toIntExact throws ArithmeticException for a size outside the int range.
            file.writeInt(Math.toIntExact(size));
        }
    }

    @Override
    public int getSize() {
        // Counts 20 fixed bytes plus 4 per entry, so 3 entries give 32 bytes.
        int length = 8;
        length += 1; // version
        length += 3; // flags
        length += 4; // sample size field
        length += 4; // number of entries
        length += 4 * entrySizes.size(); // 4 bytes for each entry
        return length;
    }

    @Override
    public String toString() {
        return "STSZ{" +
                "version=" + version +
                ", sampleSizes=" + Arrays.toString(sampleSizes) +
                '}';
    }
}
