/*
 * JUnit tests that build BlankFrames of fixed or random sizes and run them through GridLayout or
 * CenterNoPaddingGridLayout for a 1280x720 output. Results go to LayoutPreviewFrame.showLayouts or
 * are checked with assert statements. Those checks take effect only when the JVM runs with
 * assertions enabled. testRandomLayoutLoop and testLayoutDimensions loop with no exit condition
 * and run until the process is stopped.
 */
package com.norvanix.media.mixer.video.presentation.test;

import com.norvanix.media.mixer.video.presentation.CenterNoPaddingGridLayout;
import com.norvanix.media.mixer.video.presentation.GridLayout;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

/**
 * Layout computation tests for various sets of frames
 */
public class LayoutRenderTest {

    private static final int FRAME_WIDTH = 1280;
    private static final int FRAME_HEIGHT = 720;
    /**
     * Shared GridLayout used by every test except testCenterNoPaddingLayout.
     */
    IVideoMixerLayout layout = new GridLayout();

    @Test
    public void testGrowingLayout() throws InterruptedException, IOException {
        ArrayList<YUVFrame> yuvFrames = new ArrayList<YUVFrame>();
        ArrayList<String> streamNames = new ArrayList<String>();
        // i runs from 30 to 63 and serves only as a counter. The 34 passes lay out 1 up to 34
        // frames, and each pass re-lays out every frame added so far.
        for (int i = 30; i < 64; i ++) {
            yuvFrames.add(new BlankFrame(LayoutPreviewFrame.randomResolution()));
            streamNames.add("");
            IVideoMixerLayout.Layout[] layouts = layout.computeLayout(yuvFrames.toArray(new YUVFrame[yuvFrames.size()]),
                streamNames.toArray(new String[streamNames.size()]), FRAME_WIDTH, FRAME_HEIGHT);
            LayoutPreviewFrame.showLayouts(layouts, FRAME_WIDTH, FRAME_HEIGHT);
        }
    }

    @Test
    public void testCenterNoPaddingLayout() throws InterruptedException {
        // Seven equal 320x240 frames named 0 to 6, laid out in a single CenterNoPaddingGridLayout
        // pass.
        Dimension dimension = new Dimension(320, 240);
        int count = 7;
        ArrayList<YUVFrame> yuvFrames = new ArrayList<YUVFrame>();
        ArrayList<String> streamNames = new ArrayList<String>();
        for (int i = 0; i < count; i ++) {
            yuvFrames.add(new BlankFrame(dimension));
            streamNames.add(i +"");
        }
        IVideoMixerLayout.Layout[] layouts = new CenterNoPaddingGridLayout().computeLayout(yuvFrames.toArray(new YUVFrame[yuvFrames.size()]),
                streamNames.toArray(new String[streamNames.size()]), FRAME_WIDTH, FRAME_HEIGHT);
        LayoutPreviewFrame.showLayouts(layouts, FRAME_WIDTH, FRAME_HEIGHT);
    }

    @Test
    public void testRandomLayoutLoop() throws InterruptedException {
        ArrayList<YUVFrame> yuvFrames = new ArrayList<YUVFrame>();
        ArrayList<String> streamNames = new ArrayList<String>();
        Random r = new Random();
        while (true) {
            // count is 0 to 63, and frames are added while the size is at most count, so each pass
            // has 1 to 64 frames and is never empty.
            int count = r.nextInt(64);
            yuvFrames.clear();
            streamNames.clear();
            while (yuvFrames.size() <= count) {
                yuvFrames.add(new BlankFrame(LayoutPreviewFrame.randomResolution()));
                streamNames.add("");
            }
            IVideoMixerLayout.Layout[] layouts = layout.computeLayout(yuvFrames.toArray(new YUVFrame[yuvFrames.size()]),
                streamNames.toArray(new String[streamNames.size()]), FRAME_WIDTH, FRAME_HEIGHT);
            LayoutPreviewFrame.showLayouts(layouts, FRAME_WIDTH, FRAME_HEIGHT);
        }
    }

    @Test
    public void testLayoutDimensions() {
        ArrayList<YUVFrame> yuvFrames = new ArrayList<YUVFrame>();
        ArrayList<String> streamNames = new ArrayList<String>();
        Random r = new Random();
        while (true) {
            int count = r.nextInt(64);
            yuvFrames.clear();
            streamNames.clear();
            while (yuvFrames.size() <= count) {
                yuvFrames.add(new BlankFrame(LayoutPreviewFrame.randomResolution()));
                streamNames.add("");
            }
            IVideoMixerLayout.Layout[] layouts = layout.computeLayout(yuvFrames.toArray(new YUVFrame[yuvFrames.size()]),
                streamNames.toArray(new String[streamNames.size()]), FRAME_WIDTH, FRAME_HEIGHT);
            // Each computed tile must have positive width and height.
            for (IVideoMixerLayout.Layout l : layouts) {
                assert l.getDimension().getWidth() > 0;
                assert l.getDimension().getHeight() > 0;
            }
            IVideoMixerLayout.Layout[] ll = null;
        }
    }

    @Test
    public void testEachStreamDimension() {
        ArrayList<YUVFrame> yuvFrames = new ArrayList<YUVFrame>();
        ArrayList<String> streamNames = new ArrayList<String>();
        // One pass per entry of ResolutionTable.SIZES; each prints the size and then lays out a
        // single frame of that size.
        for (Dimension d : ResolutionTable.SIZES) {
            System.out.println("Process dimension " + d);
            yuvFrames.clear();
            streamNames.clear();
            yuvFrames.add(new BlankFrame(d));
            streamNames.add("");
            IVideoMixerLayout.Layout[] layouts = layout.computeLayout(yuvFrames.toArray(new YUVFrame[yuvFrames.size()]),
                streamNames.toArray(new String[streamNames.size()]), FRAME_WIDTH, FRAME_HEIGHT);
            for (IVideoMixerLayout.Layout l : layouts) {
                assert l.getDimension().getWidth() > 0;
                assert l.getDimension().getHeight() > 0;
            }
        }
    }
}
