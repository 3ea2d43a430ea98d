/*
 * Lays out one maximized video and the remaining videos around it as boxes, then flattens the box
 * tree into an array of layouts. The maximized frame is centered either in the whole output or,
 * when fullscreen is off, in a central area of 75 percent of the output minus padding. The other
 * frames are dealt out by index in turn to the right, left, bottom and top strips: index 0 mod 4
 * goes right, 1 left, 2 bottom and 3 top, and the maximized index is skipped. Settings supply the
 * initial values and applyConfig replaces them.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixerimpl.session.VerticalAlignment;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

public class DesktopLayout {
    /**
     * Share of each output dimension given to the central area, for example 1280 becomes 960.
     */
    private static final double CONTENT_SCALE = 0.75;

    /**
     * Only isTooSmall reads this value; the layout itself is sized with layoutPadding.
     */
    private int padding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_PADDING.getValue();

    private MixerConfig config;
    private int layoutPadding;
    private int inlinePadding;
    private VerticalAlignment outsideFrame;
    private int outsideFramePadding;
    private boolean fullscreen;

    public DesktopLayout() {
        layoutPadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_PADDING.getValue();
        inlinePadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_INLINE_PADDING.getValue();

        outsideFrame = VerticalAlignment.valueOf(Settings.MIXER_TEXT_OUTSIDE_FRAME.getValue());
        outsideFramePadding = Settings.MIXER_TEXT_OUTSIDE_FRAME_PADDING.getValue();
        fullscreen = Settings.MIXER_VIDEO_DESKTOP_FULLSCREEN.getValue();
    }

    public void applyConfig(MixerConfig config) {
        this.config = config;
        padding = config.getMixerVideoDesktopLayoutPadding();
        layoutPadding = config.getMixerVideoDesktopLayoutPadding();
        inlinePadding = config.getMixerVideoDesktopLayoutInlinePadding();
        outsideFrame = config.getMixerTextOutsideFrame();
        outsideFramePadding = config.getMixerTextOutsideFramePadding();
        fullscreen = config.isMixerVideoDesktopFullscreen();
    }

    /**
     * inImages must be non-empty and maximizedIndex a valid index into it, since the maximized
     * frame is read directly.
     */
    IVideoMixerLayout.Layout[] computeLayout(YUVFrame[] inImages, int maximizedIndex, int outWidth, int outHeight) {
        IVideoMixerLayout.Layout[] layouts = buildLayout(inImages, maximizedIndex, outWidth, outHeight);
        return layouts;
    }

    // True when the margins around the scaled central area are too narrow for the padding
    private boolean isTooSmall(int outWidth, int outHeight) {
        // With a 1280 width and padding 10: (1280 - 960 - 20) / 2 - 20 = 130, which fits; padding
        // 100 gives (1280 - 960 - 200) / 2 - 200 = -140, which is too small.
        return (outWidth - (int) (outWidth * CONTENT_SCALE) - 2 * padding) / 2 - padding * 2 < 0
                || (outHeight - (int) (outHeight * CONTENT_SCALE) - 2 * padding) / 2 - padding * 2 < 0;
    }

    private int innerWidth(int outWidth) {
        // For a 1280 width and layoutPadding 10: 960 - 20 = 940.
        return (int)(outWidth * CONTENT_SCALE) - layoutPadding * 2;
    }

    private int innerHeight(int outHeight) {
        return (int)(outHeight * CONTENT_SCALE) - layoutPadding * 2;
    }

    private IVideoMixerLayout.Layout[] buildLayout(YUVFrame[] inImages, int maximizedIndex, int outWidth, int outHeight) {
        Box rootBox = new Box(null, outWidth, outHeight);
        if (isTooSmall(outWidth, outHeight)) {
            // The field keeps this default for later calls as well, until applyConfig sets it
            // again.
            layoutPadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_PADDING.getDefaultValue();
        }
        Box videoBox = new Box(rootBox, innerWidth(outWidth), innerHeight(outHeight));
        videoBox.setPosition(BoxPosition.CENTER);

        Box maximizedVideoBox;

        if (fullscreen) {
            // In fullscreen the maximized frame is sized against the whole output, not the central
            // area.
            maximizedVideoBox = Box.computeBoxWithFrame(outsideFrame, outsideFramePadding, rootBox, inImages[maximizedIndex]);
            maximizedVideoBox.setPriority(1);
        } else {
            maximizedVideoBox = Box.computeBoxWithFrame(outsideFrame, outsideFramePadding, videoBox, inImages[maximizedIndex]);
        }

        maximizedVideoBox.setPosition(BoxPosition.CENTER);
        maximizedVideoBox.fillParent();

        // A single frame gets no side strips.
        if (inImages.length != 1) {
            // Each side is measured against the central area, not against the maximized frame, so
            // the strips keep their size whichever mode is set.
            layoutRight(rootBox, videoBox, inImages, maximizedIndex, outWidth, outHeight);
            layoutLeft(rootBox, videoBox, inImages, maximizedIndex, outWidth, outHeight);
            layoutBottom(rootBox, videoBox, inImages, maximizedIndex, outWidth, outHeight);
            layoutTop(rootBox, videoBox, inImages, maximizedIndex, outWidth, outHeight);
        }

        ArrayList<IVideoMixerLayout.Layout> layouts = new ArrayList<>();
        rootBox.computeLayout(layouts);
        return layouts.toArray(new IVideoMixerLayout.Layout[layouts.size()]);
    }

    private void layoutRight(Box rootBox, Box maximizedVideoBox, YUVFrame[] inImages, int maximizedIndex, int outWidth, int outHeight) {
        int inIndex = 0;
        // False lets the left and right strips span the full output height.
        boolean fillCross = false;
        layoutSide(inImages, rootBox, maximizedVideoBox, outWidth, outHeight, maximizedIndex, inIndex, BoxSide.RIGHT, fillCross);
    }

    private void layoutLeft(Box rootBox, Box maximizedVideoBox, YUVFrame[] inImages, int maximizedIndex, int outWidth, int outHeight) {
        int inIndex = 1;
        boolean fillCross = false;
        layoutSide(inImages, rootBox, maximizedVideoBox, outWidth, outHeight, maximizedIndex, inIndex, BoxSide.LEFT, fillCross);
    }

    private void layoutBottom(Box rootBox, Box maximizedVideoBox, YUVFrame[] inImages, int maximizedIndex, int outWidth, int outHeight) {
        int inIndex = 2;
        // True limits the bottom and top strips to the width of the central area.
        boolean fillCross = true;
        layoutSide(inImages, rootBox, maximizedVideoBox, outWidth, outHeight, maximizedIndex, inIndex, BoxSide.BOTTOM, fillCross);
    }

    private void layoutTop(Box rootBox, Box maximizedVideoBox, YUVFrame[] inImages, int maximizedIndex, int outWidth, int outHeight) {
        int inIndex = 3;
        boolean fillCross = true;
        layoutSide(inImages, rootBox, maximizedVideoBox, outWidth, outHeight, maximizedIndex, inIndex, BoxSide.TOP, fillCross);
    }

    private int horizontalOffset(int outWidth, int videoWidth) {
        // The gap on one side of a centered box: a 1280 output with a 940 central area gives 170.
        return (outWidth - videoWidth) / 2;
    }

    private int verticalOffset(int outHeight, int videoHeight) {
        return (outHeight - videoHeight) / 2;
    }

    private int availableWidth(int parentWidth) {
        return parentWidth - layoutPadding * 2;
    }

    private int availableHeight(int parentHeight) {
        // When text sits outside the frame, the frame padding is added back to the room left after
        // the two layout paddings.
        if (outsideFrame == VerticalAlignment.NO) {
            return parentHeight - layoutPadding * 2;
        } else {
            return parentHeight - layoutPadding * 2 + outsideFramePadding;
        }
    }

    private int pickHeight(boolean fillCross, Box videoBox, Box crossBox) {
        // fillCross picks the central area's height; otherwise the height of the box passed as
        // crossBox, which layoutSide passes as the offset box.
        return (int) (fillCross ? videoBox.getSize().getHeight() : crossBox.getSize().getHeight());
    }

    private int pickWidth(boolean fillCross, Box videoBox, Box crossBox) {
        return (int) (fillCross ? videoBox.getSize().getWidth() : crossBox.getSize().getWidth());
    }

    /**
     * Adds an offset box spanning the gap between the central area and one output edge, places a
     * padded cross box in its center, and fills that box with every fourth frame starting at
     * start, each getting an equal share of its length.
     */
    private void layoutSide(YUVFrame[] inImages, Box rootBox, Box maximizedVideoBox, int outWidth, int outHeight, int maximizedIndex, int start, BoxSide side, boolean fillCross) {
        Box offsetBox;
        Box crossBox;
        if (Box.Orientation.VERTICAL.equals(side.getOrientation())) {
            offsetBox = new Box(rootBox, horizontalOffset(outWidth, (int) maximizedVideoBox.getSize().getWidth()), outHeight);
            crossBox = new Box(offsetBox, availableWidth((int) offsetBox.getSize().getWidth()), pickHeight(fillCross, maximizedVideoBox, offsetBox));
        } else {
            offsetBox = new Box(rootBox, outWidth, verticalOffset(outHeight, (int) maximizedVideoBox.getSize().getHeight()));
            crossBox = new Box(offsetBox, pickWidth(fillCross, maximizedVideoBox, offsetBox), availableHeight((int) offsetBox.getSize().getHeight()));
        }

        offsetBox.setPosition(side.getOppositePosition());
        crossBox.setPosition(BoxPosition.CENTER);
        crossBox.setCompact(true, side.getOrientation());

        // Frames dealt to this side: length / 4, plus one when this side's start index falls below
        // the remainder. With 6 frames, right and left get 2 each (indices 0, 4 and 1, 5) and
        // bottom and top get 1 each. The count includes the maximized index even though the loop
        // skips it.
        int framePerSide = inImages.length / 4;

        if (inImages.length % 4 != 0) {
            if (inImages.length % 4 >= start + 1) {
                framePerSide++;
            }
        }

        // Equal share along the strip after the gaps, for example (700 - 2 * 10) / 3 = 226 for
        // three frames with an inline padding of 10. A count of 0 only happens when start is at
        // least the frame count, so the loop below then does not run.
        int space = Box.Orientation.VERTICAL.equals(side.getOrientation()) ?
                (int) ((crossBox.getSize().getHeight() - (inlinePadding * (framePerSide - 1))) / framePerSide) :
                (int) ((crossBox.getSize().getWidth() - (inlinePadding * (framePerSide - 1))) / framePerSide);
        boolean first = true;
        for (int in = start; in < inImages.length; in += 4) {
            if (in == maximizedIndex) {
                continue;
            }
            Box individualBox;
            if (Box.Orientation.VERTICAL.equals(side.getOrientation())) {
                individualBox = new Box(crossBox, (int) crossBox.getSize().getWidth(), space);
            } else {
                individualBox = new Box(crossBox, space, (int) crossBox.getSize().getHeight());
            }
            individualBox.setPosition(side.getCenterPosition());
            // The inline gap goes before every frame box except the first one placed on this side.
            if (!first) {
                if (Box.Orientation.VERTICAL.equals(side.getOrientation())) {
                    individualBox.setPadding(Edge.TOP, inlinePadding);
                } else {
                    individualBox.setPadding(Edge.LEFT, inlinePadding);
                }
            }
            first = false;

            // Wraps the frame with room for text outside it when the settings ask for that.
            Box outsideFrameBox = Box.computeBoxWithExternalPadding(outsideFrame, outsideFramePadding, individualBox, inImages[in]);

            outsideFrameBox.setCompact(true, side.getOrientation());

            // The video box takes its size from the frame and is centered and scaled to fill its
            // parent.
            Box videoBox = new Box(outsideFrameBox, inImages[in]);
            videoBox.setPosition(BoxPosition.CENTER);
            videoBox.fillParent();
        }
    }
}
