package com.norvanix.media.ice.stats;

/**
 * Simple class that can be used to exchange information about streams 
 */
public class StreamInfo {
    /**
     * Plain holder for one stream's name, frame size, quality, bitrate and frame rate. It does no
     * validation, and its fields are left null or zero when the no-argument constructor is used.
     */
    private String name;
    private int width;
    private int height;
    private QualityLevel quality;
    private int bitrate;
    private int fps;
    
    /**
     * Leaves every field at its default: the name and quality are null, and the numbers are 0.
     */
    public StreamInfo() {
        super();
    }

    /**
     * Stores the arguments exactly as given. No values are checked, so a null name or quality, or
     * zero or negative sizes, are kept as they are.
     */
    public StreamInfo(String name, int width, int height, QualityLevel quality, int bitrate, int fps) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.bitrate = bitrate;
        this.fps = fps;
    }

    /**
     * @return the stream name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the stream name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the quality
     */
    public QualityLevel getQuality() {
        return quality;
    }

    /**
     * @param quality the quality to set
     */
    public void setQuality(QualityLevel quality) {
        this.quality = quality;
    }

    /**
     * @return the bitrate
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * @param bitrate the bitrate to set
     */
    public void setBitrate(int bitrate) {
         this.bitrate = bitrate;
    }
    
    /**
     * @return the fps
     */
    public int getFps() {
        return fps;
    }

    /**
     * @param fps the fps to set
     */
    public void setFps(int fps) {
        this.fps = fps;
    }
    
}
