package com.norvanix.media.mp4.box.atom;

import com.norvanix.media.mp4.box.AbstractAtom;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Null media header box (nmhd): the media header of a track that is neither sound nor video.
 */
public class NullMediaHeaderAtom extends AbstractAtom {

    public NullMediaHeaderAtom() {
        super("nmhd");
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        file.writeInt(0); // version and flags
    }

    @Override
    public int getSize() {
        // 8 bytes of size and type plus 4 of version and flags, 12 in all, matching what write
        // emits.
        return 8 + 4;
    }
}
