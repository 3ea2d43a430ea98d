/*
 * Places each video frame in its own cell on the overlay and returns the resulting Layout array.
 * One, two and three frames get fixed arrangements, and four or more go into a centered grid. Each
 * compute method builds a tree of Box objects under a screen box of the overlay size and attaches
 * frames through Box.computeBoxWithFrame. It then collects the Layouts from the root with
 * computeLayout. setConfig forces the text alignment to a centered variant, and
 * CropNoPaddingGridLayout reuses computeGridSize.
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
 * Centered grid layout
 */
public class CenterNoPaddingGridLayout extends BaseVideoLayout {
	
	private static final Logger log = LoggerFactory.getLogger(CenterNoPaddingGridLayout.class);

	@Override
    public void setConfig(MixerConfig config) {
    	super.setConfig(config);
    	// The text position is rewritten after super.setConfig has loaded it from the config;
    	// rewriting it earlier would be overwritten.
    	mixerTextPosition = TextAlign.toCentered(mixerTextPosition);
    	// Writes the centered value back so the config carries the alignment this layout actually
    	// draws with.
    	config.setMixerTextAlign(mixerTextPosition);
    }


	private Layout[] computeOne(YUVFrame[] frames, int overlaySizeWidth, int overlaySizeHeight) {
		// Screen
		Box screen = new Box(null, overlaySizeWidth, overlaySizeHeight);
        
        // Line
        Box line = new Box(screen, screen.getSize().getWidth(), screen.getSize().getHeight());
        // The single frame gets a line box the full overlay size, and fillParent fits its image
        // into that box.
        line.setPosition(BoxPosition.CENTER);
        
        // Stream
        Box s1 = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, line, frames[0]);
        s1.fillParent();
        
