/*
 * The availability flag for one named quality. The no-argument constructor leaves quality null and
 * available false until the setters run.
 */
package com.norvanix.sfu.room.event.data;

/**
 * Availability of one quality (simulcast layer) of a track.
 */
public class TrackQualityStateInfo {
    private String quality;
    private boolean available;

    public TrackQualityStateInfo() {
    }

    public TrackQualityStateInfo(String quality, boolean available) {
        this.quality = quality;
        // The two-argument form sets both values in one step.
        this.available = available;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        return "TrackQualityStateInfo{" +
                "quality=" + quality +
                ", available=" + available +
                '}';
    }
}
