/*
 * Contract for arranging video frames on a mixed output picture. An implementation takes a
 * MixerConfig, and computeLayout maps frames and their call identifiers at a given output size to
 * Layout tiles. Each tile gives a position, size, source frame, crop flag, priority and optional
 * watermark.
 */
package com.norvanix.sdk.media;

import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.awt.Point;

public interface IVideoMixerLayout {
    void setConfig(MixerConfig config);

    Layout[] computeLayout(YUVFrame[] frames, String[] callIds,
                           int width, int height);

    /**
     * Immutable tile description; its fields are package-private, so code in this package can read
     * them without the getters.
     */
    static class Layout {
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
         * Tile with no watermark.
         */
        public Layout(Point point, Dimension dimension, YUVFrame frame, boolean crop, int priority) {
            this(point, dimension, frame, crop, priority, null);
        }

        public Layout(Point point, Dimension dimension, YUVFrame frame) {
            // Shortest form: no crop, priority 0 and no watermark.
            this(point, dimension, frame, false, 0);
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
            // Reports only whether a frame is attached, not its contents, and leaves out crop,
            // priority and watermark.
            return "Layout{" +
                    "point=" + point +
                    ", dimension=" + dimension +
                    ", frame:" + (frame != null) +
                    '}';
        }
    }

}
