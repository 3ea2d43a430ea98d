/*
 * A mutable holder for one video track's figures, or those of one of its qualities. Every field
 * starts at 0, null or false until its setter runs, so a zero width, height or fps can mean the
 * value was never set.
 */
package com.norvanix.sfu.stats;

/**
 * Statistics of a single video track or of one simulcast quality of it.
 */
public class VideoTrackStats implements ITrackStats
{
    private String id;
    private String codec;
    /**
     * A long, so a bitrate beyond the int range still fits. The class does not fix the unit.
     */
    private long bitrate;
    private int fps;
    private int width;
    private int height;
    /**
     * Defaults to false until setAlive is called.
     */
    private boolean alive;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getCodec()
    {
        return codec;
    }

    public void setCodec(String codec)
    {
        this.codec = codec;
    }

    public long getBitrate()
    {
        return bitrate;
    }

    public void setBitrate(long bitrate)
    {
        this.bitrate = bitrate;
    }

    public int getFps()
    {
        return fps;
    }

    public void setFps(int fps)
    {
        this.fps = fps;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public boolean isAlive()
    {
        return alive;
    }

    public void setAlive(boolean alive)
    {
        this.alive = alive;
    }
}
