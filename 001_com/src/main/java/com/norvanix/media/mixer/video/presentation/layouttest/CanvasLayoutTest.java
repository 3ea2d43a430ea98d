/*
 * JUnit checks for the desktop layout computer. Each test builds blank frames, tags at most one
 * stream as desktop, computes a layout for a 640x480 canvas and lets LayoutChecker validate it.
 * One test uses fixed input and also checks aspect ratios. The other two use random frame sizes
 * and counts, one of them looping without end.
 */
package com.norvanix.media.mixer.video.presentation.layouttest;

import com.norvanix.media.mixer.video.presentation.DesktopLayoutComputer;
import com.norvanix.media.mixer.video.presentation.test.BlankFrame;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

/**
 * Testing layout creation algorithms with JUnit.
 */
public class CanvasLayoutTest {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    IVideoMixerLayout layoutComputer = new DesktopLayoutComputer();

    @Test
    public void testScreenSharingLayout() throws InterruptedException {
        IVideoMixerLayout.Layout layout[] = layoutComputer.computeLayout(new YUVFrame[]{
                        new BlankFrame(new Dimension(320, 240)),
                        new BlankFrame(new Dimension(320, 240)),
                        new BlankFrame(new Dimension(320, 240))},
                new String[]{"screen_sharing", "", ""}, WIDTH, HEIGHT);

        LayoutChecker.check(layout, WIDTH, HEIGHT);
        // Each tile must keep the 4:3 ratio of its 320x240 source.
        assertAspectRatio(layout[0].getDimension(), new Dimension(320, 240));
        assertAspectRatio(layout[1].getDimension(), new Dimension(320, 240));
        assertAspectRatio(layout[2].getDimension(), new Dimension(320, 240));
    }

    /**
     * A Java assert checks only when assertions are enabled with -ea, and the two ratios are
     * compared as exact doubles.
     */
    private static void assertAspectRatio(Dimension d1, Dimension d2) {
        assert d1.getWidth() / d1.getHeight() == d2.getWidth() / d2.getHeight();
    }

    @Test
    public void testRandomLayouts() throws InterruptedException {
        ArrayList<YUVFrame> frames = new ArrayList();
        ArrayList<String> desktops = new ArrayList<String>();
        // frames only grows, so each pass has streamCount + 1 frames: 3 on the first pass and 30
        // on the last.
        for (int streamCount = 2; streamCount < 30; streamCount++) {
            while (frames.size() <= streamCount) {
                frames.add(new BlankFrame(LayoutChecker.randomDimension()));
                desktops.add("");
            }
            // One random stream is tagged desktop for this call and reset right after, so each
            // computation sees exactly one desktop.
            int isDesktop = new Random().nextInt(desktops.size());
            desktops.set(isDesktop, Settings.MIXER_VIDEO_LAYOUT_DESKTOP_KEY_WORD.getValue());
            IVideoMixerLayout.Layout layout[] = layoutComputer.computeLayout(frames.toArray(new YUVFrame[frames.size()]), desktops.toArray(new String[desktops.size()]), WIDTH, HEIGHT);
            desktops.set(isDesktop, "");
            LayoutChecker.check(layout, WIDTH, HEIGHT);
        }
    }

    @Test
    public void testRandomLayoutsForever() throws InterruptedException {
        ArrayList<YUVFrame> frames = new ArrayList();
        ArrayList<String> desktops = new ArrayList<>();
        Random r = new Random();
        // No exit: the loop ends only when a check throws or the run is stopped.
        while (true) {
            // nextInt(10) gives 0 to 9, so each pass rebuilds the lists with 1 to 10 frames.
            int streamCount = r.nextInt(10);
            frames.clear();
            desktops.clear();
            while (frames.size() <= streamCount) {
                frames.add(new BlankFrame(LayoutChecker.randomDimension()));
                desktops.add("");
            }
            int isDesktop = r.nextInt(desktops.size());
            desktops.set(isDesktop, Settings.MIXER_VIDEO_LAYOUT_DESKTOP_KEY_WORD.getValue());
            IVideoMixerLayout.Layout layout[] = layoutComputer.computeLayout(frames.toArray(new YUVFrame[frames.size()]), desktops.toArray(new String[desktops.size()]), WIDTH, HEIGHT);
            desktops.set(isDesktop, "");
            LayoutChecker.check(layout, WIDTH, HEIGHT);
        }
    }
}
