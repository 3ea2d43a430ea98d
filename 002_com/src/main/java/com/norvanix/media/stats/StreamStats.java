/*
 * Describes one stream: its id, format, queue and processing time, group send-time range, and
 * per-video-group send records. `toMap` turns this into a nested map. `ProcessorStats.toMap` then
 * stores that map under the stream's name, which is why `name` is absent from the map itself. Each
 * `VideoGroupStats` contributes its running flag and its list of send entries, keyed by group id.
 */
package com.norvanix.media.stats;

import com.norvanix.media.codec2.VideoResolution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamStats {
    private String name;
    private String id;

    private VideoResolution resolution;
    private String codec;
    private int groupCount;

    private int queueSize;
    private int averageProcessingTime;

    private int averageGroupSendTime;
    private int minGroupSendTime;
    private int maxGroupSendTime;

    /**
     * Only the full constructor assigns this field, so the no-arg constructor leaves it null.
     * `toMap` iterates it, so it must be non-null before `toMap` is called.
     */
    private List<VideoGroupStats> videoGroups;

    public StreamStats() {
    }

    /**
     * Stores the `videoGroups` list reference as given. Later changes to that list by the caller
     * are seen by `toMap`.
     */
    public StreamStats(String name, String id, VideoResolution resolution, String codec, int groupCount, int queueSize, int averageProcessingTime, int averageGroupSendTime, int minGroupSendTime, int maxGroupSendTime, List<VideoGroupStats> videoGroups) {
        this.name = name;
        this.id = id;
        this.resolution = resolution;
        this.codec = codec;
        this.groupCount = groupCount;
        this.queueSize = queueSize;
        this.averageProcessingTime = averageProcessingTime;
        this.averageGroupSendTime = averageGroupSendTime;
        this.minGroupSendTime = minGroupSendTime;
        this.maxGroupSendTime = maxGroupSendTime;
        this.videoGroups = videoGroups;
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

    public int getAverageGroupSendTime() {
        return averageGroupSendTime;
    }

    public void setAverageGroupSendTime(int averageGroupSendTime) {
        this.averageGroupSendTime = averageGroupSendTime;
    }

    public int getMinGroupSendTime() {
        return minGroupSendTime;
    }

    public void setMinGroupSendTime(int minGroupSendTime) {
        this.minGroupSendTime = minGroupSendTime;
    }

    public int getMaxGroupSendTime() {
        return maxGroupSendTime;
    }

    public void setMaxGroupSendTime(int maxGroupSendTime) {
        this.maxGroupSendTime = maxGroupSendTime;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Writes id, resolution, codec, queue size and the three send-time figures plus
     * "videoGroupsSendStats". `groupCount` and `name` are not included. The initial capacity of 4
     * is only a sizing hint, and the map grows to hold its nine entries.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(4);
        map.put("id", id);
        // Same "WIDTHxHEIGHT" form as `ProcessorStats`. A null resolution throws a
        // `NullPointerException` here.
        map.put("resolution", resolution.getWidth()+"x"+resolution.getHeight());
        map.put("codec", codec);
        map.put("queueSize", queueSize);
        map.put("averageProcessingTime", averageProcessingTime);
        map.put("averageGroupSendTime", averageGroupSendTime);
        map.put("minGroupSendTime", minGroupSendTime);
        map.put("maxGroupSendTime", maxGroupSendTime);

        // One inner map per video group, keyed by group id, so a repeated id keeps only the last
        // group.
        Map<String, Object> map2 = new HashMap<>();
        for (VideoGroupStats stats : videoGroups) {
            Map<String, Object> map3 = new HashMap<>();
            map3.put("running", stats.isRunning());
            // Puts the group's own entries list, not a copy, so entries added later by `addEntry`
            // appear in this map too.
            map3.put("videoGroupSendStats", stats.getEntries());
            map2.put(stats.getId(), map3);
        }
        map.put("videoGroupsSendStats", map2);

        return map;
    }
}
