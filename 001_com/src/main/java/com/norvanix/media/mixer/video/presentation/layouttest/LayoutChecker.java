/*
 * Test helpers for video mixer layouts. check fails a JUnit assertion on the first frame rectangle
 * that leaves the width by height canvas or meets another frame. randomDimension returns random
 * frame sizes from one shared Random.
 */
package com.norvanix.media.mixer.video.presentation.layouttest;

import com.norvanix.sdk.media.IVideoMixerLayout;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Random;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Checks computed layouts: every frame lies inside the canvas and no two frames overlap.
 */
public class LayoutChecker {
    private static final Random RANDOM = new Random();

    public static void check(IVideoMixerLayout.Layout[] layouts, int width, int height) {
        Rectangle canvas = new Rectangle(0, 0, width, height);
        for (int i = 0; i < layouts.length; i++) {
            Rectangle frame = new Rectangle(layouts[i].getPoint(), layouts[i].getDimension());
            assertTrue("Frame " + frame + " is outside of canvas " + canvas, canvas.contains(frame));
            // Starting at i + 1 tests each unordered pair once. intersects is false for frames
            // that only share an edge, so touching frames pass.
            for (int j = i + 1; j < layouts.length; j++) {
                Rectangle other = new Rectangle(layouts[j].getPoint(), layouts[j].getDimension());
                assertFalse("Frames " + frame + " and " + other + " overlap", frame.intersects(other));
            }
        }
    }

    /**
     * @return a frame size between 160x90 and 1920x1080
     */
    public static Dimension randomDimension() {
        // nextInt(n) returns 0 to n - 1, so the + 1 makes the upper bound reachable: 1761 possible
        // widths give 160 to 1920.
        return new Dimension(160 + RANDOM.nextInt(1920 - 160 + 1), 90 + RANDOM.nextInt(1080 - 90 + 1));
    }
}
