/*
 * Describes how DesktopLayout places a strip of frames on one side of the central area: the axis
 * the frames stack along, where the strip's offset box is anchored, and how each frame box inside
 * the strip is aligned.
 */
package com.norvanix.media.mixer.video.presentation;

public enum BoxSide {
    TOP(Box.Orientation.HORIZONTAL, BoxPosition.BOTTOM, BoxPosition.INLINE_HORIZONTAL_CENTER, BoxPosition.TOP, Edge.TOP),
    BOTTOM(Box.Orientation.HORIZONTAL, BoxPosition.TOP, BoxPosition.INLINE_HORIZONTAL_CENTER, BoxPosition.BOTTOM, Edge.BOTTOM),
    LEFT(Box.Orientation.VERTICAL, BoxPosition.RIGHT, BoxPosition.INLINE_VERTICAL_CENTER, BoxPosition.LEFT,  Edge.LEFT),
    RIGHT(Box.Orientation.VERTICAL, BoxPosition.LEFT, BoxPosition.INLINE_VERTICAL_CENTER, BoxPosition.RIGHT,  Edge.RIGHT),
    /**
     * CENTER carries no values, so each of its getters returns null.
     */
    CENTER(null, null, null, null, null);

    /**
     * VERTICAL for LEFT and RIGHT, so frames on those sides stack top to bottom.
     */
    private final Box.Orientation orientation;
    /**
     * Used as the anchor of the side's offset box; for RIGHT this is LEFT and for TOP it is
     * BOTTOM.
     */
    private final BoxPosition oppositePosition;
    /**
     * Alignment given to each frame box inside the strip.
     */
    private final BoxPosition centerPosition;
    private final BoxPosition edgePosition;
    private final Edge paddingSide;

    public BoxPosition getOppositePosition() {
        return oppositePosition;
    }

    public BoxPosition getCenterPosition() {
        return centerPosition;
    }

    public BoxPosition getEdgePosition() {
        return edgePosition;
    }

    public Edge getPaddingSide() {
        return paddingSide;
    }

    public Box.Orientation getOrientation() {
        return orientation;
    }

    BoxSide(Box.Orientation orientation, BoxPosition oppositePosition, BoxPosition centerPosition, BoxPosition edgePosition, Edge paddingSide) {
        this.orientation = orientation;
        this.oppositePosition = oppositePosition;
        this.centerPosition = centerPosition;
        this.edgePosition = edgePosition;
        this.paddingSide = paddingSide;
    }
}
