/*
 * Rotates decoded video frames by quarter turns using a FrameScaler. The orientation can be
 * changed at any time through setOrientation, which is synchronized with rotate. Each rotate call
 * either returns its input unchanged or returns a new frame carrying the input's timing, after
 * releasing the input's reference.
 */
package com.norvanix.media.processing;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.scaler.FrameScaler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRotator {

    private static final Logger logger = LoggerFactory.getLogger(VideoRotator.class);
    private FrameScaler scaler;
    private Rotation orientation;

    public enum Rotation {
        rotate0(0),
        rotate90(1),
        rotate180(2),
        rotate270(3);

        /**
         * Holds a quarter-turn index from 0 to 3, not an angle. fromDegrees matches the low two
         * bits of its argument, so 5 gives rotate90 and -1 gives rotate270.
         */
        int degrees;

        Rotation(int degrees) {
            this.degrees = degrees;
        }

        public static Rotation fromDegrees(int orientation) {

            for (Rotation r : Rotation.values()) {
                if (r.degrees == (orientation & 0x3)) {
                    return r;
                }
            }

            logger.warn("Unsupported orientation value " + orientation + " ; allowed [0, 1, 2, 3]");
            return null;
        }

        public int getDegrees() {
            return degrees;
        }
    }

    public VideoRotator(Rotation orientation) {
        this.orientation = orientation;
        this.scaler = FrameScaler.getNewInstance();
    }

    public synchronized void setOrientation(Rotation orientation) {
        this.orientation = orientation;
    }

    public synchronized DecoderResult rotate(DecoderResult src) {
        if (src == null) {
            return null;
        }

        if (Rotation.rotate0 == orientation) {
            return src;
        }

        if (!src.isHostFrame()) {
            src.transferFromDeviceToHost();
        }

        DecoderResult scaled = scaler.rotate(src, orientation.degrees);
        scaled.setSyncTime(src.getSyncTime());
        scaled.setTimecode(src.getTimecode());

        // The caller owns the returned frame and must not use src afterwards unless it holds its
        // own reference.
        src.decrementRef();

        return scaled;
    }
}
