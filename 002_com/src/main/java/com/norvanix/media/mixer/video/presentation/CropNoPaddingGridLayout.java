package com.norvanix.media.mixer.video.presentation;

import com.norvanix.sdk.media.YUVFrame;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layout without padding: frames are placed in equal grid cells, centered and not scaled,
 * so they are cropped to the cell size. Up to three frames are placed in a single row.
 *
 */
public class CropNoPaddingGridLayout extends BaseLayout {

    private static final Logger log = LoggerFactory.getLogger(CropNoPaddingGridLayout.class);

    @Override
    public Layout[] compute(YUVFrame[] yuvList, int width, int height) {
        int rows, columns, perLastRow;

        // Up to three frames share one row, each a third or half of the width.
        if (yuvList.length <= 3) {
            rows = 1;
            columns = yuvList.length;
            perLastRow = yuvList.length;
        }
        else {
            Dimension gridSize = CenterNoPaddingGridLayout.computeGridSize(yuvList.length);
            rows = gridSize.height;
            columns = gridSize.width;
            // Example: 6 frames in a 3x2 grid gives 3 on the last row; 5 frames gives 5 - 1*3 = 2.
            if (yuvList.length % rows == 0) {
                perLastRow = columns;
            }
            else {
                perLastRow = yuvList.length - (rows - 1) * columns;
            }
        }

        Box main = new Box(null, width, height);
        main.setPosition(BoxPosition.CENTER);
        Box rowsBox = new Box(main, width, height);

        for (int i = 0; i < rows - 1; i++) {
            addRow(rowsBox, i, rows, columns, yuvList);
        }
        // The last row is added apart from the others because it may hold fewer columns.
        addRow(rowsBox, rows - 1, rows, perLastRow, yuvList);

        List<Layout> layouts = new ArrayList<>();
        main.computeLayout(layouts);
        return layouts.toArray(new Layout[layouts.size()]);
    }

    private void addRow(Box parent, int rowId, int rows, int columns, YUVFrame[] yuvList) {
        // Integer division leaves up to rows-1 pixels unused at the bottom.
        Box row = new Box(parent, parent.getSize().width, parent.getSize().height / rows);
        row.setPosition(BoxPosition.INLINE_VERTICAL);

        for (int column = 0; column < columns; column++) {
            Box holder = new Box(row, row.getSize().width / columns, row.getSize().height);
            holder.setPosition(BoxPosition.INLINE_HORIZONTAL);
            // Earlier rows are full, so their index uses this row's column count; the last row
            // holds the final frames of the list.
            int index = rowId == rows - 1 ? yuvList.length - columns + column : rowId * columns + column;
            Box yuv = new Box(holder, yuvList[index]);
            yuv.setPosition(BoxPosition.CENTER);
            // Frames keep their native size and are centered, so anything larger than the cell is
            // cropped.
            yuv.fillParentNoScale();
        }
    }

}
