/*
 * Describes how a video mixer places its input frames: computeLayout() maps the input frames and
 * stream names onto an output of the given width and height, returning Layout entries that each
 * hold a position, size, frame, crop flag, priority and optional watermark. setConfig() does
 * nothing unless an implementation overrides it.
 */
package com.norvanix.sdk.media;

import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.awt.Point;

public interface IVideoMixerLayout {

    public static class Layout {
        final Point point;
        final Dimension dimension;
        final YUVFrame frame;
        final boolean crop;
        final int priority;
        final String watermark;

        public Layout(Point point, Dimension dimension, YUVFrame frame, boolean crop, int priority, String watermark) {
            this.point = point;
            this.dimension = dimension;
            this.frame = frame;
            this.crop = crop;
            this.priority = priority;
            this.watermark = watermark;
        }

        /**
         * The shorter constructors chain to the full one; left-out values become no watermark, and
         * in the three-argument form also no crop and priority 0.
         */
        public Layout(Point point, Dimension dimension, YUVFrame frame, boolean crop, int priority) {
            this(point, dimension, frame, crop, priority, null);
        }

        public Layout(Point point, Dimension dimension, YUVFrame frame) {
            this(point, dimension, frame, false, 0,null);
        }

        public Point getPoint() {
            return point;
        }

        public Dimension getDimension() {
            return dimension;
        }

        public YUVFrame getFrame() {
            return frame;
        }

        public boolean isCrop() {
            return crop;
        }

        public int getPriority() {
            return priority;
        }

        public String getWatermark() {
            return watermark;
        }

        @Override
        public String toString() {
            // Prints only whether a frame is present, and leaves out crop, priority and watermark.
            return "Layout{" +
                    "point=" + point +
                    ", dimension=" + dimension +
                    ", frame:" + (frame != null) +
                    '}';
        }

    }
    Layout[] computeLayout(YUVFrame[] inFrames, String[] inStreams, int width, int height);
    default void setConfig(MixerConfig mixerConfig) {};
}
