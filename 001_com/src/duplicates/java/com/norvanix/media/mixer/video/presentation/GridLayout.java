/*
 * Splits the mixer canvas into one Box per frame and turns the Box tree into Layout entries.
 * compute picks a hand-built arrangement for one, two or three frames and a row-by-row grid for
 * every other count. In each arrangement a root Box spans the canvas, child boxes get positions
 * and paddings, and Box.computeBoxWithFrame fits each frame into its box. main.computeLayout then
 * gathers the result. The two padding fields start from global Settings and are replaced whenever
 * setConfig is called.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сеточный лейаут<br>
 * использует логику класса {@link Box} и обёртку {@link AbstractBoxLayout}
 * @see Box
 */
public class GridLayout extends AbstractBoxLayout {

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(GridLayout.class);

	/**
	 * Not constants despite the upper-case names: setConfig overwrites both, so a layout built
	 * before setConfig uses the Settings values.
	 */
	private int PADDING = Settings.MIXER_VIDEO_GRID_LAYOUT_PADDING.getValue().intValue();
	private int PADDING_MIDDLE = Settings.MIXER_VIDEO_GRID_LAYOUT_MIDDLE_PADDING.getValue().intValue();

	@Override
	public Layout[] compute(YUVFrame[] frames, int width, int height) {
		switch (frames.length) {
		case 1:
			return computeOne(frames, width, height);
		case 2:
			return computeTwo(frames, width, height);
		case 3:
			return computeThree(frames, width, height);
		default:
			return computeGrid(frames, width, height);
		}
	}

	@Override
	public void setConfig(MixerConfig config) {
		PADDING = config.getMixerVideoGridLayoutPadding();
		PADDING_MIDDLE = config.getMixerVideoGridLayoutMiddlePadding();
		// Paddings are stored before the superclass applies the rest of the config.
		super.setConfig(config);
	}

