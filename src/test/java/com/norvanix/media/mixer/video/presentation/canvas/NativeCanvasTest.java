/*
 * Drives the native YUV 4:2:0 canvas in two ways and checks the result pixel by pixel through
 * readPixel, which returns a Y, U, V triple. The first test wraps an output frame in a
 * NativeCanvas and writes solid frames into it directly. It covers placement, scaling with
 * clipping at the canvas edge, and cropping. The other two tests build a NATIVE MixerCanvas from a
 * MixerConfig, attach a FrameState carrying a stream name to the frame, call writeLayouts and look
 * for pixels in the configured label colours.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.mixer.video.presentation.FrameState;
import com.norvanix.media.mixer.video.presentation.YuvColorUtils;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.license.TestLicence;

import java.awt.Dimension;
import java.awt.Point;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * The mixer's native canvas as AbstractCanvas.drawFrame calls it: (frame, its size, layout size,
 * point, crop).
 */
public class NativeCanvasTest {

    /**
     * Y 16 with neutral chroma 128 is the colour clear() leaves, expected wherever no write
     * reached.
     */
    private static final byte[] BLACK = {16, (byte) 128, (byte) 128};

    /**
     * Builds a planar frame: a full-size Y plane, then quarter-size U and V planes, each filled
     * with one value. For example, 16x8 gives 192 bytes: Y at 0..127, U at 128..159 and V at
     * 160..191.
     */
    private static DecoderResult frame(int w, int h, int y, int u, int v) {
        ByteBuffer data = ByteBuffer.allocateDirect(w * h * 3 / 2);
        for (int i = 0; i < w * h * 3 / 2; i++) {
            // The U plane ends at five quarters of the luma size because each chroma plane holds
            // w*h/4 bytes.
            data.put(i, (byte) (i < w * h ? y : i < w * h * 5 / 4 ? u : v));
        }
        return new DecoderResult(data, 0, 0, 1, w, h);
    }

    @Test
    public void drawsAFrameIntoTheCanvasAtItsPoint() {
        DecoderResult out = frame(64, 48, 0, 0, 0);
        NativeCanvas canvas = new NativeCanvas(out);
        // The output buffer starts all zero, so clear() is what makes untouched pixels equal
        // BLACK.
        canvas.clear();
        byte[] red = {82, 90, (byte) 240};
        DecoderResult src = frame(16, 8, 82, 90, 240);
        // A 16x8 frame in a 16x8 box at (10,20) covers columns 10..25 and rows 20..27. The checks
        // hit both inclusive corners and the first pixel past the right and bottom edges.
        canvas.write(src.getData(), 16, 8, 16, 8, 10, 20, false);
        assertArrayEquals(red, out.readPixel(10, 20));
        assertArrayEquals(red, out.readPixel(25, 27));
        assertArrayEquals(BLACK, out.readPixel(26, 20));
        assertArrayEquals(BLACK, out.readPixel(10, 28));
        assertArrayEquals(BLACK, out.readPixel(8, 18));

        // scaled up to the layout box, and cut where it leaves the canvas
        canvas.write(src.getData(), 16, 8, 32, 16, 48, 40, false);
        // The 32x16 box at (48,40) would reach column 79 and row 55, so only 16 by 8 pixels land,
        // ending at the canvas's last pixel (63,47).
        assertArrayEquals(red, out.readPixel(63, 47));
        // Column 47 is one left of the box and was untouched by the first write, so it stays
        // black.
        assertArrayEquals(BLACK, out.readPixel(47, 47));

        // cropped: a frame larger than its box keeps its size, centred and cut to the box
        canvas.clear();
        // At scale 1 a 32x32 frame in an 8x8 box covers only columns and rows 0..7.
        canvas.write(frame(32, 32, 82, 90, 240).getData(), 32, 32, 8, 8, 0, 0, true);
        assertArrayEquals(red, out.readPixel(7, 7));
        assertArrayEquals(BLACK, out.readPixel(8, 0));
        canvas.destroy();
    }

