package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixer.video.presentation.Box.Orientation;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desktop layout with a focused stream and a row or column of participants
 */
public class DesktopLayout extends PresentationLayoutBase {

	private static final Logger log = LoggerFactory.getLogger(DesktopLayout.class);
	private boolean autoScale = Settings.MIXER_AUTOSCALE_DESKTOP.getValue();
	private FrameSide desktopAlign = Settings.MIXER_DESKTOP_ALIGN.getValue();

	@Override
	public void setConfig(MixerConfig config) {
		// Alignment and autoscale are read before super.setConfig.
		desktopAlign = config.getMixerDesktopAlign();
		autoScale = config.isMixerAutoScaleDesktop();
		super.setConfig(config);
	}

	@Override
	public Layout[] compute(YUVFrame[] frames, int overlaySizeWidth, int overlaySizeHeight) {
		// The focus index is the inherited index field; every other frame becomes a participant.
		return computeDesktopLayout(frames, index, overlaySizeWidth, overlaySizeHeight);
	}

	/**
	 * Returns true when the strip left beside the 75% focus area is smaller than the padding
	 * needs.
	 */
	private boolean isTooSmall(int overlaySizeWidth, int overlaySizeHeight) {
		// check padding between mixer cells for focused stream
		if (overlaySizeWidth - ((int) (overlaySizeWidth * 0.75) - layoutPadding) - 2 * layoutPadding < 0 || overlaySizeHeight - ((int) (overlaySizeHeight * 0.75) - layoutPadding) - 2 * layoutPadding < 0 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Create focused stream box
	 * @param parent parent box
	 * @param overlaySizeWidth overlay size width
	 * @param overlaySizeHeight overlay size height
	 * @param padding padding subtracted from the box size
	 * @return focused stream box
	 */
	private Box createDesktopBox(Box parent, int overlaySizeWidth, int overlaySizeHeight, int padding) {
		Box box;
		// size of focused stream depends on orientation (0.75 of main screen minus padding)
		if (Orientation.VERTICAL.equals(desktopAlign.getOrientation())) {
			// Vertical orientation puts the focus area beside the participant column, taking 75%
			// of the width; otherwise it takes 75% of the height.
			box = new Box(parent, (int) (overlaySizeWidth * 0.75) - padding, overlaySizeHeight);
		} else {
			box = new Box(parent, overlaySizeWidth, (int) (overlaySizeHeight * 0.75) - padding);
		}
		return box;
	}

	/**
	 * Compute desktop layout with focused stream
	 * @param frames list of streams
	 * @param focusIndex stream index to focus
	 * @param overlaySizeWidth Overlay size width
	 * @param overlaySizeHeight Overlay size height
	 * @return computed layouts
	 */
	private Layout[] computeDesktopLayout(final YUVFrame[] frames, int focusIndex, int overlaySizeWidth, int overlaySizeHeight) {

		// full screen
		Box screen = new Box(null, overlaySizeWidth, overlaySizeHeight);

		// set default padding for desktop alignment
		int padding = layoutPadding;
		// check size
		if (isTooSmall(overlaySizeWidth, overlaySizeHeight)) {
			// When the configured padding does not fit, the setting's default padding is used
			// instead.
			padding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_PADDING.getDefaultValue();
		}

		// desktop box (aligned with padding)
		Box desktop = createDesktopBox(screen, overlaySizeWidth, overlaySizeHeight, padding);
		desktop.setPosition(desktopAlign.getInlinePosition());
		desktop.setPadding(desktopAlign.getPaddingSide(), padding);

		Box focus;
		// focus full screen
		if (fullscreen) {
			// In fullscreen mode the focused frame is placed on the whole screen at priority 1,
			// and the desktop box stays empty.
			focus = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, screen, frames[focusIndex]);
			focus.setPriority(1);
		// focus on desktop
		} else {
			focus = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, desktop, frames[focusIndex]);
			// padding on both sides along the orientation
			if (Orientation.VERTICAL.equals(desktopAlign.getOrientation())) {
				focus.setPadding(Edge.TOP, padding);
				focus.setPadding(Edge.BOTTOM, padding);
			} else {
				focus.setPadding(Edge.LEFT, padding);
				focus.setPadding(Edge.RIGHT, padding);
			}
		}
		focus.setPosition(BoxPosition.CENTER);
		focus.fillParent();
		// Participants box
		Box participants;
		Box table;
		if (Orientation.VERTICAL.equals(desktopAlign.getOrientation())) {
			// The participant strip gets whatever the desktop box leaves, minus padding. The table
			// inside it loses padding once more on the strip's cross axis.
			participants = new Box(screen, (int) (overlaySizeWidth - desktop.getSize().getWidth()) - padding, overlaySizeHeight);
			table = new Box(participants, (int) participants.getSize().getWidth() - padding, (int) participants.getSize().getHeight());
		} else {
			participants = new Box(screen, overlaySizeWidth, (int) (overlaySizeHeight - desktop.getSize().getHeight()) - padding);
			table = new Box(participants, (int) participants.getSize().getWidth(), (int) participants.getSize().getHeight() - padding);
		}
		participants.setPosition(desktopAlign.getBoxPosition());
		table.setPosition(BoxPosition.CENTER);
		table.setCompact(true, desktopAlign.getOrientation());

		int height = 0;
		boolean insideFlag = false;
		// Cell length along the strip is (length - gaps*padding)/gaps for frames.length-1
		// participants. For example, a height of 540 with 3 participants and padding 10 gives
		// (540-30)/3 = 170. With a single frame the count is 0 and the double division yields
		// infinity or NaN.
		height = computeInlineGap(table.getSize(), frames.length - 1, inlinePadding);
		// Fallback to disable padding
		if (height < 0) {
			log.warn("Not enough space for inline padding in screen sharing mixer. Please reduce mixer_video_desktop_layout_inline_padding");
			// If the gaps do not fit, cells are recomputed with no padding and inline padding is
			// skipped for every item.
			insideFlag = true;
			height = computeInlineGap(table.getSize(), frames.length - 1, 0);
		}
		boolean first = true;
		for (int i = 0; i < frames.length; i++) {
			if (i != focusIndex) {
				Box line;
				if (Orientation.VERTICAL.equals(desktopAlign.getOrientation())) {
					line = new Box(table, (int) table.getSize().getWidth(), height);
				} else {
					line = new Box(table, height, (int) table.getSize().getHeight());
				}
				line.setPosition(desktopAlign.getCenterPosition());
				// apply inline (or inside) padding only for not first item
				if (!first && !insideFlag) {
					if (Orientation.VERTICAL.equals(desktopAlign.getOrientation())) {
						line.setPadding(Edge.TOP, inlinePadding);
					} else {
						line.setPadding(Edge.LEFT, inlinePadding);
					}
				}
				first = false;
				// When a line cannot hold the frame and autoscale is off, the focused frame's
				// OpaqueInfo is marked unmodified. This cast requires the opaque to be an
				// OpaqueInfo.
				if (!Box.checkBoxCapacity(externalTextPadding, line)) {
					if (!autoScale) {
						((OpaqueInfo) frames[focusIndex].getOpaque()).setModified(false);
					}
				}
				// Participant frames get an inner box sized with external text padding, and the
				// frame box fills it.
				Box lineBox = Box.computeBoxWithExternalPadding(mixerTextPosition, externalTextPadding, line, frames[i]);
				lineBox.setCompact(true, desktopAlign.getOrientation());
				Box vb = new Box(lineBox, frames[i]);
				vb.fillParent();
			}
		}

		// compute layout
        List<Layout> layout = new ArrayList<Layout>();
        screen.computeLayout(layout);
        return layout.toArray(new Layout[layout.size()]);
	}

	/**
	 * Compute inline gap between participant streams
	 * @param size parent box size
	 * @param count list size
	 * @param inlinePadding padding between streams
	 * @return size of one participant cell along the orientation
	 */
	private int computeInlineGap(Dimension size, int count, int inlinePadding) {
		if (Orientation.VERTICAL.equals(desktopAlign.getOrientation())) {
			return (int) ((size.getHeight() - count * inlinePadding) / count);
		} else {
			return (int) ((size.getWidth() - count * inlinePadding) / count);
		}
	}

}
