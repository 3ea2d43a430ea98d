/*
 * Maps each strip type to how it is built: the orientation its frames stack in, where its band
 * sits in the output, where each cell sits within the strip, plus a further position and an edge.
 * CENTER carries no values, so all of its getters return null.
 */
package com.norvanix.media.mixer.video.presentation;

public enum FrameSide {
    /**
     * The band position is the side opposite the constant's name: TOP puts its band at the
     * parent's bottom, LEFT puts it at the parent's right, and so on.
     */
    TOP(Box.Orientation.HORIZONTAL, BoxPosition.BOTTOM, BoxPosition.INLINE_HORIZONTAL_CENTER, BoxPosition.TOP, Edge.TOP),
    BOTTOM(Box.Orientation.HORIZONTAL, BoxPosition.TOP, BoxPosition.INLINE_HORIZONTAL_CENTER, BoxPosition.BOTTOM, Edge.BOTTOM),
    LEFT(Box.Orientation.VERTICAL, BoxPosition.RIGHT, BoxPosition.INLINE_VERTICAL_CENTER, BoxPosition.LEFT, Edge.LEFT),
    RIGHT(Box.Orientation.VERTICAL, BoxPosition.LEFT, BoxPosition.INLINE_VERTICAL_CENTER, BoxPosition.RIGHT, Edge.RIGHT),
    CENTER(null, null, null, null, null);

    public BoxPosition getBoxPosition() {
        return boxPosition;
    }

    public BoxPosition getCenterPosition() {
        return centerPosition;
    }

    public BoxPosition getInlinePosition() {
        return inlinePosition;
    }

    public Edge getPaddingSide() {
        return paddingSide;
    }

    public Box.Orientation getOrientation() {
        return orientation;
    }

    private final Box.Orientation orientation;
    private final BoxPosition boxPosition;
    private final BoxPosition centerPosition;
    private final BoxPosition inlinePosition;
    private final Edge paddingSide;

    FrameSide(Box.Orientation orientation, BoxPosition boxPosition, BoxPosition centerPosition,
              BoxPosition inlinePosition, Edge side) {
        this.orientation = orientation;
        this.boxPosition = boxPosition;
        this.centerPosition = centerPosition;
        this.inlinePosition = inlinePosition;
        this.paddingSide = side;
    }
}
