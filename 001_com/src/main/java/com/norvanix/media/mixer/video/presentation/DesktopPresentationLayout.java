/*
 * Builds a presentation layout in which the frame at index sits centred in an inner area scaled to
 * SCALE_RATIO of the output minus padding, or against the whole output when fullscreen. All other
 * frames are spread round-robin into four strips placed around that area. Each strip is a compact
 * Box tree whose cells leave room for text outside the frame. The tree is resolved with
 * Box.computeLayout into the returned Layout array. Padding, fullscreen and index come from
 * PresentationLayoutBase and its setConfig.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixer.streams.TextOverlay;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

public class DesktopPresentationLayout extends PresentationLayoutBase {
    @Override
    public void setConfig(MixerConfig config) {
        super.setConfig(config);
    }

    /**
     * index is the main frame chosen through setLabel and must be a valid position in frames.
     */
    @Override
    public IVideoMixerLayout.Layout[] compute(final YUVFrame[] frames, final int targetWidth, final int targetHeight) {
        return buildLayout(frames, index, targetWidth, targetHeight);
    }

    /**
     * True when the band left beside the scaled inner area, after padding, would be negative on
     * either axis. Example: width 1280 with padding 10 gives (1280 - 960 - 20) / 2 - 20 = 130,
     * which fits, while width 100 gives (100 - 75 - 20) / 2 - 20 = -18, which is too small.
     */
    private boolean isTooSmall(final int width, final int height) {
        final int widthTreshold = (width - (int) (width * SCALE_RATIO) - 2 * layoutPadding) / 2 - layoutPadding * 2;
        final int heightTreshold = (height - (int) (height * SCALE_RATIO) - 2 * layoutPadding) / 2 - layoutPadding * 2;
        return widthTreshold < 0 || heightTreshold < 0;
    }

    /**
     * Scaled size minus padding on both sides, e.g. 1280 * 0.75 - 2 * 10 = 940.
     */
    private int computeFrameWidth(int width, int layoutPadding) {
        return (int) (width * SCALE_RATIO) - 2 * layoutPadding;
    }

    private int computeFrameHeight(int height, int layoutPadding) {
        return (int) (height * SCALE_RATIO) - 2 * layoutPadding;
    }

    private IVideoMixerLayout.Layout[] buildLayout(YUVFrame[] frames, int index, int targetWidth, int targetHeight) {
        // outer area
        Box outerBox = new Box(null, targetWidth, targetHeight);
        // Falls back to the default padding from Settings when the configured padding leaves no
        // room for the strips.
        final int currentLayoutPadding = isTooSmall(targetWidth, targetHeight) ? Settings.MIXER_VIDEO_DESKTOP_LAYOUT_PADDING.getDefaultValue() : layoutPadding;
        Box innerArea = new Box(outerBox, computeFrameWidth(targetWidth, currentLayoutPadding), computeFrameHeight(targetHeight, currentLayoutPadding));
        innerArea.setPosition(BoxPosition.CENTER);
        Box mainSquareBox;
        // In fullscreen the main frame is fitted against the whole output and gets priority 1;
        // otherwise it is fitted against the inner area.
        if (fullscreen) {
            mainSquareBox = Box.computeBoxWithFrame(TextOverlay.TextAlign.toOutsideFrame(mixerTextPosition), externalTextPadding, outerBox, frames[index]);
            mainSquareBox.setPriority(1);
        } else {
            mainSquareBox = Box.computeBoxWithFrame(TextOverlay.TextAlign.toOutsideFrame(mixerTextPosition), externalTextPadding, innerArea, frames[index]);
        }
        // The returned frame box is centred and fitted into its parent, which is the borders box
        // when the text sits outside the frame.
        mainSquareBox.setPosition(BoxPosition.CENTER);
        mainSquareBox.fillParent();

        // With a single frame only the main frame is shown, so no strips are built.
        if (frames.length != 1) {
            layoutRight(outerBox, innerArea, frames, index,
                    targetWidth, targetHeight, currentLayoutPadding);

            layoutLeft(outerBox, innerArea, frames, index,
                    targetWidth, targetHeight, currentLayoutPadding);

            layoutBottom(outerBox, innerArea, frames, index,
                    targetWidth, targetHeight, currentLayoutPadding);

            layoutTop(outerBox, innerArea, frames, index,
                    targetWidth, targetHeight, currentLayoutPadding);
        }


        final ArrayList<IVideoMixerLayout.Layout> layout = new ArrayList<>();
        // Lays out the whole tree from the root; entries come out children first.
        outerBox.computeLayout(layout);
        return layout.toArray(new IVideoMixerLayout.Layout[layout.size()]);
    }

    /**
     * The four strips use first indices 0 to 3, so frame i lands in the strip numbered i % 4. Two
     * strips run the full output height, and the other two take only the inner area's width.
     */
    private void layoutRight(Box outerBox, Box mainSquare, YUVFrame[] frames, int index,
                             int targetWidth, int targetHeight, int layoutPadding) {

        layoutStrip(frames, outerBox, mainSquare, targetWidth, targetHeight, index, 0, FrameSide.RIGHT,
                false, layoutPadding);
    }

    private void layoutLeft(Box outerBox, Box mainSquare, YUVFrame[] frames, int index,
                            int targetWidth, int targetHeight, int layoutPadding) {

        layoutStrip(frames, outerBox, mainSquare, targetWidth, targetHeight, index, 1, FrameSide.LEFT,
                false, layoutPadding);
    }

    private void layoutBottom(Box outerBox, Box mainSquare, YUVFrame[] frames, int index,
                              int targetWidth, int targetHeight, int layoutPadding) {
        layoutStrip(frames, outerBox, mainSquare, targetWidth, targetHeight, index, 2, FrameSide.BOTTOM,
                true, layoutPadding);
    }

    private void layoutTop(Box outerBox, Box mainSquare, YUVFrame[] frames, int index,
                           int targetWidth, int targetHeight, int layoutPadding) {
        layoutStrip(frames, outerBox, mainSquare, targetWidth, targetHeight, index, 3, FrameSide.TOP,
                true, layoutPadding);
    }

    /**
     * Width of the band between the output edge and a centred box, e.g. (1280 - 940) / 2 = 170.
     */
    private int computeCenterX(final int targetWidth, final int mainSquareWidth) {
        return (targetWidth - mainSquareWidth) / 2;
    }

    private int computeCenterY(final int targetHeight, final int mainSquareHeight) {
        return (targetHeight - mainSquareHeight) / 2;
    }

    private int computeAvailableWidth(final int stripWidth, final int layoutPadding) {
        return stripWidth - layoutPadding * 2;
    }

    /**
     * Height of a horizontal strip; when the text is not configured outside the frames, the text
     * padding is added back.
     */
    private int computeAvailableHeight(final int stripHeight, final int layoutPadding) {
        if (TextOverlay.TextAlign.isExternal(mixerTextPosition)) {
            return stripHeight - layoutPadding * 2;
        } else {
            return stripHeight - layoutPadding * 2 + externalTextPadding;
        }
    }

    /**
     * Picks either the main box's size or the anchor's size along the strip, depending on the
     * external flag.
     */
    private int pickHeight(final boolean external, final Box parent, final Box targetBox) {
        return external ?
                (int) parent.getSize().getHeight() :
                (int) targetBox.getSize().getHeight();
    }

    private int pickWidth(boolean external, Box parent, Box targetBox) {
        return external ?
                (int) parent.getSize().getWidth() :
                (int) targetBox.getSize().getWidth();
    }

    /**
     * Builds one strip: an anchor band covering the space between the output edge and the main
     * area, placed at frameSide's band position, and inside it a centred frameStrip that compacts
     * to its cells. The strip's length is shared evenly between its frames; each frame then gets a
     * cell, a text split from computeBoxWithExternalPadding and a fitted frame box.
     */
    private void layoutStrip(YUVFrame[] frames, Box outerBox, Box mainBox,
                             int targetWidth, int targetHeight,
                             final int activeFrameIndex,
                             final int firstElementIndex, final FrameSide frameSide,
                             final boolean externalPadding, final int layoutPadding) {
        Box anchorBox, frameStrip;
        // Vertical strips get a band as wide as the side gap and as tall as the output.
        if (Box.Orientation.VERTICAL.equals(frameSide.getOrientation())) {
            anchorBox = new Box(outerBox, computeCenterX(targetWidth, (int) mainBox.getSize().getWidth()),
                    targetHeight);
            frameStrip = new Box(anchorBox, computeAvailableWidth((int) anchorBox.getSize().getWidth(), layoutPadding),
                    pickHeight(externalPadding, mainBox, anchorBox));
        } else {
            anchorBox = new Box(outerBox, targetWidth, computeCenterY(targetHeight, (int) mainBox.getSize().getHeight()));
            frameStrip = new Box(anchorBox, pickWidth(externalPadding, mainBox, anchorBox),
                    computeAvailableHeight((int) anchorBox.getSize().getHeight(), layoutPadding));
        }
        anchorBox.setPosition(frameSide.getBoxPosition());

        frameStrip.setPosition(BoxPosition.CENTER);
        frameStrip.setCompact(true, frameSide.getOrientation());
        int inlineFrameSize;
        // frames are spread over four strips, every fourth frame goes to the same strip
        int framesInStrip = frames.length / 4;
        // Frames left over after whole rounds of four go to the first strips; with 6 frames,
        // strips 0 and 1 get 2 each and strips 2 and 3 get 1 each.
        if (frames.length % 4 != 0) {
            if (frames.length % 4 >= firstElementIndex + 1) {
                framesInStrip++;
            }
        }
        if (Box.Orientation.VERTICAL.equals(frameSide.getOrientation())) {
            // The length left after the gaps between frames is split evenly: 600 pixels, 2 frames
            // and inline padding 10 give (600 - 10) / 2 = 295.
            inlineFrameSize = (int) ((frameStrip.getSize().getHeight() - (framesInStrip - 1) * inlinePadding) / framesInStrip);
        } else {
            inlineFrameSize = (int) ((frameStrip.getSize().getWidth() - (framesInStrip - 1) * inlinePadding) / framesInStrip);
        }
        boolean firstFrame = true;
        for (int i = firstElementIndex; i < frames.length; i += 4) {
            // The main frame is shown in the centre and is not repeated in a strip.
            if (i == activeFrameIndex) {
                continue;
            }
            Box innerBox;
            if (Box.Orientation.VERTICAL.equals(frameSide.getOrientation()))
                innerBox = new Box(frameStrip, (int) frameStrip.getSize().getWidth(), inlineFrameSize);
            else
                innerBox = new Box(frameStrip, inlineFrameSize, (int) frameStrip.getSize().getHeight());

            innerBox.setPosition(frameSide.getCenterPosition());
            // Every cell except the first is pushed away from its predecessor by the inline
            // padding on its leading edge.
            if (!firstFrame) {
                if (Box.Orientation.VERTICAL.equals(frameSide.getOrientation())) {
                    innerBox.setPadding(Edge.TOP, inlinePadding);
                } else {
                    innerBox.setPadding(Edge.LEFT, inlinePadding);
                }
            }
            firstFrame = false;
            // Reserves room for outside text inside the cell and returns the area for the frame;
            // that area is compacted around the frame box.
            Box externalBox = Box.computeBoxWithExternalPadding(TextOverlay.TextAlign.toOutsideFrame(mixerTextPosition), externalTextPadding, innerBox, frames[i]);
            externalBox.setCompact(true, frameSide.getOrientation());

            // The frame box is centred in that area and fitted to it.
            final Box box = new Box(externalBox, frames[i]);
            box.setPosition(BoxPosition.CENTER);
            box.fillParent();

        }
    }
}
