/*
 * Anchor choices that Box.computeLocation applies when placing a box inside its parent.
 */
package com.norvanix.media.mixer.video.presentation;

public enum BoxPosition {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    CENTER,
    BOTTOM_CENTER,
    TOP_CENTER,
    INLINE_HORIZONTAL,
    INLINE_HORIZONTAL_CENTER,
    INLINE_VERTICAL,
    INLINE_VERTICAL_CENTER;
}
