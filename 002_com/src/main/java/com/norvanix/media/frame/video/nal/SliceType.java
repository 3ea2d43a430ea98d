package com.norvanix.media.frame.video.nal;

/**
 * Coding type of an H.264 slice (slice_type of the slice header, ITU-T H.264 7.4.3).
 */
public enum SliceType {
    /**
     * Constants are declared in this order, so their ordinal() values are 0, 1 and 2, and
     * reordering them changes those values.
     */
    P,
    B,
    I
}
