/*
 * One decoded video frame, held as host bytes, a hardware frame marked by hwFormat, or both, with
 * reference counting that decides when it is released. A frame either owns its native result,
 * released through FFDecoder.freeResult, or is a soft clone sharing a backing frame's data and
 * lock. A soft clone releases by decrementing the backing frame's count. Pixel helpers use a
 * planar layout: width*height luma bytes, then a quarter-size U plane, then a V plane.
 */
package com.norvanix.media.transcoder;

import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.sdk.media.YUVFrame;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecoderResult implements YUVFrame, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger("DecoderResult");

    /**
     * Soft clones never lock their own monitor. getLock returns the backing frame's lock, so a
     * frame and its clones share one lock.
     */
    private final Object lock = new Object();

    public ByteBuffer data;
    public long timecode;
    public long syncTime;
    public int pic_type;
    public int width;
    public int height;
    public long hwFormat;
    public long poolBufferReference;

    private TranscoderMode mode = TranscoderMode.JNI;
    private Object opaque;
    /**
     * Starts at zero, so a frame nobody incremented is freed on its first decrementRef or close.
     */
    private volatile int referenceCount = 0;
    private volatile boolean freed = false;

    /**
     * Null for a frame that owns its native result. Otherwise it is the root frame this soft clone
     * shares data with.
     */
    private final DecoderResult backingFrame;

    private DecoderResult() {
        backingFrame = null;
    }

    private DecoderResult(DecoderResult backingFrame) {
        this.backingFrame = backingFrame;
    }

    /**
     * Frames built here are marked QUEUE instead of the default JNI mode.
     */
    public DecoderResult(ByteBuffer data, long timecode, long syncTime, int pic_type, int width, int height) {
        this.data = data;
        this.timecode = timecode;
        this.syncTime = syncTime;
        this.pic_type = pic_type;
        this.width = width;
        this.height = height;
        mode = TranscoderMode.QUEUE;
        backingFrame = null;
    }

    public ByteBuffer getData() {
        return data;
    }

    public long getTimecode() {
        return timecode;
    }

    public int getPic_type() {
        return pic_type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public void setTimecode(long timecode) {
        this.timecode = timecode;
    }

    public void setPic_type(int pic_type) {
        this.pic_type = pic_type;
    }

    public long getHwFormat() {
        return hwFormat;
    }

    /**
     * Runs under the shared lock. The freed flag makes a second call log an error with its stack
     * instead of releasing twice.
     */
    private void free() {
        synchronized (getLock()) {
            if (!freed) {
                freed = true;
                if (backingFrame == null) {
                    FFDecoder.freeResult(this);
                } else {
                    backingFrame.decrementRef();
                }
            } else {
                log.error("Attempt to double free DecoderResult, stack:", new Exception("Double free"));
            }
        }
    }

    @Override
    public void incrementRef() {
        synchronized (getLock()) {
            referenceCount++;
        }
    }

    @Override
    public void decrementRef() {
        synchronized (getLock()) {
            // Any count below one frees. A soft clone's own count drops from 0 to -1, which frees
            // it and then decrements the backing frame; that nested call re-enters the same
            // monitor, which Java permits.
            referenceCount--;
            if (referenceCount < 1) {
                free();
            }
        }
    }

    @Override
    public DecoderResult clone() {
        // The copy comes from FFDecoder. Only opaque is carried over here.
        DecoderResult result = FFDecoder.cloneResult(this);
        result.opaque = opaque;
        return result;
    }

    @Override
    public YUVFrame softClone() {
        DecoderResult backingFrame;
        synchronized (getLock()) {
            // A soft clone of a soft clone points at the root frame, so chains never grow past one
            // level. A freed root yields null.
            if (this.backingFrame != null) {
                if (this.backingFrame.freed) {
                    return null;
                }
                backingFrame = this.backingFrame;
            } else {
                if (freed) {
                    return null;
                }
                backingFrame = this;
            }

            // Example: a frame at count 1 rises to 2 here, and closing the clone brings it back to
            // 1. Data and hwFormat come from the root; timing fields and opaque come from this
            // frame.
            backingFrame.incrementRef();
            DecoderResult result = new DecoderResult(backingFrame);
            result.data = backingFrame.data;
            result.hwFormat = backingFrame.hwFormat;
            result.timecode = this.timecode;
            result.syncTime = this.syncTime;
            result.pic_type = this.pic_type;
            result.width = this.width;
            result.height = this.height;
            result.poolBufferReference = this.poolBufferReference;
            result.opaque = this.opaque;
            return result;
        }
    }

    public byte[] readPixel(int x, int y) {
        if (x > width || y > height) {
            return null;
        }
        int lumaSize = height * width;
        // Example for a 4x2 frame: lumaSize is 8, and pixel (3,1) reads Y at 7, U at 0*2+1+8 = 9
        // and V at 9+2 = 11, since each chroma sample covers a 2x2 block.
        byte Y = data.get(y * width + x);
        byte U = data.get(y / 2 * (width / 2) + x / 2 + lumaSize);
        byte V = data.get(y / 2 * (width / 2) + x / 2 + lumaSize + lumaSize / 4);
        return new byte[]{Y, U, V};
    }

    public void erasePixel(int x, int y) {
        writePixel(x, y, new byte[]{0, 0, 0});
    }

    public void writePixel(int x, int y, byte[] pixel) {
        // Bytes are Y, U, V in that order. The U and V writes change the whole 2x2 block that
        // shares them.
        if (x > width || y > height || pixel.length != 3) {
            return;
        }
        int lumaSize = height * width;
        data.put(y * width + x, (byte) (pixel[0] & 0xFF));
        data.put(y / 2 * (width / 2) + x / 2 + lumaSize, (byte) (pixel[1] & 0xFF));
        data.put(y / 2 * (width / 2) + x / 2 + lumaSize + lumaSize / 4, (byte) (pixel[2] & 0xFF));
    }

    public void writeY(int x, int y, byte luma) {
        if (x > width || y > height) {
            return;
        }
        int lumaSize = height * width;
        data.put(y * width + x, luma);
    }

    public boolean hasAdjoiningLeftPixel(int x, int y) {
        int lumaSize = height * width;
        // True when x and x-1 share a chroma column: x 3 gives 1 and 1, so true; x 2 gives 1 and
        // 0, so false.
        return y / 2 * (width / 2) + x / 2 + lumaSize == y / 2 * (width / 2) + (x - 1) / 2 + lumaSize;
    }

    public boolean hasAdjoiningRightPixel(int x, int y) {
        int lumaSize = height * width;
        // True when x and x+1 share a chroma column: x 2 gives 1 and 1, so true; x 3 gives 1 and
        // 2, so false.
        return y / 2 * (width / 2) + x / 2 + lumaSize == y / 2 * (width / 2) + (x + 1) / 2 + lumaSize;
    }

    public TranscoderMode getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "DecoderResult{" +
                "height=" + height +
                ", width=" + width +
                ", pic_type=" + pic_type +
                ", syncTime=" + syncTime +
                ", timecode=" + timecode +
                ", dataSize=" + (data != null ? data.capacity() : 0) +
                '}';
    }

    @Override
    public void close() throws Exception {
        decrementRef();
    }

    @Override
    public boolean isDeviceFrame() {
        return hwFormat != 0;
    }

    @Override
    public boolean isHostFrame() {
        return data != null;
    }

    public int getReferenceCount() {
        return referenceCount;
    }

    @Override
    protected void finalize() throws Throwable {
        synchronized (getLock()) {
            if (!freed) {
                log.error("Decoder result leaked, reference " + referenceCount);
                free();
            }
        }
    }

    private Object getLock() {
        return backingFrame != null ? backingFrame.lock : lock;
    }

    public void transferFromDeviceToHost() {
        FFDecoder.transferResultFromDeviceToHost(this);
    }

    @Override
    public Object getOpaque() {
        return opaque;
    }

    @Override
    public void setOpaque(Object opaque) {
        this.opaque = opaque;
    }
}
