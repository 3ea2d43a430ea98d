/*
 * Arranges frames with no spacing between them: compute sends one, two or three frames to fixed
 * placements and four or more to a grid whose cell size comes from fitting the first frame. Every
 * frame is placed through Box.computeBoxWithFrame with the current text position and padding, so
 * the outside-text settings shape each frame's box. Each method builds a box tree under a root box
 * and returns the Layout list that root produces.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixerimpl.session.VerticalAlignment;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layout without padding: one to three frames are placed centered in a single row,
 * more frames are placed in a centered grid with the last row centered.
 *
 */
public class CenterNoPaddingGridLayout extends BaseLayout {

    private static final Logger log = LoggerFactory.getLogger(CenterNoPaddingGridLayout.class);
    /**
     * Text position and padding default from Settings; setConfig overrides them after the base
     * class has applied the rest of the config.
     */
    private VerticalAlignment mixerTextPosition = VerticalAlignment.valueOf(Settings.MIXER_TEXT_OUTSIDE_FRAME.getValue());
    private int externalTextPadding = Settings.MIXER_TEXT_OUTSIDE_FRAME_PADDING.getValue();

    @Override
    public void setConfig(MixerConfig config) {
        super.setConfig(config);

        mixerTextPosition = config.getMixerTextOutsideFrame();
        externalTextPadding = config.getMixerTextOutsideFramePadding();
    }

    /**
     * The single frame is fitted into a centered box the size of the whole output.
     */
    private Layout[] computeOne(YUVFrame[] yuvList, int width, int height) {
        Box main = new Box(null, width, height);
        Box d = new Box(main, main.getSize().getWidth(), main.getSize().getHeight());
        d.setPosition(BoxPosition.CENTER);
        Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, d, yuvList[0]).fillParent();

