/*
 * Static helpers for colors and frame sizes: packed RGB strings are parsed into Y, U, V byte
 * triples, triples go back to RGB by two different formulas or are blended by opacity, and
 * dimensions are fitted to an aspect ratio with even sides. Values 0..255 are held in signed
 * bytes, so readers mask with 0xFF before arithmetic. A JUnit test method that prints a
 * fitSizeInto result is included.
 */
package com.norvanix.media.mixer.video.presentation;

import java.awt.Color;
import java.awt.Dimension;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuvColorUtils {

    private static final Logger log = LoggerFactory.getLogger(YuvColorUtils.class);

    /**
     * These values make fitSizeInto write 900x506, the largest 16:9 box inside 900x660.
     */
    @Test
    public void testResize() {
        Dimension dFull = new Dimension(900, 660);
        Dimension dResize = new Dimension(480, 270);
        fitSizeInto(dFull, dResize);
        System.out.println(dResize);
    }

    public static Color parseColor(String value, String defaultValue) {
        // The Y, U, V bytes are passed to Color as unsigned values, as if they were red, green
        // and blue.
        byte[] yuv = parseRgbToYuv(value, defaultValue);
        return new Color(yuv[0] & 0xFF, yuv[1] & 0xFF, yuv[2] & 0xFF);
    }

    /**
     * Integer.decode accepts decimal, 0x, # and leading-zero octal forms; an unparsable value
     * falls back to defaultValue, and if that fails too the exception propagates. Example:
     * 0xFF8000 gives r 255, g 128, b 0.
     */
    public static byte[] parseRgbToYuv(String value, String defaultValue) {
        int rgb;
        try {
            rgb = Integer.decode(value);
        }
        catch (NumberFormatException e) {
            log.warn("Value " + value + " does not match number format. " +
                    "Falling back to the default value: " + defaultValue);
            rgb = Integer.decode(defaultValue);
        }
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = (rgb) & 0xFF;
        return rgbToYuv(r, g, b);
    }

    /**
     * U and V are offset by 128 and each result is narrowed to a signed byte, so black becomes 0,
     * 128, 128 with each 128 stored as -128.
     */
    public static byte[] rgbToYuv(final int r, final int g, final int b) {
        final byte[] yuv = new byte[3];
        yuv[0] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
        yuv[1] = (byte) (-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
        yuv[2] = (byte) (0.5 * r - 0.418688 * g - 0.081312 * b + 128);
        return yuv;
    }

    /**
     * Bytes are masked to 0..255 and U and V recentred on zero; results are not clamped, so they
     * can fall outside 0..255.
     */
    public static int[] yuvComponentsToRgb(byte _y, byte _u, byte _v) {
        int[] rgb = new int[3];

        int y = _y & 0xFF;
        int u = _u & 0xFF;
        int v = _v & 0xFF;

        u = u - 128;
        v = v - 128;

        rgb[0] = (int) ((y * 0.236 + v * 0.331) / 0.2363);
        rgb[1] = (int) ((y * 0.236 + u * (-0.0813) + v * (-0.169)) / 0.2363);
        rgb[2] = (int) ((y * 0.236 + u * 0.419) / 0.2363);
        return rgb;
    }

    public static int[] yuvToRgbRaw(byte[] colorYuv) {
        return yuvComponentsToRgb(colorYuv[0], colorYuv[1], colorYuv[2]);
    }

    /**
     * Each channel is clamped to 0..255; Y 0 with U and V 128 gives luma -16, so all three
     * channels clamp to 0.
     */
    public static int[] yuvToRgb(byte[] yuv) {
        int y = yuv[0] & 0xFF;
        float u = (yuv[1] & 0xFF) - 128;
        float v = (yuv[2] & 0xFF) - 128;

        float luma = 1.164f * y - 16;

        int r = (int) (luma + 1.596f * v);
        int g = (int) (luma - 0.813f * v - 0.391f * u);
        int b = (int) (luma + 2.018f * u);

        r = r < 0 ? 0 : (r > 255 ? 255 : r);
        g = g < 0 ? 0 : (g > 255 ? 255 : g);
        b = b < 0 ? 0 : (b > 255 ? 255 : b);

        return new int[]{r, g, b};
    }

    /**
     * Opacity at or below 0 returns the bottom array itself and above 1 the top array itself; in
     * between each channel mixes linearly, so Y 200 over Y 100 at 0.5 gives 150.
     */
    public static byte[] blendYuv(byte[] bottom, byte[] top, float opacity) {
        if (opacity <= 0) {
            return bottom;
        }
        if (opacity > 1) {
            return top;
        }
        byte[] result = new byte[3];
        result[0] = (byte) ((top[0] & 0xFF) * opacity + (bottom[0] & 0xFF) * (1 - opacity));
        result[1] = (byte) ((top[1] & 0xFF) * opacity + (bottom[1] & 0xFF) * (1 - opacity));
        result[2] = (byte) ((top[2] & 0xFF) * opacity + (bottom[2] & 0xFF) * (1 - opacity));
        return result;
    }

    /**
     * Fit desired size into dResize
     *
     * @param dFull   full upscaled view WxH
     * @param dResize desired size for item
     */
    public static void fitSizeInto(Dimension dFull, Dimension dResize) {
        // Keeps the largest part of dFull with dResize's aspect ratio: a wider image keeps its
        // height and loses width, a taller one keeps its width. dResize is overwritten with the
        // result after roundToEven.
        double imageRatio = (dFull.getWidth() / dFull.getHeight());
        double screenRatio = dResize.getWidth() / dResize.getHeight();
        double x = dFull.getWidth();
        double y = dFull.getHeight();

        if (imageRatio > screenRatio) {
            x = dFull.getHeight() * screenRatio;
        } else {
            y = dFull.getWidth() / screenRatio;
        }

        dResize.setSize(roundToEven(x), roundToEven(y));
    }

    /**
     * Calculates proper rectangle size for toWidth aspect ratio
     *
     * @param imageSize original
     * @param toWidth   desired width
     * @return new size
     */
    @Deprecated
    public static Dimension sizeForWidth(final Dimension imageSize, double toWidth) {
        // Rejects sizes under 10, drops the odd part of the width and scales the height by the
        // source aspect, truncating; 640x480 to width 321 gives 320x240.
        checkFrameSize(imageSize, toWidth);
        double distX = toWidth - toWidth % 2;
        double distY = imageSize.getHeight() / imageSize.getWidth() * distX;

        // Each pass lowers the width by 2 until the width is even.
        while (distX % 2 > 0) {
            distX = distX - 2;
            distY = imageSize.getHeight() / imageSize.getWidth() * distX;
        }

        return new Dimension((int) distX, (int) distY);
    }

    /**
     * Calculates proper rectangle size for toHeight aspect ratio
     *
     * @param imageSize original
     * @param toHeight  desired height
     * @return new size
     */
    @Deprecated
    public static Dimension sizeForHeight(final Dimension imageSize, double toHeight) {
        // Mirror of sizeForWidth for a target height; 640x480 to height 241 gives 320x240.
        checkFrameSize(imageSize, toHeight);
        double distX = imageSize.getWidth() / imageSize.getHeight() * (toHeight - toHeight % 2);
        double distY = toHeight - toHeight % 2;

        while (distY % 2 > 0) {
            distY = distY - 2;
            distX = imageSize.getWidth() / imageSize.getHeight() * distY;
        }

        return new Dimension((int) distX, (int) distY);
    }

    /**
     * The limit of 10 applies to both image sides and to the target, which sizeForWidth passes as
     * a width.
     */
    public static void checkFrameSize(final Dimension imageSize, double toHeight) {
        if (imageSize.getWidth() < 10 || imageSize.getHeight() < 10 || toHeight < 10) {
            throw new IllegalArgumentException("Illegal frame size " + imageSize + " to " + toHeight);
        }
    }

    /**
     * Rounds to the nearest integer, then lowers an odd result by one: 6.6 gives 6, 7.6 gives 8. A
     * negative odd result stays, since its remainder is negative.
     */
    public static double roundToEven(double n) {
        double result = Math.round(n);
        return result % 2 > 0 ? result - 1 : result;
    }
}
