/*
 * Sync sample atom. The stream constructor reads the version, the flags and a count, then that
 * many 32-bit sample numbers. write and getSize rebuild the atom from the list, at 4 bytes per
 * number.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SyncSampleAtom extends AbstractAtom {

    private int version;
    private List<Integer> sampleNumbers;

    public SyncSampleAtom() {
        super(AtomTypes.STSS);
        version = 0;
        sampleNumbers = new ArrayList<>();
    }

    public SyncSampleAtom(InputStream in, int length) throws IOException {
        super(AtomTypes.STSS);
        if (length < 8) {
            throw new IOException("Invalid atom length: " + length);
        }
        byte[] data = new byte[length - 8];
        in.read(data);
        ByteBuffer b = ByteBuffer.wrap(data);
        version = b.get();
        b.position(b.position() + 3);
        int entryCount = b.getInt();
        // Caps the count at the remaining bytes divided by 4: with 20 bytes left, at most 5
        // numbers.
        if (entryCount < 0 || entryCount > b.remaining() / 4) {
            throw new IOException("Invalid entry count: " + entryCount);
        }
        sampleNumbers = new ArrayList<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            sampleNumbers.add(b.getInt());
        }
    }

    public int getVersion() {
        return version;
    }

    public List<Integer> getSampleNumbers() {
        return sampleNumbers;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        file.writeByte(version);
        // 3 bytes of flags 0
        for (int i = 0; i < 3; i++) {
            file.writeByte(0);
        }
        file.writeInt(sampleNumbers.size());
        for(Integer integer : sampleNumbers) {
            // Unboxing throws NullPointerException if a caller has added null to the list.
            file.writeInt(integer);
        }
    }

    @Override
    public int getSize() {
        int length = 8;
        length++; // version byte
        length += 3; // 3 flags bytes
        length += 4; // entry count
        // Three numbers give 16 + 12 = 28 bytes.
        length += (4 * sampleNumbers.size());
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
