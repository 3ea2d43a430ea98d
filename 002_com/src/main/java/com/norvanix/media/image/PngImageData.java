package com.norvanix.media.image;

/**
 * Encoded base picture of BasePictureCache (first part). The picture is not part of this tree:
 * blank placeholder, a 1x1 black grayscale PNG.
 */
public final class PngImageData {

    /**
     * These are signed Java bytes, so values above 127 appear as negative numbers.
     * EmbeddedBlob.data is appended after these bytes.
     */
    public static final byte[] PNG_IMAGE_DATA = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0,
            0, 0, 58, 126, -101, 85, 0, 0, 0, 10, 73, 68, 65, 84, 120, -100, 99, 96, 0, 0, 0, 2, 0, 1, 72,
            -81, -92, 113, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };

    private PngImageData() {
    }
}
