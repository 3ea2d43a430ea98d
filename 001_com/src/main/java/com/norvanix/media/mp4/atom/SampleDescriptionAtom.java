/*
 * Parses and serializes a sample description box that holds at most one entry. An avc1 entry
 * becomes a VisualSampleEntry and an mp4a entry an Mp4aBox; any other type is read through
 * UnknownBox and dropped. write and getSize both prefer the avc1 entry over the mp4a one, so the
 * size in the header matches the entry actually written.
 */
package com.norvanix.media.mp4.atom;

import com.norvanix.media.mp4.box.Mp4aBox;
import com.norvanix.media.mp4.box.UnknownBox;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class SampleDescriptionAtom extends Atom {
    private int version;
    private VisualSampleEntry avc1Entry;
    private Mp4aBox mp4aEntry;

    public SampleDescriptionAtom() {
        super(AtomTypes.SAMPLE_DESCRIPTION);
    }

    /**
     * The stream starts just after the box type. length is unused here; the entry's own size field
     * is what gets handed to the entry reader.
     */
    public SampleDescriptionAtom(InputStream stream, int length) throws IOException {
        super(AtomTypes.SAMPLE_DESCRIPTION);
        this.version = stream.read();
        for (int i = 0; i < 3; i++) {
            stream.read(); // not used flags
        }
        int count = readInt(stream);
        // A count above one throws a RuntimeException before any entry bytes are read.
        if (count > 1) {
            throw new RuntimeException("More than one entry in STSD is not supported yet");
        }
        int entryLength = readInt(stream);
        String type = readType(stream);
        switch (type) {
            case AtomTypes.AVC1:
                avc1Entry = new VisualSampleEntry(stream, entryLength);
                break;
            case AtomTypes.MP4A:
                mp4aEntry = new Mp4aBox(stream, entryLength);
                break;
            default:
                // Other entry types are consumed to keep the stream aligned, but the result isn't
                // kept, which leaves both entries null.
                new UnknownBox(stream, entryLength);
                break;
        }
    }

    public int getVersion() {
        return version;
    }

    public VisualSampleEntry getAvc1Entry() {
        return avc1Entry;
    }

    public Mp4aBox getMp4aEntry() {
        return mp4aEntry;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setAvc1Entry(VisualSampleEntry avc1Entry) {
        this.avc1Entry = avc1Entry;
    }

    public void setMp4aEntry(Mp4aBox mp4aEntry) {
        this.mp4aEntry = mp4aEntry;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        file.writeByte(version);
        for (int i = 0; i < 3; i++) {
            file.writeByte(0x00); // not used flags
        }
        // The count is 1 when an entry is set and 0 otherwise, for example after an unknown entry
        // type was parsed.
        file.writeInt(avc1Entry != null || mp4aEntry != null ? 1 : 0); // entries count
        if(avc1Entry != null) {
            avc1Entry.write(file);
        } else if(mp4aEntry != null) {
            mp4aEntry.write(file);
        }
    }

    @Override
    public int getSize() {
        // Counts 16 bytes for header, version, flags and count, plus the size of whichever entry
        // write emits.
        int length = 8;
        length += 1; // version
        length += 3; // flags
        length += 4; // entries count
        if (avc1Entry != null) {
            length += avc1Entry.getSize();
        } else if (mp4aEntry != null) {
            length += mp4aEntry.getSize();
        }
        return length;
    }

    @Override
    public String toString() {
        return "STSD{" +
                "version=" + version +
                ", avc1=" + avc1Entry +
                ", mp4a=" + mp4aEntry +
                '}';
    }
}
