/*
 * Stores video statistics for one media session: the video rate plus frame rate, NACK and PLI
 * counts, lost packets and frame size, on top of Context. The two-argument constructor fills only
 * the session id and rate, and every other number stays 0 until its setter is called. Only the
 * session id and rate accessors implement the interface; the rest are plain bean properties.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IVideoRateStat;

public class VideoRateStat extends Context implements IVideoRateStat {

    private String mediaSessionId;
    private int videoRate;
    private int fps;
    /**
     * nack and pli are held as long counters, while lostPackets is an int.
     */
    private long nack;
    private long pli;
    private int lostPackets;
    private int width;
    private int height;

    /**
     * Leaves mediaSessionId null and every number 0.
     */
    public VideoRateStat() {
    }

    public VideoRateStat(String mediaSessionId, int videoRate) {
        this.mediaSessionId = mediaSessionId;
        this.videoRate = videoRate;
    }

    @Override
    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    @Override
	public void setVideoRate(int videoRate) {
        this.videoRate = videoRate;
    }

    @Override
    public String getMediaSessionId() {
        return mediaSessionId;
    }

    @Override
    public int getVideoRate() {
        return videoRate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public long getNack() {
        return nack;
    }

    public void setNack(long nack) {
        this.nack = nack;
    }

    public long getPli() {
        return pli;
    }

    public void setPli(long pli) {
        this.pli = pli;
    }

    public int getLostPackets() {
        return lostPackets;
    }

    public void setLostPackets(int lostPackets) {
        this.lostPackets = lostPackets;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
	public String toString() {
        // Leaves out mediaSessionId and any state held in Context, so two sessions with equal
        // numbers print the same text.
        final StringBuilder sb = new StringBuilder("VideoRateStat{");
        sb.append("videoRate=").append(videoRate);
        sb.append(", fps=").append(fps);
        sb.append(", nack=").append(nack);
        sb.append(", pli=").append(pli);
        sb.append(", lostPackets=").append(lostPackets);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append('}');
        return sb.toString();
    }
    
}
