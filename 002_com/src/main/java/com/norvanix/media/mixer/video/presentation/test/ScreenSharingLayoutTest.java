/*
 * JUnit tests that run GridLayout on a 640x480 output in which one stream is named as a screen
 * share or carries the desktop keyword from Settings. Each result is previewed through
 * LayoutPreviewFrame.showLayouts. Frames are BlankFrames, so only their sizes reach the layout.
 * testDesktopKeywordRandom loops with no exit condition.
 */
package com.norvanix.media.mixer.video.presentation.test;

import com.norvanix.media.mixer.video.presentation.GridLayout;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

public class ScreenSharingLayoutTest {

    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;
    IVideoMixerLayout layout = new GridLayout();

    @Test
    public void testThreeFrameScreenSharing() throws InterruptedException{
        YUVFrame[] frames = new YUVFrame[]{
            new BlankFrame(new Dimension(320, 240)),
            new BlankFrame(new Dimension(320, 240)),
            new BlankFrame(new Dimension(320, 240)),
        };
        String[] streamNames = new String[]{
            "screen_sharing",
            "",
            ""
        };
        // The checks below index entries 0 to 2, so the layout must return at least three entries.
        IVideoMixerLayout.Layout[] layouts = layout.computeLayout(frames, streamNames, FRAME_WIDTH, FRAME_HEIGHT);

        LayoutPreviewFrame.showLayouts(layouts, FRAME_WIDTH, FRAME_HEIGHT);
        // Each tile must keep the 4:3 shape of its 320x240 source.
        assertSameAspectRatio(layouts[0].getDimension(), new Dimension(320, 240));
        assertSameAspectRatio(layouts[1].getDimension(), new Dimension(320, 240));
        assertSameAspectRatio(layouts[2].getDimension(), new Dimension(320, 240));

    }

    /**
     * Compares the width-to-height quotients exactly as doubles. 160x120 matches 320x240 because
     * both divisions round the same value 4/3, while 321x240 does not match.
     */
    private static void assertSameAspectRatio(Dimension d1, Dimension d2) {
        assert (d1.getWidth()/d1.getHeight()) == (d2.getWidth() / d2.getHeight());
    }

    @Test
    public void testDesktopKeywordGrowing() throws InterruptedException{
        ArrayList<YUVFrame> yuvFrames = new ArrayList<YUVFrame>();
        ArrayList<String> streamNames = new ArrayList<String>();
        // Ten passes grow the list from 1 to 10 frames. Each pass renames one random stream to the
        // keyword and resets it after the layout, so earlier renames do not carry over.
        for (int i = 0; i < 10; i++) {
            while (yuvFrames.size() <= i) {
                yuvFrames.add(new BlankFrame(LayoutPreviewFrame.randomResolution()));
                streamNames.add("");
            }
            int randomStream = new Random().nextInt(streamNames.size());
            streamNames.set(randomStream, Settings.MIXER_VIDEO_LAYOUT_DESKTOP_KEY_WORD.getValue());


            IVideoMixerLayout.Layout[] layouts = layout.computeLayout(yuvFrames.toArray(new YUVFrame[yuvFrames.size()]),
                    streamNames.toArray(new String[streamNames.size()]), FRAME_WIDTH, FRAME_HEIGHT);
            streamNames.set(randomStream, "");

            LayoutPreviewFrame.showLayouts(layouts, FRAME_WIDTH, FRAME_HEIGHT);
        }
    }

    @Test
    public void testDesktopKeywordRandom() throws InterruptedException{
        ArrayList<YUVFrame> yuvFrames = new ArrayList<YUVFrame>();
        ArrayList<String> streamNames = new ArrayList<String>();
        Random r = new Random();
        while (true) {
            // count is 0 to 9, so each pass lays out 1 to 10 fresh frames with one randomly chosen
            // stream renamed to the keyword.
            int count = r.nextInt(10);
            yuvFrames.clear();
            streamNames.clear();
            while (yuvFrames.size() <= count) {
                yuvFrames.add(new BlankFrame(LayoutPreviewFrame.randomResolution()));
                streamNames.add("");
            }
            int randomStream = r.nextInt(streamNames.size());
            streamNames.set(randomStream, Settings.MIXER_VIDEO_LAYOUT_DESKTOP_KEY_WORD.getValue());
            IVideoMixerLayout.Layout[] layouts = layout.computeLayout(yuvFrames.toArray(new YUVFrame[yuvFrames.size()]),
                streamNames.toArray(new String[streamNames.size()]), FRAME_WIDTH, FRAME_HEIGHT);
            streamNames.set(randomStream, "");
            LayoutPreviewFrame.showLayouts(layouts, FRAME_WIDTH, FRAME_HEIGHT);
        }
    }
}
