/*
 * Builds a tree of rectangles that places video frames on an output canvas: each box adds itself
 * to its parent when constructed, holds a size and an absolute location, and yields one
 * IVideoMixerLayout.Layout entry when it carries a frame. Callers set sizes, paddings and a
 * BoxPosition on the tree, then call computeLayout on the root. That call walks the tree top-down,
 * so each box is located from its parent's location and, for the inline positions, from its
 * previous sibling's. Compact boxes shrink to the total extent of their children before they are
 * placed. The static helpers split a box into a text band and a frame area, and they update the
 * frame's FrameState active flag.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixerimpl.session.VerticalAlignment;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class Box {

    private static final boolean DEBUG = false;
    private Box parent;
    /**
     * Width and height in canvas pixels; Dimension keeps ints, so the fractional values given to
     * setSize are rounded up.
     */
    private Dimension size;
    /**
     * Absolute top-left corner on the canvas, not an offset from the parent: computeLocation adds
     * the parent's location, except for inline boxes that follow a sibling, whose coordinates are
     * already absolute. A root keeps (0,0) unless setLocation is called.
     */
    private Point location;
    /**
     * Chooses how computeLocation places this box inside its parent; LEFT unless changed.
     */
    private BoxPosition position;
    /**
     * Children in construction order; this order decides the layout order and which sibling counts
     * as previous for the inline positions.
     */
    private ArrayList<Box> content;
    /**
     * When non-null, this box produces a Layout entry; boxes without a frame only shape the
     * geometry.
     */
    private YUVFrame frame;
    /**
     * Passed into the Layout; only fillParentNoScale sets it.
     */
    private boolean cropResult = false;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    /**
     * Set together with orientation by setCompact; computeLayout then shrinks the box to fit its
     * children before placing it.
     */
    private boolean compact = false;
    private Orientation orientation;
    /**
     * Passed unchanged into the Layout entry, as is watermark.
     */
    private int priority = 0;
    private String watermark = null;

    private Box() {
        size = new Dimension(0, 0);
        location = new Point(0, 0);
        content = new ArrayList<>();
        paddingLeft = 0;
        paddingRight = 0;
        paddingTop = 0;
        paddingBottom = 0;
        position = BoxPosition.LEFT;
    }

    /**
     * Adds itself to the parent's content, so sibling order follows construction order; a null
     * parent makes a root.
     */
    public Box(Box parent, double width, double height) {
        this();
        this.parent = parent;
        if (parent != null) {
            this.parent.content.add(this);
        }
        size.setSize(width, height);
    }

    /**
     * Starts at the frame's own pixel size; fillParent or fillParentNoScale can resize it later.
     */
    public Box(Box parent, YUVFrame frame) {
        this(parent, frame.getWidth(), frame.getHeight());
        this.frame = frame;
    }
    
    public Box(Box parent, YUVFrame frame, int priority) {
        this(parent, frame);
        this.priority = priority;
    }


    public Dimension getSize() {
        return size;
    }

    /**
     * Routes to the matching per-edge setter; any other Edge value is ignored.
     */
    public void setPadding(Edge side, int padding) {
        switch (side){
            case TOP:
                this.setPaddingTop(padding); break;
            case BOTTOM:
                this.setPaddingBottom(padding); break;
            case LEFT:
                this.setPaddingLeft(padding); break;
            case RIGHT:
                this.setPaddingRight(padding); break;
            default:
                break;
        }
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPosition(BoxPosition position) {
        this.position = position;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    /**
     * Returns the sibling just before box in this box's content, or null when box is first or is
     * not a child.
     */
    private Box getPreviousBox(Box box) {
        int index = this.content.indexOf(box);
        if (index != -1) {
            if (index - 1 >= 0) {
                return this.content.get(index - 1);
            }
        }
        return null;
    }

    /**
     * Axis used for compaction: HORIZONTAL treats the children as a row and sums their widths,
     * VERTICAL treats them as a column and sums their heights.
     */
    public enum Orientation {
        VERTICAL,
        HORIZONTAL
    }

    public void setCompact(boolean compact, Orientation orientation) {
        this.compact = compact;
        this.orientation = orientation;
    }


    /**
     * Places this box and then its descendants, and appends a Layout for each box with a frame; a
     * box's entry comes after those of its descendants. It must start at the root, because
     * computeLocation reads the parent's location, which is only current once the parent has been
     * placed.
     */
    public void computeLayout(List<IVideoMixerLayout.Layout> layouts) {
        if (this.compact) {
            //lay out children once to measure them, then shrink to fit
            this.computeLocation();
            // The throwaway list discards the entries of this measuring pass. The pass still
            // matters, because compact children shrink themselves during it and compact() then
            // sums their shrunk sizes.
            this.computeContentLayout(new ArrayList<>());
            this.compact();
        }
        // Second pass: places the box at its final size, so centered positions use the shrunk
        // dimensions, and then places the children inside it.
        this.computeLocation();
        this.computeContentLayout(layouts);
        if (this.frame != null) {
            layouts.add(new IVideoMixerLayout.Layout(this.location, this.size, this.frame, this.cropResult, this.priority, this.watermark));
        }
    }

    /**
     * Lays out boxes placed by descriptor: a box keeps a location already set, children are laid
     * out after their parent.
     */
    public void computeDirectoryLayout(List<IVideoMixerLayout.Layout> layouts) {
        // (0,0) counts as not yet located
        if (location.getX() == 0 && location.getY() == 0) {
            computeLocation();
        }
        // Unlike computeLayout, no compaction happens here.
        for (Box child : content) {
            child.computeDirectoryLayout(layouts);
        }
        if (this.frame != null) {
            layouts.add(new IVideoMixerLayout.Layout(this.location, this.size, this.frame, this.cropResult, this.priority, this.watermark));
        }
    }

    private void computeContentLayout(List<IVideoMixerLayout.Layout> layouts) {
        for (Box child : content) {
            child.computeLayout(layouts);
        }
    }

    /**
     * Turns position and paddings into an absolute location. Most cases compute an offset inside
     * the parent and then add the parent's location. Inline cases that follow a sibling build
     * absolute coordinates directly and clear parentOffset. A root keeps its current location.
     */
    private void computeLocation() {
        if (this.parent == null) {
            return;
        }

        Dimension parentSize = parent.size;
        Point parentLocation = parent.location;


        Point relativeLocation = new Point(0, 0);
        boolean parentOffset = true;

        switch (position) {
            case LEFT:
            case TOP:
                // LEFT and TOP both anchor at the parent's top-left corner, shifted by paddingLeft
                // and paddingTop.
                relativeLocation.setLocation(paddingLeft, paddingTop);
                break;
            case RIGHT:
                // Example: a parent 1280 wide, a box 320 wide and paddingRight 10 give x = 950
                // before the parent offset is added.
                relativeLocation.setLocation(parentSize.getWidth() - size.getWidth() - paddingRight, paddingTop);
                break;
            case BOTTOM:
                relativeLocation.setLocation(
                        paddingLeft,
                        parentSize.getHeight() - size.getHeight() - paddingBottom
                );
                break;
            case TOP_CENTER:
                relativeLocation.setLocation(
                        (parentSize.getWidth() - size.getWidth()) / 2,
                        paddingTop
                );
                break;
            case BOTTOM_CENTER:
                relativeLocation.setLocation(
                        (parentSize.getWidth() - size.getWidth()) / 2,
                        parentSize.getHeight() - size.getHeight() - paddingBottom
                );
                break;
            case CENTER:
                // Each coordinate takes half of the free space, and the offset goes negative when
                // the box is larger than the parent. Point.setLocation rounds the double
                // coordinates to ints.
                relativeLocation.setLocation(
                        (parentSize.getWidth() - size.getWidth()) / 2,
                        (parentSize.getHeight() - size.getHeight()) / 2
                );
                break;
            case INLINE_HORIZONTAL:
                // Follows the previous sibling to the right: x is that sibling's absolute right
                // edge plus paddingLeft, and y is the parent's top. paddingTop is not applied
                // here, nor for the first child. Example: a previous sibling at x 100 and 200
                // wide, with paddingLeft 10, gives x 310.
                Box prevHorizontal = parent.getPreviousBox(this);
                if (prevHorizontal != null) {
                    Point prevLocation = prevHorizontal.location;
                    Dimension prevSize = prevHorizontal.getSize();
                    Point nextBoxPoint = new Point(
                            (int) (prevLocation.getX() + prevSize.getWidth()),
                            (int) (prevLocation.getY() + prevSize.getHeight())
                    );
                    relativeLocation.setLocation(
                            nextBoxPoint.getX() + paddingLeft,
                            parentLocation.getY()
                    );
                    parentOffset = false;
                } else {
                    relativeLocation.setLocation(
                            paddingLeft,
                            0
                    );
                }
                break;
            case INLINE_VERTICAL:
                Box prevVertical = parent.getPreviousBox(this);
                if (prevVertical != null) {
                    Point prevLocation = prevVertical.location;
                    Dimension prevSize = prevVertical.getSize();
                    Point nextBoxPoint = new Point(
                            (int) (prevLocation.getX() + prevSize.getWidth()),
                            (int) (prevLocation.getY() + prevSize.getHeight())
                    );


                    // Stacks below the previous sibling: y is that sibling's absolute bottom edge
                    // plus paddingTop, and x is the parent's left edge plus paddingLeft.
                    relativeLocation.setLocation(
                            parentLocation.getX() + paddingLeft,
                            nextBoxPoint.getY() + paddingTop
                    );
                    parentOffset = false;
                } else {
                    relativeLocation.setLocation(
                            paddingLeft,
                            paddingTop
                    );
                }
                break;
            case INLINE_HORIZONTAL_CENTER:
                Box prevHorizontalCenter = parent.getPreviousBox(this);
                if (prevHorizontalCenter != null) {
                    Point prevLocation = prevHorizontalCenter.location;
                    Dimension prevSize = prevHorizontalCenter.getSize();
                    Point nextBoxPoint = new Point(
                            (int) (prevLocation.getX() + prevSize.getWidth()),
                            (int) (prevLocation.getY() + prevSize.getHeight())
                    );
                    // Same as INLINE_HORIZONTAL, except that y centers the box vertically in the
                    // parent.
                    relativeLocation.setLocation(
                            nextBoxPoint.getX() + paddingLeft,
                            parentLocation.getY() + (parentSize.getHeight() - size.getHeight()) / 2
                    );
                    parentOffset = false;
                } else {
                    relativeLocation.setLocation(
                            paddingLeft,
                            (parentSize.getHeight() - size.getHeight()) / 2
                    );
                }
                break;
            case INLINE_VERTICAL_CENTER:
                Box prevVerticalCenter = parent.getPreviousBox(this);
                if (prevVerticalCenter != null) {
                    Point prevLocation = prevVerticalCenter.location;
                    Dimension prevSize = prevVerticalCenter.getSize();
                    Point nextBoxPoint = new Point(
                            (int) (prevLocation.getX() + prevSize.getWidth()),
                            (int) (prevLocation.getY() + prevSize.getHeight())
                    );
                    // Same as INLINE_VERTICAL, except that x centers the box horizontally in the
                    // parent.
                    relativeLocation.setLocation(
                            parentLocation.getX() + (parentSize.getWidth() - size.getWidth()) / 2,
                            nextBoxPoint.getY() + paddingTop
                    );
                    parentOffset = false;
                } else {
                    relativeLocation.setLocation(
                            (parentSize.getWidth() - size.getWidth()) / 2,
                            paddingTop
                    );
                }
                break;
        }
        // Converts the offset inside the parent into absolute canvas coordinates.
        if (parentOffset) {
            relativeLocation.setLocation(
                    relativeLocation.getX() + parentLocation.getX(),
                    relativeLocation.getY() + parentLocation.getY()
            );
        }
        location.setLocation(relativeLocation);
        return;
    }

    private void compact() {
        switch (orientation) {
            case HORIZONTAL:
                this.compactRow();
                break;
            case VERTICAL:
                this.compactColumn();
                break;
        }
        return;
    }

    /**
     * Column size: the height sums each child's height plus its top and bottom padding, and the
     * width is the widest child including its left and right padding. Example: children 100x50 and
     * 120x50, the second with paddingTop 10, give 120x110.
     */
    private void compactColumn() {
        double maxWidth = 0;
        double summaryHeight = 0;
        for (Box child : this.content) {
            summaryHeight += child.paddingBottom + child.getSize().getHeight() + child.paddingTop;
            maxWidth = Math.max(maxWidth, child.paddingLeft + child.getSize().getWidth() + child.paddingRight);
        }
        size.setSize(maxWidth, summaryHeight);
    }

    /**
     * Row form of compactColumn: the widths plus horizontal padding are summed, and the height is
     * the tallest child plus its vertical padding.
     */
    private void compactRow() {
        double maxHeight = 0;
        double summaryWidth = 0;
        for (Box child : this.content) {
            summaryWidth += child.paddingLeft + child.getSize().getWidth() + child.paddingRight;
            maxHeight = Math.max(maxHeight, child.paddingTop + child.getSize().getHeight() + child.paddingBottom);
        }
        size.setSize(summaryWidth, maxHeight);
    }

    /**
     * Sizes this box from the parent's size through YuvColorUtils.fitSizeInto and leaves
     * cropResult false; does nothing for a root.
     */
    public void fillParent() {
        if (this.parent == null) {
            return;
        }
        YuvColorUtils.fitSizeInto(parent.size, this.size);
    }

    /**
     * Takes the parent's exact size and marks the Layout as cropped instead of scaling; a root is
     * left unchanged.
     */
    public void fillParentNoScale() {
        if (this.parent == null) {
            return;
        }
        Dimension parentSize = parent.size;
        cropResult = true;
        this.size.setSize(parentSize);
    }

    public void setLocation(int x, int y) {
        location.setLocation(x, y);
    }

    public YUVFrame getFrame() {
        return frame;
    }

    private static final double MIN_CHILD_RATIO = 0.8;

    /**
     * True only when textHeight is strictly below 80 percent of both the box height and the box
     * width, each truncated to an int. Example: a 200x100 box gives limits of 80 and 160, so 30
     * fits and 80 does not.
     */
    public static boolean checkBoxCapacity(int textHeight, Box box) {
        int surplusY = (int) (box.getSize().getHeight() * MIN_CHILD_RATIO);
        int surplusX = (int) (box.getSize().getWidth() * MIN_CHILD_RATIO);
        if (textHeight < surplusY && textHeight < surplusX) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the text placement and the band height from Settings and passes them to the
     * four-argument form.
     */
    public static Box computeBoxWithFrame(Box box, YUVFrame frame) {
        return computeBoxWithFrame(
                VerticalAlignment.valueOf(Settings.MIXER_TEXT_OUTSIDE_FRAME.getValue()),
                Settings.MIXER_TEXT_OUTSIDE_FRAME_PADDING.getValue(),
                box,
                frame);
    }

    /**
     * Splits box into a text band paddigY high and a frame area, adds a box for frame inside the
     * area, and returns that frame box centered. When the band fails checkBoxCapacity, no split is
     * made and the frame is marked inactive. The frame box starts at the frame's own size, so
     * callers usually call fillParent on the result.
     */
    public static Box computeBoxWithFrame(VerticalAlignment textOutsideFrame, int paddigY, Box box, YUVFrame frame) {
        Box frameBox = null;
        boolean active = true;

        if (!checkBoxCapacity(paddigY, box)) {
            textOutsideFrame = VerticalAlignment.NO;
            active = false;
        }

        // TOP and BOTTOM mark the frame active; any other value, including the forced NO, uses the
        // capacity result.
        switch (textOutsideFrame) {
            case TOP:
                // Band along the top edge; it holds no frame and only takes up space. Example: a
                // 640x360 box with a 30 pixel band gets a 640x30 band and a 640x330 area anchored
                // at the bottom, so the area starts 30 pixels down.
                frameBox = new Box(box, box.getSize().getWidth(), paddigY);
                frameBox.setPosition(BoxPosition.TOP);
                frameBox = new Box(
                        box,
                        box.getSize().getWidth(),
                        box.getSize().getHeight() - paddigY);
                frameBox.setPosition(BoxPosition.BOTTOM);
                frameBox = new Box(frameBox, frame);
                try {
                    ((FrameState) frame.getOpaque()).setActive(true);
                } catch (NullPointerException ex) {
                    //ignore no opaque error
                }
                break;
            case BOTTOM:
                // Mirror of TOP: the band sits at the bottom and the area is anchored at the top.
                frameBox = new Box(box, box.getSize().getWidth(), paddigY);
                frameBox.setPosition(BoxPosition.BOTTOM);
                frameBox = new Box(
                        box,
                        box.getSize().getWidth(),
                        box.getSize().getHeight() - paddigY);
                frameBox.setPosition(BoxPosition.TOP);
                frameBox = new Box(frameBox, frame);
                try {
                    ((FrameState) frame.getOpaque()).setActive(true);
                } catch (NullPointerException ex) {
                    //ignore no opaque error
                }
                break;
            default:
                try {
                    ((FrameState) frame.getOpaque()).setActive(active);
                } catch (NullPointerException ex) {
                    //ignore no opaque error
                }
                // No band: the frame box goes directly inside box.
                frameBox = new Box(box, frame);
                break;
        }
        // Centers the frame box in whichever container it ended up in.
        frameBox.setPosition(BoxPosition.CENTER);
        return frameBox;
    }
       
    /**
     * Like computeBoxWithFrame, but adds no frame box. It returns the area left beside the text
     * band, centered horizontally, or box itself when no band is made, and the caller places the
     * frame inside. In the fallback case box keeps its own position.
     */
    public static Box computeBoxWithExternalPadding(VerticalAlignment textOutsideFrame, int padding, Box box, YUVFrame frame) {
        Box result;
        boolean active = true;
        if (!checkBoxCapacity(padding, box)) {
            textOutsideFrame = VerticalAlignment.NO;
            active = false;
        }
        switch (textOutsideFrame) {
            case TOP:                
                // Unnamed band box; it stays in box's content and only reserves space.
                new Box(box, box.getSize().getWidth(), padding).setPosition(BoxPosition.TOP);
                result = new Box(box, box.getSize().getWidth(), box.getSize().getHeight() - padding);
                result.setPosition(BoxPosition.BOTTOM_CENTER);
                try {
                    ((FrameState) frame.getOpaque()).setActive(true);
                } catch (NullPointerException ex) {
                    //ignore no opaque error
                }
                break;
            case BOTTOM:
                new Box(box, box.getSize().getWidth(), padding).setPosition(BoxPosition.BOTTOM);
                result = new Box(box, box.getSize().getWidth(), box.getSize().getHeight() - padding);
                result.setPosition(BoxPosition.TOP_CENTER);
                try {
                    ((FrameState) frame.getOpaque()).setActive(true);
                } catch (NullPointerException ex) {
                    //ignore no opaque error
                }
                break;
            default:
                try {
                    ((FrameState) frame.getOpaque()).setActive(active);
                } catch (NullPointerException ex) {
                    //ignore no opaque error
                }
                result = box;
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Box{" + "size=" + size + ", location=" + location + ", position=" + position + '}';
    }

}
