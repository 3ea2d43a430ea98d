/*
 * Consumes a box's payload through the base constructor and keeps only its type; the inherited
 * write emits nothing and getSize reports 8.
 */
package com.norvanix.media.mp4.atom;

import java.io.IOException;
import java.io.InputStream;

public class ShadowSyncAtom extends Atom {
    public ShadowSyncAtom(InputStream stream, int length) throws IOException {
        super(AtomTypes.SHADOW_SYNC, stream, length);
    }
}
