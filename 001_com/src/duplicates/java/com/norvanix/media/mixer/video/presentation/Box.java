/*
 * Models a tree of rectangular boxes that place video frames inside a mixer output; each box knows
 * its parent, its children in insertion order, its size and an absolute location. computeLayout
 * walks the tree top-down. It sets each box's location from its parent's location and size and its
 * BoxPosition, recurses into the children, and appends one IVideoMixerLayout.Layout for every box
 * that holds a frame. A compact box first lays out its children once into a discarded list, then
 * shrinks to the children's padded total before the real pass. Static helpers split an area so
 * that text can sit outside a frame.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixer.streams.TextOverlay;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;

public class Box {
    private static final boolean DEBUG = false;

    public enum Orientation {
        VERTICAL,
        HORIZONTAL;
    }

    /**
     * Null only for the root; a root keeps whatever location it has and computeLocation never
     * moves it.
     */
    private Box parent;
    private Dimension size;
    private Point location;
    private BoxPosition position;
    /**
     * Children in the order they were constructed; the INLINE_* positions read the previous entry,
     * so this order is also the placement order.
     */
    private ArrayList<Box> content;
    /**
     * Only boxes with a frame produce a Layout entry; frameless boxes only shape the geometry of
     * their children.
     */
    private YUVFrame frame;
    /**
     * Set by fillParentNoScale and passed to the Layout next to the size.
     */
    private boolean cropResult = false;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    /**
     * When true, computeLayout shrinks this box to fit its children before placing it; orientation
     * decides whether the children are summed as a row or as a column.
     */
    private boolean compact = false;
    private Orientation orientation;
    /**
     * Passed unchanged into the Layout entry.
     */
    private int priority = 0;
    private String watermark = null;

    /**
     * Share of an area's width and height that the text height must stay under for text to fit
     * outside the frame; see checkBoxCapacity.
     */
    private static final double MIN_CHILD_RATIO = 0.8;


    /**
     * Defaults are zero size, location and padding with LEFT position, which places the box at its
     * parent's top-left corner.
     */
    private Box() {
        size = new Dimension(0, 0);
        location = new Point(0, 0);
        content = new ArrayList<Box>();
        this.paddingLeft = 0;
        this.paddingRight = 0;
        this.paddingTop = 0;
        this.paddingBottom = 0;
        position = BoxPosition.LEFT;
    }

    /**
     * The box adds itself to the parent's children here, so creating sibling boxes in order
     * defines their inline order. The Dimension stores whole-pixel values.
     */
    public Box(Box parent, double width, double height) {
        this();
        this.parent = parent;
        if (parent != null) {
            parent.content.add(this);
        }
        this.size.setSize(width, height);
    }

    /**
     * Sizes the box to the frame's own pixel dimensions.
     */
    public Box(Box parent, YUVFrame frame) {
        this(parent, frame.getWidth(), frame.getHeight());
        this.frame = frame;
    }

    public Box(Box parent, YUVFrame frame, int priority) {
        this(parent, frame);
        this.priority = priority;
    }

    /**
     * Returns the live Dimension, so a caller that changes it resizes this box.
     */
    public Dimension getSize() {
        return size;
    }

    public void setSize(int width, int height) {
        size.setSize(width, height);
    }

    /**
     * Edge values other than the four handled here leave the padding untouched.
     */
    public void setPadding(final Edge edge, final int padding) {
        switch (edge) {
            case TOP:
                setPaddingTop(padding);
                break;
            case BOTTOM:
                setPaddingBottom(padding);
                break;
            case LEFT:
                setPaddingLeft(padding);
                break;
            case RIGHT:
                setPaddingRight(padding);
                break;
            default:
                break;
        }
    }

    public void setPaddingLeft(int padding) {
        this.paddingLeft = padding;
    }

    public void setPaddingRight(int padding) {
        this.paddingRight = padding;
    }

    public void setPaddingTop(int padding) {
        this.paddingTop = padding;
    }

    public void setPaddingBottom(int padding) {
        this.paddingBottom = padding;
    }

    public void setPosition(final BoxPosition position) {
        this.position = position;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    /**
     * Returns the sibling just before child in insertion order, or null when child is first or is
     * not a child of this box.
     */
    private Box getPreviousBox(Box child) {
        final int i = content.indexOf(child);
        Box box = null;
        if (i != -1) {
            if (i - 1 >= 0) {
                box = content.get(i - 1);
            }
        }
        return box;
    }

    public void setCompact(boolean compact, Orientation orientation) {
        this.compact = compact;
        this.orientation = orientation;
    }

    /**
     * A compact box needs a first pass: its location and its children are laid out into a
     * throwaway list so that nested compact children settle their sizes, and then compact()
     * resizes this box to fit them. The location is computed again because centred positions
     * depend on the box's own size, which has now changed. Children are laid out before
     * produceLayout, so a child's entry comes before its parent's in the list.
     */
    public void computeLayout(ArrayList<IVideoMixerLayout.Layout> layout) {
        // Compact invisible boxes, first step
        if (compact) {
            this.computeLocation();
            this.computeContentLayout(new ArrayList<IVideoMixerLayout.Layout>());
            this.compact();
        }
        // Compute location
        this.computeLocation();
        // Compute content layout
        computeContentLayout(layout);
        // Produce layout result
        this.produceLayout(layout);
    }

    /**
     * Walks the tree without compaction. The location is computed only while the box is still at
     * (0,0), so a location given earlier through setLocation is kept. As in computeLayout,
     * children are emitted before their parent.
     */
    public void computeDirectoryLayout(ArrayList<IVideoMixerLayout.Layout> layout) {
        if (location.getX() == 0 && location.getY() == 0) {
            // Compute location
            computeLocation();
        }

        for(final Box subItem: content) {
            subItem.computeDirectoryLayout(layout);
        }
        produceLayout(layout);
    }

    private void computeContentLayout(ArrayList<IVideoMixerLayout.Layout> layout) {
        for (Box viewCell : content) {
            viewCell.computeLayout(layout);
        }
    }

    private void produceLayout(ArrayList<IVideoMixerLayout.Layout> layout) {
        if (frame != null) {
            layout.add(new IVideoMixerLayout.Layout(this.location, this.size, this.frame, this.cropResult,
                    this.priority, this.watermark));
        }
    }

    /**
     * Turns the position into an absolute point. Most cases compute an offset inside the parent
     * and then add the parent's absolute location; e.g. CENTER with the parent at (100,50) sized
     * 800x600 and this box sized 400x300 gives (200,150)+(100,50) = (300,200). The parent must
     * already be located, which computeLayout ensures because it places a box before its children.
     */
    private void computeLocation() {
        if (parent == null) return;

        final Dimension parentSize = parent.size;
        final Point parentLocation = parent.location;

        Point p = new Point(0, 0);
        boolean absoluteLocation = true;
        switch (position) {
            case CENTER:
                p.setLocation(
                        (parentSize.getWidth() - size.getWidth()) / 2d,
                        (parentSize.getHeight() - size.getHeight()) / 2d);
                break;

            // TOP and LEFT both anchor to the parent's top-left corner, offset by the left and top
            // padding.
            case TOP:
            case LEFT:
                p.setLocation(this.paddingLeft, this.paddingTop);
                break;

            case BOTTOM_CENTER:
                p.setLocation((parentSize.getWidth() - size.getWidth()) / 2d,
                        parentSize.getHeight() - this.size.getHeight() - this.paddingBottom);
                break;

            case BOTTOM:
                p.setLocation(this.paddingLeft,
                        parentSize.getHeight() - this.size.getHeight() - paddingBottom);
                break;

            case RIGHT:
                p.setLocation(parentSize.getWidth() - this.size.getWidth() - this.paddingRight, this.paddingTop);
                break;

            case TOP_CENTER:
                p.setLocation((parentSize.getWidth() - size.getWidth()) / 2d, this.paddingTop);
                break;

            // The first child starts at the parent's padded corner, like LEFT; each later child
            // follows the previous sibling's right edge. The sibling's location is already
            // absolute, so the parent offset is not added again, and the vertical coordinate comes
            // from the parent directly. Example: a sibling at x=100 with width 200, its right
            // padding 5 and this box's left padding 10 give x=315.
            case INLINE_HORIZONTAL:
                Box prevBox = parent.getPreviousBox(this);
                if (prevBox == null) {
                    p.setLocation(this.paddingLeft, this.paddingTop);
                } else {
                    absoluteLocation = false;
                    final Point prevLocation = prevBox.location;
                    final Dimension prevSize = prevBox.getSize();
                    final Point prevBoxFrameEnd = new Point((int) (prevLocation.getX() + prevSize.getWidth()), (int) (prevLocation.getY() + prevSize.getHeight()));
                    p.setLocation(prevBoxFrameEnd.getX() + this.paddingLeft + prevBox.paddingRight, parentLocation.getY() + this.paddingTop);
                }
                break;

            // Vertical counterpart of INLINE_HORIZONTAL: the box goes below the previous sibling's
            // bottom edge plus both paddings, at the parent's left edge plus this box's left
            // padding.
            case INLINE_VERTICAL:
                prevBox = parent.getPreviousBox(this);
                if (prevBox == null) {
                    p.setLocation(this.paddingLeft, this.paddingTop);
                } else {
                    absoluteLocation = false;
                    final Point prevLocation = prevBox.location;
                    final Dimension prevSize = prevBox.getSize();
                    final Point prevBoxFrameEnd = new Point((int) (prevLocation.getX() + prevSize.getWidth()), (int) (prevLocation.getY() + prevSize.getHeight()));
                    p.setLocation(parentLocation.getX() + this.paddingLeft, prevBoxFrameEnd.getY() + this.paddingTop + prevBox.paddingBottom);
                }
                break;

            // Centres the box vertically in the parent while flowing left to right after the
            // previous sibling; only this box's left padding is added to the sibling's right edge.
            case INLINE_HORIZONTAL_CENTER:
                prevBox = parent.getPreviousBox(this);
                if (prevBox == null) {
                    p.setLocation(this.paddingLeft, (parentSize.getHeight() - size.getHeight()) / 2d);
                } else {
                    absoluteLocation = false;
                    final Point prevLocation = prevBox.location;
                    final Dimension prevSize = prevBox.getSize();
                    final Point prevBoxFrameEnd = new Point((int) (prevLocation.getX() + prevSize.getWidth()), (int) (prevLocation.getY() + prevSize.getHeight()));
                    p.setLocation(prevBoxFrameEnd.getX() + this.paddingLeft,
                            parentLocation.getY() + (parentSize.getHeight() - size.getHeight()) / 2d);
                }
                break;

            // Centres the box horizontally and stacks it below the previous sibling, adding the
            // sibling's bottom padding and this box's top padding.
            case INLINE_VERTICAL_CENTER:
                prevBox = parent.getPreviousBox(this);
                if (prevBox == null) {
                    p.setLocation((parentSize.getWidth() - size.getWidth()) / 2d, this.paddingTop);
                } else {
                    absoluteLocation = false;
                    final Point prevLocation = prevBox.location;
                    final Dimension prevSize = prevBox.getSize();
                    final Point prevBoxFrameEnd = new Point((int) (prevLocation.getX() + prevSize.getWidth()), (int) (prevLocation.getY() + prevSize.getHeight()));
                    p.setLocation(parentLocation.getX() + (parentSize.getWidth() - size.getWidth()) / 2d,
                            prevBoxFrameEnd.getY() + this.paddingTop + prevBox.paddingBottom);
                }
                break;

            default:
                break;
        }

        if (absoluteLocation) {
            //relative to parent absolute location
            p.setLocation(p.getX() + parentLocation.getX(), p.getY() + parentLocation.getY());
        }
        location.setLocation(p);
    }

    /**
     * Only HORIZONTAL and VERTICAL change anything; either one replaces the size with the padded
     * extent of the children.
     */
    private void compact() {
        switch (orientation) {
            case HORIZONTAL:
                compactRow();
                break;

            case VERTICAL:
                compactColumn();
                break;

            default:
                break;
        }
    }

    /**
     * Width is the sum of each child's left padding, width and right padding; height is that of
     * the tallest padded child. Example: children of 100x50 and 120x60, with left padding 10 on
     * the second, give 230x60.
     */
    private void compactRow() {
        double width = 0;
        double height = 0;

        for (Box w : content) {
            width += w.paddingLeft + w.getSize().getWidth() + w.paddingRight;
            height = Math.max(height, w.paddingTop + w.getSize().getHeight() + w.paddingBottom);
        }
        size.setSize(width, height);
    }

    /**
     * Column counterpart: the padded heights are summed, and the widest padded child gives the
     * width.
     */
    private void compactColumn() {
        double width = 0;
        double height = 0;

        for (Box w : content) {
            height += w.paddingBottom + w.getSize().getHeight() + w.paddingTop;
            width = Math.max(width, w.paddingLeft + w.getSize().getWidth() + w.paddingRight);
        }
        size.setSize(width, height);
    }

    /**
     * Hands the parent's size and this box's own Dimension to YuvColorUtils.fitInto; does nothing
     * for a root.
     */
    public void fillParent() {
        if (parent == null) {
            return;
        }
        final Dimension targetSize = parent.size;
        final Dimension currentSize = size;
        YuvColorUtils.fitInto(targetSize, currentSize);
    }

    /**
     * Takes the parent's size without scaling and sets the crop flag. Clearing the low bit rounds
     * both sides down to even numbers, e.g. 721x405 becomes 720x404.
     */
    public void fillParentNoScale() {
        if (parent == null) {
            return;
        }

        final Dimension targetSize = parent.size;
        cropResult = true;
        final int fittedWidth = (int) targetSize.getWidth() & ~1;
        final int fittedHeight = (int) targetSize.getHeight() & ~1;
        size.setSize(fittedWidth, fittedHeight);
    }

    public void setLocation(int x, int y) {
        location.setLocation(x, y);
    }

    public YUVFrame getFrame() {
        return frame;
    }

    /**
     * True when the text height is under 80 percent of both the area's height and its width.
     * Example: a 400x300 area gives limits of 320 and 240, so a height of 30 fits and 250 does
     * not.
     */
    public static boolean checkBoxCapacity(final int textLayoutHeight, final Box area) {
        final int height = (int) (area.getSize().getHeight() * MIN_CHILD_RATIO);
        final int width = (int) (area.getSize().getWidth() * MIN_CHILD_RATIO);
        return textLayoutHeight < height &&
                textLayoutHeight < width;
    }

    /**
     * Uses the text alignment and outside-frame padding configured in Settings.
     */
    public static Box computeBoxWithFrame(Box area, YUVFrame frame) {
        return computeBoxWithFrame(Settings.MIXER_TEXT_ALIGN.getValue(), Settings.MIXER_TEXT_OUTSIDE_FRAME_PADDING.getValue(), area, frame);
    }

    public static Box computeBoxWithFrame(final TextOverlay.TextAlign mixerTextAlign, final int textLayoutHeight, Box area, final YUVFrame frame) {
        return computeBoxWithFrame(mixerTextAlign, textLayoutHeight, area, frame, true);
    }


    /**
     * If the text should sit outside the frame but the area fails checkBoxCapacity, the alignment
     * is replaced by TextAlign.toNonExternal. The two external cases split the area into a
     * frameless strip of textLayoutHeight for the text and a borders box holding the rest, which
     * becomes the new area. For example, a 400x300 area with 30 pixels of text gives a 400x30
     * strip and a 400x270 borders box.
     */
    private static Box computeBoxWithFrame(final TextOverlay.TextAlign mixerTextAlign, final int textLayoutHeight, Box area, YUVFrame frame,
                                           boolean provideEnclosedFrame) {
        boolean areaBigEnough = checkBoxCapacity(textLayoutHeight, area);
        TextOverlay.TextAlign currentTextAlign = mixerTextAlign;
        if (!areaBigEnough) {
            currentTextAlign = TextOverlay.TextAlign.toNonExternal(mixerTextAlign);
        }

        Box borders = null;
        switch (currentTextAlign) {
            case EXTERNAL_BOTTOM_CENTER: {
                Box placeholderSpace = new Box(area, area.getSize().getWidth(), textLayoutHeight);
                placeholderSpace.setPosition(BoxPosition.BOTTOM);
                borders = new Box(area, area.getSize().getWidth(), area.getSize().getHeight() - textLayoutHeight);
                // Without an enclosed frame, the borders box is centred horizontally, because the
                // caller may shrink it below the area's width.
                if(provideEnclosedFrame) {
                    borders.setPosition(BoxPosition.TOP);
                } else {
                    borders.setPosition(BoxPosition.TOP_CENTER);
                }
                area = borders;

                // Marks the frame's OpaqueInfo as modified whenever the text is moved outside the
                // frame.
                try {
                    ((OpaqueInfo) frame.getOpaque()).setModified(true);
                } catch (NullPointerException e) {
                    // frame has no opaque info attached
                }
                break;
            }
            case EXTERNAL_TOP_CENTER: {
                Box placeholderSpace = new Box(area, area.getSize().getWidth(), textLayoutHeight);
                placeholderSpace.setPosition(BoxPosition.TOP);
                borders = new Box(area, area.getSize().getWidth(), area.getSize().getHeight() - textLayoutHeight);
                if(provideEnclosedFrame) {
                    borders.setPosition(BoxPosition.BOTTOM);
                } else {
                    borders.setPosition(BoxPosition.BOTTOM_CENTER);
                }
                area = borders;

                try {
                    ((OpaqueInfo) frame.getOpaque()).setModified(true);
                } catch (NullPointerException e) {
                    // frame has no opaque info attached
                }
                break;
            }
            // In every other case, the modified flag records whether the area passed the capacity
            // check.
            default: {
                try {
                    ((OpaqueInfo) frame.getOpaque()).setModified(areaBigEnough);
                } catch (NullPointerException e) {
                    // frame has no opaque info attached
                }
                break;
            }
        }

        // With an enclosed frame, a centred frame box is added inside the area and returned;
        // otherwise the area itself is returned for the caller to fill.
        if (provideEnclosedFrame) {
            area = new Box(area, frame);
            area.setPosition(BoxPosition.CENTER);
        }
        return area;
    }

    /**
     * Performs the same split as computeBoxWithFrame but adds no frame box; it returns the area
     * that the caller should place the frame into.
     */
    public static Box computeBoxWithExternalPadding(TextOverlay.TextAlign mixerTextAlign, final int textLayoutHeight, Box area, final YUVFrame frame) {
        return computeBoxWithFrame(mixerTextAlign, textLayoutHeight, area, frame, false);
    }

    @Override
    public String toString() {
        return "Box{" +
                "size=" + size +
                ", location=" + location +
                ", position=" + position +
                '}';
    }
}