	private Layout[] computeOne(YUVFrame[] frames, int width, int height) {
		Box main = new Box(null, width, height);
		// The single frame's box is the canvas minus PADDING on every side, centred in the root.
		Box left = new Box(main, main.getSize().getWidth() - PADDING * 2, main.getSize().getHeight() - PADDING * 2);
		left.setPosition(BoxPosition.CENTER);
		left = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, left, frames[0]);
		left.fillParent();
		List<Layout> list = new ArrayList<>();
		main.computeLayout(list);
		return list.toArray(new Layout[list.size()]);
	}

	private Layout[] computeTwo(YUVFrame[] frames, int width, int height) {
		Box main = new Box(null, width, height);
		Box container = new Box(main, width, height / 2);
		container.setPosition(BoxPosition.CENTER);

		// Box width plus its two paddings equals half the canvas, e.g. width 1280, PADDING 10,
		// PADDING_MIDDLE 5 gives boxWidth 625 and 10 + 625 + 5 = 640.
		int boxWidth = (width / 2) - PADDING - PADDING_MIDDLE;
		int boxHeight = height / 2;

		Box left = new Box(container, boxWidth, boxHeight);
		left.setPosition(BoxPosition.LEFT);
		left.setPaddingLeft(PADDING);
		left.setPaddingRight(PADDING_MIDDLE);
		left = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, left, frames[0]);
		left.fillParent();

		Box right = new Box(container, boxWidth, boxHeight);
		right.setPosition(BoxPosition.RIGHT);
		right.setPaddingLeft(PADDING_MIDDLE);
		right.setPaddingRight(PADDING);
		right = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, right, frames[1]);
		right.fillParent();

		List<Layout> list = new ArrayList<>();
		main.computeLayout(list);
		return list.toArray(new Layout[list.size()]);
	}

	private Layout[] computeThree(YUVFrame[] frames, int width, int height) {
		Box main = new Box(null, width, height);
		// Both side-by-side and three-across arrangements use a centred container of half the
		// canvas height.
		Box container = new Box(main, width, height / 2);
		container.setPosition(BoxPosition.CENTER);

		// Same rule as computeTwo but over thirds, e.g. width 1260, PADDING 10, PADDING_MIDDLE 5
		// gives 420 - 15 = 405.
		int boxWidth = (width / 3) - PADDING - PADDING_MIDDLE;
		int boxHeight = height / 2;

		Box left = new Box(container, boxWidth, boxHeight);
		left.setPosition(BoxPosition.LEFT);
		left.setPaddingLeft(PADDING);
		left.setPaddingRight(PADDING_MIDDLE);
		left = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, left, frames[0]);
		left.fillParent();

		Box center = new Box(container, boxWidth, boxHeight);
		center.setPosition(BoxPosition.CENTER);
		center.setPaddingLeft(PADDING_MIDDLE);
		center.setPaddingRight(PADDING);
		center = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, center, frames[1]);
		center.fillParent();

		Box right = new Box(container, boxWidth, boxHeight);
		right.setPosition(BoxPosition.RIGHT);
		right.setPaddingLeft(PADDING_MIDDLE);
		right.setPaddingRight(PADDING);
		right = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, right, frames[2]);
		right.fillParent();

		List<Layout> list = new ArrayList<>();
		main.computeLayout(list);
		return list.toArray(new Layout[list.size()]);
	}

	private Layout[] computeGrid(YUVFrame[] frames, int width, int height) {
		Box main = new Box(null, width, height);

		Dimension gridSize = computeGridSize(frames.length);

		// Index of the next frame to place; it runs across rows, so frames fill rows left to
		// right, top to bottom.
		int counter = 0;

		// PADDING appears rows + 1 times vertically (above each row and below the last), e.g.
		// height 720, PADDING 10, two rows: (720 - 30) / 2 = 345. The height is rounded, while the
		// width below is truncated by the cast.
		int boxHeight = (int) Math.round((height - (PADDING * (gridSize.getHeight() + 1))) / gridSize.getHeight());
		int rowMaxWidth = width - (PADDING * 2);
		// Width left after the outer paddings and one PADDING_MIDDLE gap between each pair of
		// columns, e.g. 1260 with three columns and gap 5 gives (1260 - 10) / 3 = 416.
		int boxWidth = (int) ((rowMaxWidth - (PADDING_MIDDLE * (gridSize.getWidth() - 1))) / gridSize.getWidth());

		// строки
		for (int i = 0; i < gridSize.getHeight(); i++) {
			// With five frames in a 3x2 grid the second row gets frames 3 and 4, and the inner
			// loop stops at its third column.
			if (counter >= frames.length) {
				// ушли за предел фреймов
				break;
			} else {
				Box container = new Box(main, rowMaxWidth, boxHeight);
				// Each row container carries the left and top PADDING, so rows stack vertically
				// with that spacing.
				container.setPosition(BoxPosition.INLINE_VERTICAL);
				container.setPaddingLeft(PADDING);
				container.setPaddingTop(PADDING);

				// Only columns after the first in a row get the middle gap; the row's own left
				// padding covers the first.
				boolean first = true;

				// колонки
				for (int j = 0; j < gridSize.getWidth(); j++) {
					if (counter < frames.length) {
						Box left = new Box(container, boxWidth, (int) container.getSize().getHeight());
						left.setPosition(BoxPosition.INLINE_HORIZONTAL_CENTER);
						if (!first) {
							// не первое слева
							left.setPaddingLeft(PADDING_MIDDLE);
						}
						first = false;
						left = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, left, frames[counter]);
						left.fillParent();
					} else {
						// ушли за предел фреймов
						break;
					}
					counter++;
				}
			}
		}

		List<Layout> list = new ArrayList<>();
		main.computeLayout(list);
		return list.toArray(new Layout[list.size()]);
	}

	/**
	 * Columns are the rounded-up square root, rows grow until columns * rows covers the count: 5
	 * gives 3 columns and 2 rows, 10 gives 4 and 3, 9 gives 3 and 3. A count of 0 passes the
	 * whole-root test and yields 0 by 0.
	 */
	public Dimension computeGridSize(int size) {
		double horizontalBoxes = 1, verticalBoxes = 1;
		double sq = Math.sqrt(size);
		// если корень есть ровный целый квадрату участников фреймов
		if ((sq % 1) == 0) {
			horizontalBoxes = verticalBoxes = (int) Math.sqrt(size);
		} else {
			// если корень не является ровным квадратом
			horizontalBoxes = Math.ceil(sq);
			while (true) {
				if ((horizontalBoxes * verticalBoxes) < size) {
					verticalBoxes++;
				} else {
					break;
				}
			}

		}
		return new Dimension((int) horizontalBoxes, (int) verticalBoxes);
	}
}
