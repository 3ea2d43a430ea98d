/*
 * Pairs a track's mid with a list of TrackQualityStateInfo entries. The single-state constructor
 * wraps its argument in a new one-element list, while the list constructor and the setter keep the
 * given list itself, so later changes to that list show here. The no-argument constructor leaves
 * both fields null.
 */
package com.norvanix.sfu.room.event.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Track quality info data structure
 */
public class TrackQualityInfo {
    private String mid;
    private List<TrackQualityStateInfo> quality;

    public TrackQualityInfo(){}

    public TrackQualityInfo(String mid, TrackQualityStateInfo quality) {
        this.mid = mid;
        this.quality = new ArrayList<>(1);
        this.quality.add(quality);
    }

    public TrackQualityInfo(String mid, List<TrackQualityStateInfo> quality) {
        this.mid = mid;
        this.quality = quality;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public List<TrackQualityStateInfo> getQuality() {
        return quality;
    }

    public void setQuality(List<TrackQualityStateInfo> quality) {
        this.quality = quality;
    }
}
