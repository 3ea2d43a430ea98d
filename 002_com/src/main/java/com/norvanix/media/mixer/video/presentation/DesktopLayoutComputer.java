/*
 * Builds the screen-sharing layout: one main frame takes about three quarters of the canvas along
 * the alignment axis, and the remaining frames line up in a strip on the opposite side. Settings
 * supply the defaults, and applyConfig replaces them from a MixerConfig. buildLayout assembles a
 * Box tree under a root the size of the canvas and lets rootBox.computeLayout turn it into Layout
 * entries.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixerimpl.session.VerticalAlignment;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopLayoutComputer extends PresentationLayoutBase {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopLayoutComputer.class);

    private int padding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_PADDING.getValue();
    private int inlinePadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_INLINE_PADDING.getValue();
    private BoxSide align;
    private VerticalAlignment textOutsideFrame;
    private boolean autoScale;
    private int textOutsideFramePadding;
    private boolean fullscreen;
    private MixerConfig config;

    /**
     * Share of the canvas given to the main area along the alignment axis.
     */
    private static final double SCALE_RATIO = 0.75;

    public DesktopLayoutComputer() {
        this.textOutsideFrame = VerticalAlignment.valueOf(Settings.MIXER_TEXT_OUTSIDE_FRAME.getValue());
        this.autoScale = Settings.MIXER_AUTOSCALE_DESKTOP.getValue();
        this.textOutsideFramePadding = Settings.MIXER_TEXT_OUTSIDE_FRAME_PADDING.getValue();
        this.align = Settings.MIXER_DESKTOP_ALIGN.getValue();
        this.fullscreen = Settings.MIXER_VIDEO_DESKTOP_FULLSCREEN.getValue();
    }

    /**
     * Overwrites every field that was read from Settings, so values from config take precedence
     * over those read in the constructor.
     */
    public void applyConfig(MixerConfig config) {
        this.config = config;
        this.padding = config.getMixerVideoDesktopLayoutPadding();
        this.inlinePadding = config.getMixerVideoDesktopLayoutInlinePadding();
        this.align = config.getMixerDesktopAlign();
        this.textOutsideFrame = config.getMixerTextOutsideFrame();
        this.autoScale = config.isMixerAutoScaleDesktop();
        this.textOutsideFramePadding = config.getMixerTextOutsideFramePadding();
        this.fullscreen = config.isMixerVideoDesktopFullscreen();
    }

    /**
     * Entry point with an explicit main-frame index; compute passes the inherited index.
     */
    IVideoMixerLayout.Layout[] computeLayout(YUVFrame[] frames, int index, int baseWidth, int baseHeight) {
        return this.buildLayout(frames, index, baseWidth, baseHeight);
    }

    /**
     * Used as a layout of its own, with the main frame set by setLabel.
     */
    @Override
    public void setConfig(MixerConfig config) {
        super.setConfig(config);
        applyConfig(config);
    }

    @Override
    public IVideoMixerLayout.Layout[] compute(YUVFrame[] frames, int baseWidth, int baseHeight) {
        return computeLayout(frames, index, baseWidth, baseHeight);
    }

    /**
     * True when the padding leaves no room for the strip on either axis. The width term comes to
     * about a quarter of the width minus the padding. Example: width 1280 gives 1280 - (960 - p) -
     * 2p = 320 - p, which is negative once the padding exceeds 320. Both axes are checked whatever
     * the alignment.
     */
    private boolean isTooSmall(int baseWidth, int baseHeight) {
        return baseWidth - ((int) (baseWidth * SCALE_RATIO) - this.padding) - 2 * this.padding < 0
                || baseHeight - ((int) (baseHeight * SCALE_RATIO) - this.padding) - 2 * this.padding < 0;
    }

    /**
     * Main area: for VERTICAL orientation, 75 percent of the width minus padding at full height;
     * otherwise full width and 75 percent of the height minus padding. Example: 1280x720 with
     * padding 10 in VERTICAL gives 950x720.
     */
    private Box createMainBox(Box rootBox, int baseWidth, int baseHeight, int padding) {
        if (Box.Orientation.VERTICAL.equals(align.getOrientation())) {
            return new Box(rootBox, (int) (baseWidth * SCALE_RATIO) - padding, baseHeight);
        } else {
            return new Box(rootBox, baseWidth, (int) (baseHeight * SCALE_RATIO) - padding);
        }
    }

    private IVideoMixerLayout.Layout[] buildLayout(YUVFrame[] frames, int mainIndex, int baseWidth, int baseHeight) {
        Box rootBox = new Box(null, baseWidth, baseHeight);

        int paddigX = this.padding;
        int paddigY = this.padding;

        // Falls back to the setting's default padding instead of the configured one.
        if (this.isTooSmall(baseWidth, baseHeight)) {
            final Integer defaultPadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_PADDING.getDefaultValue();
            paddigX = defaultPadding;
            paddigY = defaultPadding;
        }

        Box leftBox = createMainBox(rootBox, baseWidth, baseHeight, paddigX);
        leftBox.setPosition(this.align.getEdgePosition());
        leftBox.setPadding(this.align.getPaddingSide(), paddigX);

        Box square = null;
        // Fullscreen puts the main frame over the whole canvas with priority 1, while leftBox
        // still reserves its space so the strip keeps its size.
        if (fullscreen) {
            square = Box.computeBoxWithFrame(this.textOutsideFrame,
                    this.textOutsideFramePadding, rootBox, frames[mainIndex]);
            square.setPriority(1);
        } else {
            square = Box.computeBoxWithFrame(this.textOutsideFrame,
                    this.textOutsideFramePadding, leftBox, frames[mainIndex]);
            if (Box.Orientation.VERTICAL.equals(align.getOrientation())) {
                square.setPadding(Edge.TOP, paddigX);
                square.setPadding(Edge.BOTTOM, paddigY);
            } else {
                square.setPadding(Edge.LEFT, paddigX);
                square.setPadding(Edge.RIGHT, paddigY);
            }
        }

        square.setPosition(BoxPosition.CENTER);
        square.fillParent();

        Box topBox = null;
        Box bottomBox = null;

        if (Box.Orientation.VERTICAL.equals(align.getOrientation())) {
            // The strip takes what the main area leaves minus one padding, and bottomBox is one
            // padding smaller again. Continuing with 1280x720, the strip is 320x720 and bottomBox
            // is 310x720.
            topBox = new Box(rootBox, (int) (baseWidth - leftBox.getSize().getWidth()) - paddigX, baseHeight);
            bottomBox = new Box(topBox, (int) topBox.getSize().getWidth() - paddigX, (int) topBox.getSize().getHeight());
        } else {
            topBox = new Box(rootBox, baseWidth, (int) (baseHeight - leftBox.getSize().getHeight()) - paddigY);
            bottomBox = new Box(topBox, (int) topBox.getSize().getWidth(), (int) topBox.getSize().getHeight() - paddigY);
        }
        topBox.setPosition(align.getOppositePosition());

        bottomBox.setPosition(BoxPosition.CENTER);
        // Compacted so that the strip's content shrinks to the participants' total extent and
        // stays centered in the strip.
        bottomBox.setCompact(true, align.getOrientation());
        
        int inlineHeight;
        boolean skipInlinePadding = false;
        // One slot for each non-main frame along the axis.
        inlineHeight = computeInlineSize(bottomBox.getSize(), frames.length - 1, this.inlinePadding);
        // Negative when the paddings alone exceed the strip; the size is then recomputed without
        // padding, and the loop adds no inline padding.
        if (inlineHeight < 0) {
            LOG.warn("Not enough space for inline padding in screen sharing mixer. Please reduce mixer_video_desktop_layout_inline_padding");
            skipInlinePadding = true;
            inlineHeight = computeInlineSize(bottomBox.getSize(), frames.length - 1, 0);
        }

        boolean first = true;
        for (int i = 0; i < frames.length; i++) {
            if (i == mainIndex) {
                continue;
            }

            Box participantBox;
            if (Box.Orientation.VERTICAL.equals(align.getOrientation())) {
                participantBox = new Box(bottomBox, (int) bottomBox.getSize().getWidth(), inlineHeight);
            } else {
                participantBox = new Box(bottomBox, inlineHeight, (int) bottomBox.getSize().getHeight());
            }
            participantBox.setPosition(align.getCenterPosition());

            // The first participant gets no inline padding.
            if (!first && !skipInlinePadding) {
                if (Box.Orientation.VERTICAL.equals(align.getOrientation())) {
                    participantBox.setPadding(Edge.TOP, inlinePadding);
                } else {
                    participantBox.setPadding(Edge.LEFT, inlinePadding);
                }
            }
            first = false;

            if (!Box.checkBoxCapacity(this.textOutsideFramePadding, participantBox) && !autoScale) {
                ((FrameState) frames[mainIndex].getOpaque()).setActive(false);
            }
            // Replaces participantBox with the area left beside the text band, or keeps the same
            // box. Compaction is then enabled on it, and a frame box that fills it is added.
            participantBox = Box.computeBoxWithExternalPadding(this.textOutsideFrame,
                    this.textOutsideFramePadding, participantBox, frames[i]);
            participantBox.setCompact(true, align.getOrientation());
            new Box(participantBox, frames[i]).fillParent();
        }

        ArrayList<IVideoMixerLayout.Layout> result = new ArrayList<>();
        // Places the whole tree; entries come out depth-first, with each box after its
        // descendants.
        rootBox.computeLayout(result);

        return result.toArray(new IVideoMixerLayout.Layout[result.size()]);
    }

    /**
     * Divides the axis equally after reserving one padding per participant, even though the first
     * participant gets none. Example: height 720, 3 participants and padding 10 give (720 - 30) /
     * 3 = 230. When frames holds only the main frame, the divisor is zero in double arithmetic,
     * which throws nothing, and no participant box uses the result.
     */
    private int computeInlineSize(Dimension bottomBoxSize, int numOfParticipants, int inlinePadding) {
        if (Box.Orientation.VERTICAL.equals(align.getOrientation())) {
            return (int) ((bottomBoxSize.getHeight() - (numOfParticipants) * inlinePadding) / (numOfParticipants));
        }
        return (int) ((bottomBoxSize.getWidth() - (numOfParticipants) * inlinePadding) / (numOfParticipants));
    }

}