        // compute layout
        List<Layout> layout = new ArrayList<Layout>();
        screen.computeLayout(layout);
        return layout.toArray(new Layout[layout.size()]);
	}

	private Layout[] computeTwo(YUVFrame[] frames, int overlaySizeWidth, int overlaySizeHeight) {
		// Screen
		Box screen = new Box(null, overlaySizeWidth, overlaySizeHeight);
        
        // Line
        Box line = new Box(screen, overlaySizeWidth, overlaySizeHeight/2);
        // Both frames share one row half the overlay height, centered vertically; each slot is
        // half the width, so an odd width loses one pixel to integer division.
        line.setPosition(BoxPosition.CENTER);
        
       // Stream 0
       Box s1 = new Box(line, overlaySizeWidth/2, overlaySizeHeight/2);
       s1.setPosition(BoxPosition.LEFT);
       // s1i is fitted inside the left half and then moved to that half's right edge, and s2i to
       // the right half's left edge, so spare width ends up at the outer sides and the two images
       // meet in the middle.
       Box s1i = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, s1, frames[0]);
       s1i.fillParent();
       // Align toward the center
       s1i.setPosition(BoxPosition.RIGHT);
       
		// Stream 1
       Box s2 = new Box(line, overlaySizeWidth/2, overlaySizeHeight/2);
       s2.setPosition(BoxPosition.RIGHT);
       Box s2i = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, s2, frames[1]);
       s2i.fillParent();
       // Align toward the center
       s2i.setPosition(BoxPosition.LEFT);	
       
       // compute layout
       List<Layout> layout = new ArrayList<Layout>();
       screen.computeLayout(layout);
       return layout.toArray(new Layout[layout.size()]);
	}

	private Layout[] computeThree(YUVFrame[] frames, int overlaySizeWidth, int overlaySizeHeight) {
		// Screen
		Box screen = new Box(null, overlaySizeWidth, overlaySizeHeight);

		// Line
    	Box line = new Box(screen, overlaySizeWidth, overlaySizeHeight/2);
    	line.setPosition(BoxPosition.CENTER);
    		
    	// Stream 0
    	Box s1 = new Box(line, overlaySizeWidth/3, overlaySizeHeight/2);
    	s1.setPosition(BoxPosition.LEFT);
    	Box s1i = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, s1, frames[0]);
        s1i.fillParent();
    		
        // Stream 1
       	Box s2 = new Box(line, overlaySizeWidth/3, overlaySizeHeight/2);
       	s2.setPosition(BoxPosition.CENTER);
       	Box s2i = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, s2, frames[1]);
        s2i.fillParent();
        
        // Stream 2
       	Box s3 = new Box(line, overlaySizeWidth/3, overlaySizeHeight/2);
       	s3.setPosition(BoxPosition.RIGHT);
       	Box s3i = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, s3, frames[2]);
        s3i.fillParent();
        
        // compute layout
        List<Layout> layout = new ArrayList<Layout>();
        screen.computeLayout(layout);
        return layout.toArray(new Layout[layout.size()]);
	}

    private Layout[] computeGrid(YUVFrame[] frames, int overlaySizeWidth, int overlaySizeHeight) {
        Box screen = new Box(null, overlaySizeWidth, overlaySizeHeight);
        
        // For example, 5 frames give a grid of 3 columns by 2 rows.
        Dimension gridSize = computeGridSize(frames.length);

        // Height is rounded and width truncated; a 1280x720 overlay with a 3x2 grid gives a
        // maximum cell of 426x360.
        int rowMaxHeight = (int) Math.round(overlaySizeHeight / gridSize.getHeight());
        int rowMaxWidth = (int) (overlaySizeWidth / gridSize.getWidth());

        // Compute cell size
        Box cell = new Box(null, rowMaxWidth, rowMaxHeight);
        // The cell size is measured once from frames[0] on a detached box and reused for every
        // cell, so all cells take the first frame's fitted size.
        Box cellImage = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, cell, frames[0]);
        cellImage.fillParent();
        List<Layout> cellLayout = new ArrayList<Layout>();
        // The layouts gathered here are not used; only cellImage's size, read afterward, matters.
        cell.computeLayout(cellLayout);
        Dimension cellImageSize = cellImage.getSize();
        int extPadding = 0;
        // External text sits outside the image, so its padding is added to the cell height.
        if (TextAlign.isExternal(mixerTextPosition)) {
        	extPadding = externalTextPadding;
        }
        cellImageSize.setSize(cellImageSize.getWidth(), cellImageSize.getHeight() + extPadding);

        // Create table
        Box table = new Box(screen, cellImageSize.getWidth() * gridSize.getWidth(), cellImageSize.getHeight() * gridSize.getHeight());
        // The table is only as big as the full grid of cells and is centered on the screen, so
        // spare space surrounds it instead of stretching the cells.
        table.setPosition(BoxPosition.CENTER);
        int currentIndex = 0;
        for (int row = 0; row < gridSize.getHeight() && currentIndex < frames.length; row++) {
        	Box line;

        	// Last line always stick to center
        	if (row == gridSize.getHeight() - 1) {
            	// The last row holds only the remaining frames: 5 frames in a 3x2 grid leave 2, so
            	// the row is two cells wide and INLINE_VERTICAL_CENTER centers it under the full
            	// rows.
            	int lastColumnCount = frames.length - currentIndex;
            	line = new Box(table, cellImageSize.getWidth() * lastColumnCount, cellImageSize.getHeight());
            	line.setPosition(BoxPosition.INLINE_VERTICAL_CENTER);
            } else {
            	line = new Box(table, table.getSize().getWidth(), cellImageSize.getHeight());
        		line.setPosition(BoxPosition.INLINE_VERTICAL);
            }

        	// Frames are placed row by row, and both loops stop once every frame is placed, so
        	// unused grid slots get no box.
        	for (int column = 0; column < gridSize.getWidth() && currentIndex < frames.length; column++, currentIndex++) {
	            Box cellite = new Box(line, cellImageSize.getWidth(), (int) line.getSize().getHeight());
	        	cellite.setPosition(BoxPosition.INLINE_HORIZONTAL_CENTER);
	            Box vi = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, cellite, frames[currentIndex]);
	            vi.fillParent();
            }
        }

        // compute layout
        List<Layout> layout = new ArrayList<Layout>();
        screen.computeLayout(layout);
        return layout.toArray(new Layout[layout.size()]);
    }

    /**
     * Compute grid size for items amount
     * 
     * @param count of items
     * @return grid size
     */
    public static Dimension computeGridSize(int count) {
    	double numRows = 1;
    	double numColumns = 1;
    	double d = Math.sqrt(count);
    	// A perfect-square count gives an equal grid, for example 9 gives 3x3.
    	if (d % 1 == 0) {
    		numColumns = (int)Math.sqrt(count);
    		numRows = numColumns;
    	} else {
	    	// Otherwise the column count is the square root rounded up, and rows grow until the
	    	// grid holds count: 5 gives 3 columns and 2 rows, and 7 gives 3x3.
	    	numColumns = Math.ceil(d);
	    	while (numColumns*numRows < count) {
	    		numRows++;
	    	}
    	}
    	// Width is the column count and height the row count.
    	return new Dimension((int)numColumns, (int)numRows);
    }

    @Override
	public Layout[] compute(YUVFrame[] frames, int overlaySizeWidth, int overlaySizeHeight) {
        // When reached through BaseVideoLayout.computeLayout, frames is never empty, and counts of
        // four or more fall to computeGrid.
        switch (frames.length) {
		case 1:
			return computeOne(frames, overlaySizeWidth, overlaySizeHeight);
		case 2:
			return computeTwo(frames, overlaySizeWidth, overlaySizeHeight);
		case 3:		
			return computeThree(frames, overlaySizeWidth, overlaySizeHeight);
		default: {
	        return computeGrid(frames, overlaySizeWidth, overlaySizeHeight);
		}
		}
	}
}
