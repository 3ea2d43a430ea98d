/*
 * A minimal YUVFrame for filter tests. It holds only sync time, timecode and picture type, has no
 * pixel data, and treats reference counting as a no-op.
 */
package com.norvanix.media.filter.stub;

import com.norvanix.sdk.media.YUVFrame;

import java.nio.ByteBuffer;

public class StubFrame implements YUVFrame {

    private int width = 0;

    private long syncTime = 0;
    private long timecode = 0;

    /**
     * The picture type starts at 1, and FpsFilter overwrites it when a GOP size is set.
     */
    private int picType=1;


    @Override
    public ByteBuffer getData() {
        // No buffer backs this frame, so callers get null instead of pixel data.
        return null;
    }

    @Override
    public long getTimecode() {
        return timecode;
    }

    @Override
    public long getSyncTime() {
        return syncTime;
    }

    @Override
    public void setSyncTime(long syncTime){
        this.syncTime = syncTime;
    }

    @Override
    public void setTimecode(long timecode) {
        this.timecode = timecode;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public byte[] readPixel(int col, int row) {
        return new byte[0];
    }

    @Override
    public void writePixel(int col, int row, byte[] color) {

    }

    @Override
    public void writeY(int col, int row, byte color) {

    }

    /**
     * Reference counts are not tracked, so the filter's increment and decrement calls have no
     * effect.
     */
    @Override
    public void incrementRef() {

    }

    @Override
    public void decrementRef() {

    }

    @Override
    public boolean isDeviceFrame() {
        return false;
    }

    @Override
    public boolean isHostFrame() {
        return true;
    }

    @Override
    public int getPic_type() {
        return this.picType;
    }

    @Override
    public void setPic_type(int pic_type) {
        this.picType = pic_type;
    }

    /**
     * The copy carries only sync time and timecode; its picture type starts at 1 whatever this
     * frame's type is.
     */
    @Override
    public YUVFrame clone() {
        StubFrame dub = new StubFrame();
        dub.syncTime = this.syncTime;
        dub.timecode = this.timecode;

        return dub;
    }

    @Override
    public YUVFrame softClone() {
        // Returns a full copy, so this method never yields null.
        return this.clone();
    }

    @Override
    public Object getOpaque() {
        return null;
    }

    @Override
    public void setOpaque(Object opaque) {

    }
}
