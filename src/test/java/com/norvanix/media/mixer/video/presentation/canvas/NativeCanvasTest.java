package com.norvanix.media.mixer.video.presentation.canvas;

import static org.junit.Assert.assertArrayEquals;

import com.norvanix.media.transcoder.DecoderResult;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The mixer's native canvas as AbstractCanvas.drawFrame calls it: (frame, its size, layout size,
 * point, crop).
 */
public class NativeCanvasTest {

    private static final byte[] BLACK = {16, (byte) 128, (byte) 128};

    private static DecoderResult frame(int w, int h, int y, int u, int v) {
        ByteBuffer data = ByteBuffer.allocateDirect(w * h * 3 / 2);
        for (int i = 0; i < w * h * 3 / 2; i++) {
            data.put(i, (byte) (i < w * h ? y : i < w * h * 5 / 4 ? u : v));
        }
        return new DecoderResult(data, 0, 0, 1, w, h);
    }

    @Test
    public void drawsAFrameIntoTheCanvasAtItsPoint() {
        DecoderResult out = frame(64, 48, 0, 0, 0);
        NativeCanvas canvas = new NativeCanvas(out);
        canvas.clear();
        byte[] red = {82, 90, (byte) 240};
        DecoderResult src = frame(16, 8, 82, 90, 240);
        canvas.write(src.getData(), 16, 8, 16, 8, 10, 20, false);
        assertArrayEquals(red, out.readPixel(10, 20));
        assertArrayEquals(red, out.readPixel(25, 27));
        assertArrayEquals(BLACK, out.readPixel(26, 20));
        assertArrayEquals(BLACK, out.readPixel(10, 28));
        assertArrayEquals(BLACK, out.readPixel(8, 18));

        // scaled up to the layout box, and cut where it leaves the canvas
        canvas.write(src.getData(), 16, 8, 32, 16, 48, 40, false);
        assertArrayEquals(red, out.readPixel(63, 47));
        assertArrayEquals(BLACK, out.readPixel(47, 47));

        // cropped: a frame larger than its box keeps its size, centred and cut to the box
        canvas.clear();
        canvas.write(frame(32, 32, 82, 90, 240).getData(), 32, 32, 8, 8, 0, 0, true);
        assertArrayEquals(red, out.readPixel(7, 7));
        assertArrayEquals(BLACK, out.readPixel(8, 0));
        canvas.destroy();
    }
}
