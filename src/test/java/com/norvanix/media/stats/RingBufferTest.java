package com.norvanix.media.stats;

import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The buffer StatSamplerThread streams metric frames through: frames queued with write, the header
 * put in front with replace, the socket taking what it can (consume), data wrapping round the end.
 */
public class RingBufferTest {

    private static byte[] frame(int len, int fill) {
        byte[] b = new byte[len];
        java.util.Arrays.fill(b, (byte) fill);
        return b;
    }

    private static byte[] read(RingBuffer rb, int count) {
        ByteBuffer view = rb.getReadView();
        byte[] out = new byte[Math.min(count, view.remaining())];
        view.get(out);
        rb.consume(out.length);
        return out;
    }

    @Test(timeout = 5000)
    public void framesWrapAroundAndFullBufferRefusesWholeFrame() throws Exception {
        RingBuffer rb = new RingBuffer(10, 2);
        assertNull("empty buffer, nothing to send", rb.awaitData(1));
        // write returns the bytes queued after it, not the bytes written: 6 here, then 2 + 7 = 9
        // below.
        assertEquals(6, rb.write(frame(6, 1), 6));
        assertEquals("a partial socket write consumes only what was sent", 4, read(rb, 4).length);
        // write position 6, 2 bytes queued: a 7-byte frame wraps, 4 at the end, 3 at index 0
        assertEquals(9, rb.write(frame(7, 2), 7));
        // With 9 of 10 bytes queued, a 2-byte frame is refused whole with -1, and the size stays
        // 9.
        assertEquals("no partial frame when it does not fit", -1, rb.write(frame(2, 3), 2));
        assertEquals(9, rb.getSize());
        ByteBuffer view = rb.awaitData(1000);
        // The read index is 4, so the first view holds the 2 bytes left of the first frame and 4
        // of the second.
        assertEquals("first view runs to the end of storage", 6, view.remaining());
        // read asks for 10 but takes only what the view holds.
        assertArrayEquals(new byte[]{1, 1, 2, 2, 2, 2}, read(rb, 10));
        assertArrayEquals("wrapped tail follows", new byte[]{2, 2, 2}, read(rb, 10));
        assertEquals(0, rb.getSize());
    }

    @Test(timeout = 5000)
    public void replacePutsHeaderFrameFirst() {
        RingBuffer rb = new RingBuffer(16, 4);
        rb.write(frame(5, 7), 5);
        rb.consume(3);
        // replace drops the 2 unsent bytes of the first frame, so only the 4-byte header is
        // queued.
        rb.replace(frame(4, 9), 4);
        assertEquals(4, rb.getSize());
        assertArrayEquals(frame(4, 9), read(rb, 16));
    }

    /** MovingAverage, which the video sessions' feedback statistic is fed through on every frame sent. */
    @Test(timeout = 5000)
    public void movingAverageOfAFilledWindowIsTheMeanOfItsSamples() {
        // A window of 1 is filled by its first sample.
        MovingAverage single = new MovingAverage(1);
        single.add(7);
        assertEquals(7.0, single.getAverage(), 0);
        MovingAverage pair = new MovingAverage(2);
        pair.add(4);
        // getAverage is -1 until the window holds as many samples as its size.
        assertEquals("not filled yet", -1.0, pair.getAverage(), 0);
        pair.add(6);
        assertEquals(5.0, pair.getAverage(), 0);
    }
}
