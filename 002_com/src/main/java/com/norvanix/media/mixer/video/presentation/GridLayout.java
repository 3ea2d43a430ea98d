/*
 * Splits a canvas of the given width and height into rectangles for video frames, with a pattern
 * chosen by frame count: one frame inset by PADDING, two or three frames side by side in a single
 * half-height row, and four or more in a grid sized by computeGridSize. Each case builds a tree of
 * Box objects under a root box the size of the canvas. It hands each cell to
 * Box.computeBoxWithFrame with the current text position and text padding, then has the root
 * flatten the tree into the returned array. The padding and text fields start from Settings and
 * are replaced by setConfig, and compute reads them at call time.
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

/**
 * 3 <= x <= 6 - маленькие квадраты, раскладка типа такая:<br>
 * x = 3 -- три в линию<br>
 * x = 4 -- два на два<br>
 * x = 5 -- три сверху и 2 внизу<br>
 * x = 6 -- три сверху и 3 внизу<br>
 * @see #computeGrid
 */

public class GridLayout extends BaseLayout {
	@SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(GridLayout.class);
    /**
     * Outer margin between the cells and the canvas edge; not final because setConfig overwrites
     * it.
     */
    private int PADDING = Settings.MIXER_VIDEO_GRID_LAYOUT_PADDING.getValue().intValue();
    /**
     * Padding on the inner side of each cell, so two neighbouring cells are separated by their
     * combined paddings.
     */
    private int PADDING_MIDDLE = Settings.MIXER_VIDEO_GRID_LAYOUT_MIDDLE_PADDING.getValue().intValue();

    private VerticalAlignment mixerTextPosition = VerticalAlignment.valueOf(
            Settings.MIXER_TEXT_OUTSIDE_FRAME.getValue());
    private int externalTextPadding = Settings.MIXER_TEXT_OUTSIDE_FRAME_PADDING.getValue().intValue();
    
	@Override
	public IVideoMixerLayout.Layout[] compute( YUVFrame[] frames, int width, int height ) {
		// Only counts 1, 2 and 3 get fixed patterns; every other count, including 0, goes to
		// computeGrid, where 0 yields a 0x0 grid and no rows.
		switch( frames.length ) {
            case 1://одна раскладка - занимает всю палитру.
                return computeOne( frames, width, height );
			case 2:
				return computeTwo(frames, width, height);
			case 3:
				return computeThree(frames, width, height);
			default:
				return computeGrid( frames, width, height );
		}
	}

    /**
     * The superclass settings are applied first, then the four local fields are replaced, so only
     * compute calls made after this see the new values.
     */
    @Override
    public void setConfig( MixerConfig config ) {
        super.setConfig(config);
        PADDING = config.getMixerVideoGridLayoutPadding();
        PADDING_MIDDLE = config.getMixerVideoGridLayoutMiddlePadding();
        mixerTextPosition = config.getMixerTextOutsideFrame();
        externalTextPadding = config.getMixerTextOutsideFramePadding();
    }

    @SuppressWarnings("Duplicates")
    private IVideoMixerLayout.Layout[] computeOne( YUVFrame[] frames, int width, int height ) {
        Box root = new Box( null, width, height );

        // The inner box is the canvas minus PADDING on each side, e.g. 1280x720 with PADDING 10
        // gives 1260x700.
        Box m = new Box(root, root.getSize().getWidth() - PADDING * 2, root.getSize().getHeight() - PADDING * 2);
        m.setPosition(BoxPosition.CENTER);

        Box.computeBoxWithFrame( mixerTextPosition, externalTextPadding, m, frames[0] ).fillParent();

        ArrayList<IVideoMixerLayout.Layout> layouts = new ArrayList<>();
        root.computeLayout(layouts);
        return layouts.toArray( new IVideoMixerLayout.Layout[layouts.size()] );
    }

    @SuppressWarnings("Duplicates")
	private IVideoMixerLayout.Layout[] computeTwo( YUVFrame[] frames, int width, int height ) {
		Box root = new Box( null, width, height );
		Box mRow1 = new Box( root, width, height / 2 );
		mRow1.setPosition(BoxPosition.CENTER);

		// Each column plus its left and right paddings fills width / 2, e.g. 1280 with PADDING 10
		// and PADDING_MIDDLE 5 gives 640 - 15 = 625, and 10 + 625 + 5 = 640.
		int mBoxWidth = width / 2 - PADDING - PADDING_MIDDLE;
		int mBoxHeight = height / 2;

		// 1st
		Box mCol1 = new Box( mRow1, mBoxWidth, mBoxHeight );
		mCol1.setPosition( BoxPosition.LEFT );
		mCol1.setPaddingLeft( PADDING );
		mCol1.setPaddingRight( PADDING_MIDDLE );

        Box.computeBoxWithFrame( mixerTextPosition, externalTextPadding, mCol1, frames[0] ).fillParent();

		// 2nd
		Box mCol2 = new Box( mRow1, mBoxWidth, mBoxHeight );
		mCol2.setPosition( BoxPosition.RIGHT );
		mCol2.setPaddingLeft( PADDING_MIDDLE );
		mCol2.setPaddingRight( PADDING );

        Box.computeBoxWithFrame( mixerTextPosition, externalTextPadding, mCol2, frames[1] ).fillParent();

		ArrayList<IVideoMixerLayout.Layout> layouts = new ArrayList<IVideoMixerLayout.Layout>( );
		root.computeLayout( layouts );
		return layouts.toArray( new IVideoMixerLayout.Layout[layouts.size()] );

	}

