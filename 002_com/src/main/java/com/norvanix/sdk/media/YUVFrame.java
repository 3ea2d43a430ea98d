/*
 * Video frame in YUV form backed by a ByteBuffer. It carries a timecode and sync time, per-pixel
 * and luma writes, reference counting, full and soft clones, device or host placement flags, a
 * picture type and an opaque attachment.
 */
package com.norvanix.sdk.media;

import java.nio.ByteBuffer;

public interface YUVFrame {

    public ByteBuffer getData();

    public long getTimecode();

    public long getSyncTime();

    public int getWidth();

    public int getHeight();

    public byte[] readPixel(int row, int col);

    public void writePixel(int row, int col, byte[] yuv);

    public void writeY(int x, int y, byte y1);

    public void incrementRef();

    public void decrementRef();

    public YUVFrame clone();

    public YUVFrame softClone();

    public void setSyncTime(long syncTime);

    public void setTimecode(long timecode);

    boolean isDeviceFrame();

    boolean isHostFrame();
    
    public int getPic_type();

    public void setPic_type(int pic_type);
    
    public Object getOpaque();
    
    public void setOpaque(Object opaque);
}