        List<Layout> layouts = new ArrayList<>();
        main.computeLayout(layouts);
        return layouts.toArray(new Layout[layouts.size()]);
    }

    /**
     * Two frames share a centered band of half the output height, each cell half the width; for
     * 1280x720 the band is 1280x360 and each cell 640x360.
     */
    private Layout[] computeTwo(YUVFrame[] yuvList, int width, int height) {
        Box main = new Box(null, width, height);
        Box vertical = new Box(main, width, height / 2);
        vertical.setPosition(BoxPosition.CENTER);
        Box left = new Box(vertical, width / 2, height / 2);
        left.setPosition(BoxPosition.LEFT);
        Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, left, yuvList[0]).fillParent();
        Box right = new Box(vertical, width / 2, height / 2);
        right.setPosition(BoxPosition.RIGHT);
        Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, right, yuvList[1]).fillParent();

        List<Layout> layouts = new ArrayList<>();
        main.computeLayout(layouts);
        return layouts.toArray(new Layout[layouts.size()]);
    }

    /**
     * Like two frames but with cells a third of the width; integer division drops the remainder,
     * so 1280 gives 426-pixel cells, 2 pixels short of the width.
     */
    private Layout[] computeThree(YUVFrame[] yuvList, int width, int height) {
        Box main = new Box(null, width, height);
        Box vertical = new Box(main, width, height / 2);
        vertical.setPosition(BoxPosition.CENTER);
        Box left = new Box(vertical, width / 3, height / 2);
        left.setPosition(BoxPosition.LEFT);
        Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, left, yuvList[0]).fillParent();
        Box center = new Box(vertical, width / 3, height / 2);
        center.setPosition(BoxPosition.CENTER);
        Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, center, yuvList[1]).fillParent();
        Box right = new Box(vertical, width / 3, height / 2);
        right.setPosition(BoxPosition.RIGHT);
        Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, right, yuvList[2]).fillParent();

        List<Layout> layouts = new ArrayList<>();
        main.computeLayout(layouts);
        return layouts.toArray(new Layout[layouts.size()]);
    }

    /**
     * Two passes: a trial fit of the first frame into one cell gives the frame size, then a
     * centered body of columns x rows of that size is filled row by row, with the last row
     * narrowed to its frame count and centered.
     */
    private Layout[] computeGrid(YUVFrame[] yuvList, int width, int height) {
        Box main = new Box(null, width, height);

        Dimension gridSize = computeGridSize(yuvList.length);
        // Cell height is rounded but cell width is truncated; for 1280x720 and a 3x2 grid the cell
        // is 426x360.
        int y = (int) Math.round(height / gridSize.getHeight());
        int x = (int) (width / gridSize.getWidth());

        int counter = 0;

        /**
         * Calc individual frame size by filling one with exact WxH
         */
        Box frameBox = new Box(null, x, y);
        // The trial box has no parent, so it is not part of main's output.
        Box smallVideo = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, frameBox, yuvList[counter]);
        smallVideo.fillParent();

        // The layouts from this call are discarded; only smallVideo's size is read afterwards.
        List<Layout> callWithoutUsingResults = new ArrayList<>();
        frameBox.computeLayout(callWithoutUsingResults);

        // Body size rests on the first frame's fitted size alone.
        Dimension frameSize = smallVideo.getSize();
        // extend frame height by the text padding if text overlay is outside frame
        frameSize.setSize(frameSize.getWidth(), frameSize.getHeight() + (mixerTextPosition != VerticalAlignment.NO ? externalTextPadding : 0));
        // body size is grid columns x rows times frame size
        Box body = new Box(main, frameSize.getWidth() * gridSize.getWidth(), frameSize.getHeight() * gridSize.getHeight());
        body.setPosition(BoxPosition.CENTER);

        int row, col;
        outerloop:
        for (row = 0; row < gridSize.getHeight(); row++) {
            // Stops once every frame is placed, so no empty rows are added.
            if (counter >= yuvList.length) break;
            Box rowBox;
            // Example: five frames in a 3x2 grid put three in the first row and two, centered, in
            // the last.
            if (row == gridSize.getHeight() - 1) {
                // Last row, set width and align center
                int childNum = yuvList.length - counter;
                rowBox = new Box(body, frameSize.getWidth() * childNum, frameSize.getHeight());
                rowBox.setPosition(BoxPosition.INLINE_VERTICAL_CENTER);
            }
            else {
                // Full row, width is equal to parent box
                rowBox = new Box(body, body.getSize().getWidth(), frameSize.getHeight());
                rowBox.setPosition(BoxPosition.INLINE_VERTICAL);
            }
            for (col = 0; col < gridSize.getWidth(); col++) {
                if (counter >= yuvList.length) break outerloop;
                // Every cell takes the fitted width of the first frame.
                Box itemBox = new Box(rowBox, frameSize.getWidth(), (int) rowBox.getSize().getHeight());
                itemBox.setPosition(BoxPosition.INLINE_HORIZONTAL_CENTER);

                Box fit = Box.computeBoxWithFrame(mixerTextPosition, externalTextPadding, itemBox, yuvList[counter]);
                fit.fillParent();
                counter++;
            }
        }

        List<Layout> layouts = new ArrayList<>();
        main.computeLayout(layouts);
        return layouts.toArray(new Layout[layouts.size()]);
    }

    /**
     * Returns the x and y dimensions for a grid layout, as a ratio, to create a grid
     * with the given quantity.
     *
     * @param quantity number of boxes.
     * @return the x and y dimensions to create a grid with the given quantity.
     */
    public static Dimension computeGridSize(final int quantity) {
        // Columns are the rounded-up square root; rows grow from one until the grid holds quantity
        // cells. 5 gives 3x2, 10 gives 4x3, 9 gives 3x3, 0 gives 0x0. Width is columns, height is
        // rows.
        double x = 1, y = 1;
        double sqrt = Math.sqrt(quantity);
        if (sqrt % 1 == 0) {
            x = y = (int) Math.sqrt(quantity);
        }
        else {
            x = Math.ceil(sqrt);
            while (x * y < quantity) {
                y++;
            }
        }
        return new Dimension((int) x, (int) y);
    }

    @Override
    public Layout[] compute(YUVFrame[] yuvList, int width, int height) {
        // Four or more frames go to the grid; computeLayout does not call this with an empty
        // array.
        switch (yuvList.length) {
        case 1:
            return computeOne(yuvList, width, height);
        case 2:
            return computeTwo(yuvList, width, height);
        case 3:
            return computeThree(yuvList, width, height);
        default:
            return computeGrid(yuvList, width, height);
        }

    }
}
