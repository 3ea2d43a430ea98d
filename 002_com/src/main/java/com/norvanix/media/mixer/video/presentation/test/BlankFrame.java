/*
 * Minimal YUVFrame that carries only a width and height, so tests can feed frame sizes to layout
 * computations. Pixel data, clones and opaque are null, reads return an empty array, and writes
 * are ignored.
 */
package com.norvanix.media.mixer.video.presentation.test;

import com.norvanix.sdk.media.YUVFrame;

import java.awt.Dimension;
import java.nio.ByteBuffer;

public class BlankFrame implements YUVFrame {

    private int width = 0;
    private int height = 0;

    public BlankFrame(Dimension dimension) {
        this.width = (int) dimension.getWidth();
        this.height = (int) dimension.getHeight();
    }

    @Override
    public ByteBuffer getData() {
        return null;
    }

    @Override
    public long getTimecode() {
        return 0;
    }

    @Override
    public long getSyncTime() {
        // Returns 0 rather than -1, so AbstractCanvas treats such a frame as video when choosing
        // label kind and size.
        return 0;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void incrementRef() {
        //Empty
    }

    @Override
    public void decrementRef() {
        //Empty
    }

    @Override
    public YUVFrame clone() {
        // Returns null, and softClone delegates here, so both return null.
        return null;
    }

    @Override
    public YUVFrame softClone() {
        return clone();
    }

    @Override
    public void setSyncTime(long syncTime) {
        //Empty
    }

    @Override
    public void setTimecode(long timecode) {
        //Empty
    }

    @Override
    public byte[] readPixel(int x, int y) {
        return new byte[0];
    }

    @Override
    public void writePixel(int x, int y, byte[] yuv) {
        //Empty
    }

    @Override
    public void writeY(int x, int y, byte yValue) {
        //Empty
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
    public Object getOpaque() {
        // A null opaque is not a FrameState, so AbstractCanvas.drawFrame draws no border or name
        // for this frame.
        return null;
    }

    @Override
    public void setOpaque(Object opaque) {
        //Empty
    }

    /**
     * Only field besides the size that setters change; it starts at 1.
     */
    private int pic_type = 1;
    @Override
    public int getPic_type() {
        return pic_type;
    }

    @Override
    public void setPic_type(int pic_type) {
        this.pic_type = pic_type;
    }

}
