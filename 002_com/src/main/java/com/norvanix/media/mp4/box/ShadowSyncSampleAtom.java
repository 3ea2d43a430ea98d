/*
 * Reads past an stsh body through the base constructor and keeps nothing. The inherited write
 * emits nothing.
 */
package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;

public class ShadowSyncSampleAtom extends AbstractAtom {

    public ShadowSyncSampleAtom(InputStream in, int length) throws IOException {
        super(AtomTypes.STSH, in, length);
    }
}
