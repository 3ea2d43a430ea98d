/*
 * Holds one processor's figures (resolution, codec, queue size, average and peak processing time)
 * together with a list of per-stream `StreamStats`. Callers fill that list through the live
 * reference returned by `getDistributors`. `toMap` flattens everything into a nested map and nests
 * each distributor's own `toMap` result under that distributor's name.
 */
package com.norvanix.media.stats;

import com.norvanix.media.codec2.VideoResolution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessorStats {
    private VideoResolution resolution;
    private String codec;
    private int queueSize;
    private int averageProcessingTime;
    private int peakProcessingTime;

    /**
     * Initialised here so `getDistributors` never returns null. Callers add entries by mutating
     * the returned list, since no setter exists.
     */
    private List<StreamStats> distributors = new ArrayList<>();

    public ProcessorStats() {
    }

    public ProcessorStats(VideoResolution resolution, String codec, int queueSize, int averageProcessingTime, int peakProcessingTime) {
        this.resolution = resolution;
        this.codec = codec;
        this.queueSize = queueSize;
        this.averageProcessingTime = averageProcessingTime;
        this.peakProcessingTime = peakProcessingTime;
    }

    public VideoResolution getResolution() {
        return resolution;
    }

    public void setResolution(VideoResolution resolution) {
        this.resolution = resolution;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getAverageProcessingTime() {
        return averageProcessingTime;
    }

    public void setAverageProcessingTime(int averageProcessingTime) {
        this.averageProcessingTime = averageProcessingTime;
    }

    public int getPeakProcessingTime() {
        return peakProcessingTime;
    }

    public void setPeakProcessingTime(int peakProcessingTime) {
        this.peakProcessingTime = peakProcessingTime;
    }

    public List<StreamStats> getDistributors() {
        return distributors;
    }

    /**
     * Builds a map with the four scalar keys plus "distributors". `peakProcessingTime` is not
     * written into the map. `resolution` must be set, because calling `getWidth` on null throws a
     * `NullPointerException`.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(4);

        // Renders the resolution as width and height joined by "x": for example, width 1280 and
        // height 720 give "1280x720".
        map.put("resolution", resolution.getWidth()+"x"+resolution.getHeight());
        map.put("codec", codec);
        map.put("queueSize", queueSize);
        map.put("averageProcessingTime", averageProcessingTime);

        // Keys are distributor names. Two distributors with the same name leave only the later
        // one, and an empty list yields an empty nested map.
        Map<String, Object> map2 = new HashMap<>();
        for (StreamStats stats : distributors) {
            map2.put(stats.getName(), stats.toMap());
        }
        map.put("distributors", map2);

        return map;
    }
}
