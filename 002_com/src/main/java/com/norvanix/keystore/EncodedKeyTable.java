package com.norvanix.keystore;

import java.util.ArrayList;
import java.util.List;

/**
 * Encoded Speex frames for AudioCodecTest. The recorded sample is not part of this tree: blank
 * placeholders (empty frames), as for the transcoder tests' SampleFrames.
 */
final class EncodedKeyTable {

    private static final int FRAME_COUNT = 3;

    private EncodedKeyTable() {
    }

    /**
     * Each call returns a new list holding FRAME_COUNT zero-length arrays.
     */
    static List<byte[]> loadKeys() {
        List<byte[]> keys = new ArrayList<>(FRAME_COUNT);
        for (int i = 0; i < FRAME_COUNT; i++) {
            keys.add(new byte[0]);
        }
        return keys;
    }
}