    @SuppressWarnings({"Duplicates", "WeakerAccess"})
	private IVideoMixerLayout.Layout[] computeThree( YUVFrame[] frames, int width, int height ) {
		Box root = new Box( null, width, height );
		Box mRow1 = new Box( root, width, height / 2 );
		mRow1.setPosition( BoxPosition.CENTER );

		// Each column plus its two paddings fills width / 3, e.g. 1280 with PADDING 10 and
		// PADDING_MIDDLE 5 gives 426 - 15 = 411.
		int mBoxWidth = width / 3 - PADDING - PADDING_MIDDLE;

		int mBoxHeight = height / 2;

		// 1st
		Box mCol1 = new Box( mRow1, mBoxWidth, mBoxHeight );
		mCol1.setPosition( BoxPosition.LEFT );
		mCol1.setPaddingLeft( PADDING );
		mCol1.setPaddingRight( PADDING_MIDDLE );
        Box.computeBoxWithFrame( mixerTextPosition, externalTextPadding, mCol1, frames[0] ).fillParent();

		// 2nd
		Box mCol2 = new Box( mRow1, mBoxWidth, mBoxHeight );
		mCol2.setPosition( BoxPosition.CENTER );
		mCol2.setPaddingLeft( PADDING_MIDDLE );
		mCol2.setPaddingRight( PADDING );

        Box.computeBoxWithFrame( mixerTextPosition, externalTextPadding, mCol2, frames[1] ).fillParent();

		// 3rd
		Box mCol3 = new Box( mRow1, mBoxWidth, mBoxHeight );
		mCol3.setPosition( BoxPosition.RIGHT );
		mCol3.setPaddingLeft( PADDING_MIDDLE );
		mCol3.setPaddingRight( PADDING );

        Box.computeBoxWithFrame( mixerTextPosition, externalTextPadding, mCol3, frames[2] ).fillParent();

		ArrayList<IVideoMixerLayout.Layout> layouts = new ArrayList<IVideoMixerLayout.Layout>( );
		root.computeLayout( layouts );
		return layouts.toArray( new IVideoMixerLayout.Layout[layouts.size()] );
	}

    private IVideoMixerLayout.Layout[] computeGrid( YUVFrame[] frames, int width, int height ) {
        Box root = new Box( null, width, height );
        Dimension gridSize = computeGridSize( frames.length );

        int i = 0;
        // There is PADDING above every row plus one more below the last, and the rest is shared
        // and rounded, e.g. height 720, 2 rows, PADDING 10 gives (720 - 30) / 2 = 345.
        int boxHeight = (int)Math.round( ( height - PADDING * ( 1.0 + gridSize.getHeight() ) ) / gridSize.getHeight() );
        int fullVerticalWidth = width - PADDING * 2;
        // The width left after the side margins and the cols - 1 gaps is split and truncated, e.g.
        // 1260 wide, 3 columns, PADDING_MIDDLE 5 gives (1260 - 10) / 3 = 416.
        int boxWidth = (int)(( fullVerticalWidth - PADDING_MIDDLE * (gridSize.getWidth() - 1) ) / gridSize.getWidth());

        for( int rowN = 0; rowN < (int) gridSize.getHeight(); rowN++ ) {
            if( i >= frames.length )
                break;

            Box mRow = new Box( root, fullVerticalWidth, boxHeight );
            mRow.setPosition( BoxPosition.INLINE_VERTICAL );
            mRow.setPaddingLeft( PADDING );
            mRow.setPaddingTop( PADDING );

            boolean first = true;

            // i is the frame index shared by both loops; it advances with each column, so a partly
            // filled last row stops at the final frame, e.g. 5 frames in 3x2 gives rows of 3 and
            // 2.
            for( int colN = 0; colN < (int) gridSize.getWidth(); colN++, i++ ) {
                if( i >= frames.length )
                    break;

                Box col = new Box( mRow, boxWidth, (int) mRow.getSize().getHeight());
                col.setPosition( BoxPosition.INLINE_HORIZONTAL_CENTER );
                // Only cells after the first in a row get the middle gap, which keeps the gaps at
                // cols - 1, matching the boxWidth formula.
                if( ! first ) {
                    col.setPaddingLeft( PADDING_MIDDLE );
                }
                first = false;

                Box.computeBoxWithFrame( mixerTextPosition, externalTextPadding, col, frames[i] ).fillParent();
            }
        }

        ArrayList<IVideoMixerLayout.Layout> layouts = new ArrayList<IVideoMixerLayout.Layout>();
        root.computeLayout( layouts );
        return layouts.toArray( new IVideoMixerLayout.Layout[layouts.size()] );
    }


	/**
	 * Находит параметры сетки для указанного числа элементов коллажа.
	 * @param count - колл-во элементов коллажа.
	 * @return вектор, задающий параметры сетки коллажа, как (width, height).
	 */
	public Dimension computeGridSize( int count ) {
		int x, y;
		// A perfect square gives a square grid (4 gives 2x2, 9 gives 3x3); otherwise columns are
		// the square root rounded up and rows are the fewest that hold every item, e.g. 5 gives
		// 3x2, 7 gives 3x3, 10 gives 4x3.
		if( Math.sqrt( count ) % 1 == 0 ) {
			//симметричная сетка
			x = y = (int) Math.sqrt( count );
		}
		else {
			//столбцов -- округлённый вверх корень, строк -- сколько нужно, чтобы вместить все элементы.
			x = (int)Math.ceil( Math.sqrt( count ) );
			// j rises from 1 until x * j reaches count, so it ends at the smallest row count that
			// fits, i.e. count / x rounded up.
			double j = 1;
			while( x * j < count ) j++;

			y = (int)j;
		}

		return new Dimension( x, y );
	}


}
