/*
 * Reads and writes a box holding two UTF-16 strings, a title and an alternative title, after 4
 * reserved bytes and a packed language code. Parsing splits the payload by giving the last
 * HEADER_SIZE bytes to the alternative title. Writing places both encoded strings back to back,
 * and getSize encodes them again to count the same bytes.
 */
package com.norvanix.media.mp4.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class TrackNameAtom extends Atom {
    /**
     * The number of bytes the parser gives to the alternative title, taken from the end of the
     * payload.
     */
    private static final int HEADER_SIZE = 74;
    private String language;
    private String alternativeTitle;
    private String title;

    public TrackNameAtom() {
        super(AtomTypes.TRACK_NAME);
        this.language = "eng";
        this.alternativeTitle = "";
        this.title = "";
    }

    public TrackNameAtom(InputStream stream, int length) throws IOException {
        super(AtomTypes.TRACK_NAME);
        length -= 8;
        this.language = "eng";
        this.alternativeTitle = "";
        this.title = "";
        // 4 unknown bytes
        for (int i = 0; i < 4; i++) {
            stream.read();
            length -= 1;
        }
        // language code
        readShort(stream);
        length -= 2;
        if (length == 0) {
            return;
        }
        // A payload of 74 bytes or fewer after these 6 leaves both titles empty.
        if ((length - HEADER_SIZE) <= 0) {
            return;
        }
        // A 100-byte box leaves 86 bytes here; the first 12 become the title and the last 74 the
        // alternative title.
        byte[] bytes = new byte[length - HEADER_SIZE];
        stream.read(bytes);
        title = new String(bytes, StandardCharsets.UTF_16);
        bytes = new byte[length - bytes.length];
        stream.read(bytes);
        alternativeTitle = new String(bytes, StandardCharsets.UTF_16);
    }

    public String getAlternativeTitle() {
        return alternativeTitle;
    }

    public void setAlternativeTitle(String alternativeTitle) {
        if (alternativeTitle == null) {
            return;
        }
        this.alternativeTitle = alternativeTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        if (title == null) {
            return;
        }
        this.title = title;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    // packs a three letter code into 5 bits per letter
    private static short encodeLanguage(String language) {
        // Each letter minus 0x60 fills 5 bits, first letter highest, so "abc" gives 1*1024 + 2*32
        // + 3 = 1091; a string that isn't 3 bytes long gets a fixed code.
        byte[] bytes = language.getBytes(StandardCharsets.UTF_8);
        if (bytes.length != 3) {
            return (short)0x15C7;
        }
        return (short) ((short)((bytes[0] - 0x60) *((short)0x400)) + (short)((bytes[1] - 0x60) *0x20) + (short)(bytes[2] - 0x60));
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        for (int i = 0; i < 4; i++) {
            file.writeByte(0x00); // reserved
        }
        file.writeShort(encodeLanguage(language));
        // Java's UTF_16 encoder prefixes a 2-byte byte order mark, so "ab" writes 6 bytes.
        file.write(title.getBytes(StandardCharsets.UTF_16));
        file.write(alternativeTitle.getBytes(StandardCharsets.UTF_16));
    }

    @Override
    public int getSize() {
        int length = 8;
        length += 4; // unknown bytes
        length += 2; // language code
        length += title.getBytes(StandardCharsets.UTF_16).length;
        length += alternativeTitle.getBytes(StandardCharsets.UTF_16).length;
        return length;
    }
}
