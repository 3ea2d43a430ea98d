package com.norvanix.media.image;

/**
 * Encoded base picture of BasePictureCache (second part, appended to PngImageData). The picture is
 * not part of this tree: blank placeholder, empty.
 */
public final class EmbeddedBlob {

    /**
     * This array is empty, so appending it after the PNG data adds no bytes.
     */
    public static final byte[] data = new byte[0];

    private EmbeddedBlob() {
    }
}
