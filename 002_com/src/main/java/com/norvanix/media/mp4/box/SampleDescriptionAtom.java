/*
 * Sample description atom. The stream constructor reads the version, the flags and the entry
 * count, then one entry's length and four-character format. It passes the stream to the avc1 or
 * mp4a parser. Any other format is consumed through UnknownBox and not kept. write always declares
 * one entry and emits avc1 if set, otherwise mp4a, otherwise no entry body.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class SampleDescriptionAtom extends AbstractAtom {

    private int version;
    private Avc1SampleEntry avc1;
    private Mp4aBox mp4a;

    public SampleDescriptionAtom() {
        super(AtomTypes.STSD);
    }

    public SampleDescriptionAtom(InputStream in, int length) throws IOException {
        super(AtomTypes.STSD);
        // InputStream.read returns 0..255, or -1 at end of stream.
        version = in.read();
        // next 3 bytes is flags
        for (int i = 0; i < 3; i++) {
            in.read();
        }
        int entryCount = readInt(in);
        // Only counts above 1 are rejected, with an unchecked exception. A count of zero or below
        // still goes on to read an entry header.
        if(entryCount > 1) {
            throw new RuntimeException("More than one entry in STSD is not supported yet");
        }
        // This length includes the 8 bytes of length and format just read. Avc1SampleEntry
        // subtracts those 8 to size the body it reads.
        int descriptionLength = readInt(in);
        String format = readFourCc(in);
        switch (format) {
            case AtomTypes.AVC1:
                avc1 = new Avc1SampleEntry(in, descriptionLength);
                break;
            case AtomTypes.MP4A:
                mp4a = new Mp4aBox(in, descriptionLength);
                break;
            default:
                // consumes the unsupported entry
                new UnknownBox(in, descriptionLength);
        }
    }

    public int getVersion() {
        return version;
    }

    public Avc1SampleEntry getAvc1() {
        return avc1;
    }

    public Mp4aBox getMp4a() {
        return mp4a;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setAvc1(Avc1SampleEntry avc1) {
        this.avc1 = avc1;
    }

    public void setMp4a(Mp4aBox mp4a) {
        this.mp4a = mp4a;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());

        file.writeByte(version);
        for(int i = 0; i < 3; i++) {
            file.writeByte(0);
        }
        // entry count
        file.writeInt(1);
        if(avc1 != null) {
            avc1.write(file);
        } else if(mp4a != null) {
            mp4a.write(file);
        }
    }

    @Override
    public int getSize() {
        // 16 bytes before the entry, so an avc1 entry of 86 bytes gives 102.
        int size = 8;
        size++; // version
        size += 3; // 3 flag bytes
        size += 4; // entry count
        if(avc1 != null) {
            size += avc1.getSize();
        } else if(mp4a != null) {
            size += mp4a.getSize();
        }
        return size;
    }

    @Override
    public String toString() {
        return "STSD{" +
                "version=" + version +
                ", avc1=" + avc1 +
                ", mp4a=" + mp4a +
                '}';
    }
}
