/*
 * A mutable holder for one audio track's figures. Every field starts at 0, null or false until its
 * setter runs, so a zero reading can mean the value was never set.
 */
package com.norvanix.sfu.stats;

/**
 * Statistics of an audio track: negotiated codec, bitrate and whether media flows.
 */
public class AudioTrackStats implements ITrackStats
{
    private String id;
    private String codec;
    private int channels;
    private int sampleRate;
    /**
     * A long, so a bitrate beyond the int range still fits. The class does not fix the unit.
     */
    private long bitrate;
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

    public int getChannels()
    {
        return channels;
    }

    public void setChannels(int channels)
    {
        this.channels = channels;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public long getBitrate()
    {
        return bitrate;
    }

    public void setBitrate(long bitrate)
    {
        this.bitrate = bitrate;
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