    /**
     * Counts pixels whose Y, U, V triple equals the colour exactly, scanning the whole frame.
     */
    private static int pixelsOf(DecoderResult out, byte[] colour) {
        int n = 0;
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                n += Arrays.equals(colour, out.readPixel(x, y)) ? 1 : 0;
            }
        }
        return n;
    }

    /** With text autoscale a long stream name is shrunk to its tile, on the next frames as on the first. */
    @Test
    public void autoscaledNameKeepsItsSizeOnTheNextFrame() throws Exception {
        TestLicence.install();
        MixerConfig config = new MixerConfig();
        config.setMixerTextAutoscale(true);
        config.setMixerType(CanvasMode.NATIVE);
        MixerCanvas canvas = MixerCanvas.create(config.getMixerType(), 320, 240, null, null, config);
        DecoderResult frame = frame(160, 120, 100, 128, 128);
        FrameState state = new FrameState("a-rather-long-participant-name", false);
        state.setActive(true);
        // Attaching the FrameState to the frame gives its tile the name the label is drawn from.
        frame.setOpaque(state);
        byte[] text = YuvColorUtils.parseRgbToYuv(config.getMixerTextColour(), config.getMixerTextColour());
        canvas.writeLayouts(new Layout[]{new Layout(new Point(0, 0), new Dimension(160, 120), frame)});
        // The count is taken before the second writeLayouts, which redraws into the same frame
        // that getCanvas returns.
        int first = pixelsOf(canvas.getCanvas(), text);
        canvas.writeLayouts(new Layout[]{new Layout(new Point(0, 0), new Dimension(160, 120), frame)});
        assertTrue("name drawn", first > 0);
        // Equal counts show the autoscaled text size is kept on the second draw rather than only
        // on the first.
        assertEquals("name pixels on the second frame", first, pixelsOf(canvas.getCanvas(), text));
        canvas.dispose();
    }

    /** A stream name starts the configured left padding inside its label box. */
    @Test
    public void nameStartsAfterTheLeftPaddingOfItsLabel() throws Exception {
        TestLicence.install();
        MixerConfig config = new MixerConfig();
        config.setMixerType(CanvasMode.NATIVE);
        // At opacity 100 the label box is drawn in the plain background colour, which the scan
        // below matches by exact value.
        config.setMixerTextBackgroundOpacity(100);
        config.setMixerTextBackgroundColour("0x0000FF");
        MixerCanvas canvas = MixerCanvas.create(config.getMixerType(), 320, 240, null, null, config);
        DecoderResult frame = frame(320, 240, 100, 128, 128);
        FrameState state = new FrameState("name", false);
        state.setActive(true);
        frame.setOpaque(state);
        canvas.writeLayouts(new Layout[]{new Layout(new Point(0, 0), new Dimension(320, 240), frame)});
        byte[] box = YuvColorUtils.parseRgbToYuv("0x0000FF", "0x0000FF");
        byte[] text = YuvColorUtils.parseRgbToYuv(config.getMixerTextColour(), config.getMixerTextColour());
        DecoderResult out = canvas.getCanvas();
        // Both start at the width, a column no pixel has, which means not found; the first
        // assertion relies on this.
        int boxLeft = out.getWidth(), textLeft = out.getWidth();
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                // Taking the minimum over every row gives the leftmost column the colour appears
                // in anywhere on the canvas, not within one row.
                boxLeft = Arrays.equals(box, out.readPixel(x, y)) ? Math.min(boxLeft, x) : boxLeft;
                textLeft = Arrays.equals(text, out.readPixel(x, y)) ? Math.min(textLeft, x) : textLeft;
            }
        }
        assertTrue("label drawn", textLeft < out.getWidth());
        // The padding is compared as a count of columns between the box's leftmost pixel and the
        // text's leftmost pixel.
        assertTrue("text at " + textLeft + ", box at " + boxLeft, textLeft - boxLeft >= config.getMixerTextPaddingLeft());
        canvas.dispose();
    }
}
