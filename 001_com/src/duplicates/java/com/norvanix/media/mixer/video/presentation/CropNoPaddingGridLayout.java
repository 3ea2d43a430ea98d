/*
 * Splits the whole overlay into rows of equal height and returns the Layouts collected from the
 * Box tree. Cells within a row share the row width equally. Up to three frames form a single row,
 * and more use CenterNoPaddingGridLayout.computeGridSize. addRow appends rows to one table box,
 * full rows first and the possibly shorter last row at the bottom.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixer.streams.TextOverlay.TextAlign;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grid cropped layout
 */
public class CropNoPaddingGridLayout extends BaseVideoLayout {

	private static final Logger log = LoggerFactory.getLogger(CropNoPaddingGridLayout.class);

	@Override
	public void setConfig(MixerConfig config) {
		super.setConfig(config);
		// As in the centered grid, centered text is forced after the config is loaded and then
		// stored back.
		mixerTextPosition = TextAlign.toCentered(mixerTextPosition);
		config.setMixerTextAlign(mixerTextPosition);
	}

    @Override
    public Layout[] compute(YUVFrame[] frames, int overlaySizeWidth, int overlaySizeHeight) {
        // Compute rows/columns
        int numColumns;
        int numRows;
        int itemsInLastRow;
        // With three or fewer frames numRows is 1, so the loop below adds nothing and the single
        // final addRow places every frame.
        if (frames.length <= 3) {
            numColumns = frames.length;
            numRows = 1;
            itemsInLastRow = frames.length;
        } else {
            Dimension gridSize = CenterNoPaddingGridLayout.computeGridSize(frames.length);
            numRows = gridSize.height;
            numColumns = gridSize.width;
            // For 5 frames the grid is 3x2; 5 % 2 is 1, so the last row holds 5 - 3 = 2 frames.
            itemsInLastRow = frames.length % numRows == 0 ? numColumns : frames.length - (numRows - 1) * numColumns;
        }

        // Screen
        Box screen = new Box(null, overlaySizeWidth, overlaySizeHeight);
        screen.setPosition(BoxPosition.CENTER);

        // Table
        Box table = new Box(screen, overlaySizeWidth, overlaySizeHeight);
        int currentRow = 0;
        // Fill all rows except last
        while (currentRow < numRows - 1) {
            addRow(table, currentRow, numRows, numColumns, numColumns, frames);
            currentRow++;
        }
        // Add last row to bottom
        addRow(table, currentRow, numRows, numColumns, itemsInLastRow, frames);

        // compute layout
        List<Layout> layout = new ArrayList<Layout>();
        screen.computeLayout(layout);
        return layout.toArray(new Layout[layout.size()]);
    }

    private void addRow(Box table, int rowIndex, int numRows, int numColumns, int itemsInRow, YUVFrame[] frames) {
        Box line = new Box(table, table.getSize().width, table.getSize().height / numRows);
        line.setPosition(BoxPosition.INLINE_VERTICAL);
        for (int itemIndex = 0; itemIndex < itemsInRow; itemIndex++) {
            // Cell width divides the row by its own item count, so a short last row gets wider
            // cells that still span the full width: on 1280x720 with 5 frames, row 0 cells are 426
            // wide and row 1 cells 640, all 360 high.
            Box cell = new Box(line, line.getSize().width / itemsInRow, line.getSize().height);
            cell.setPosition(BoxPosition.INLINE_HORIZONTAL);
            // Frames are taken in row order, which assumes every earlier row holds exactly
            // numColumns frames.
            int currentIndex = numColumns * rowIndex + itemIndex;
            Box vi = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, cell, frames[currentIndex]);
            vi.fillParentNoScale();
        }
    }
}
