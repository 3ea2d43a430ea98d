/*
 * Writes a udta box: the 8-byte header, then the track name box when one is set; without a name it
 * is an empty 8-byte box.
 */
package com.norvanix.media.mp4.box.atom;

import com.norvanix.media.mp4.atom.TrackNameAtom;
import com.norvanix.media.mp4.box.AbstractAtom;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * User data box (udta) of a track; holds the track name.
 */
public class UserDataAtom extends AbstractAtom {
    private TrackNameAtom trackName;

    public UserDataAtom() {
        super("udta");
    }

    /**
     * Replaces any earlier name; null removes it from both the size and the output.
     */
    public void addBox(TrackNameAtom trackName) {
        this.trackName = trackName;
    }

    public TrackNameAtom getTrackName() {
        return trackName;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        if (trackName != null) {
            trackName.write(file);
        }
    }

    @Override
    public int getSize() {
        return 8 + (trackName != null ? trackName.getSize() : 0);
    }
}
