/*
 * Collects send-time records for one video group. Each `addEntry` call appends one map in call
 * order, while the id and running flag are fixed by the constructor. `StreamStats.toMap` reads the
 * flag and the list to build its per-group output.
 */
package com.norvanix.media.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoGroupStats {
    private final ArrayList<Map<String, Object>> entries;
    private String id;
    private boolean running = false;

    public VideoGroupStats(String id, boolean running) {
        this.id = id;
        this.running = running;
        this.entries = new ArrayList<>();
    }

    /**
     * Appends a new five-key map on every call without checking `streamId`, so the same stream
     * added twice produces two entries.
     */
    public void addEntry(String streamId, int average, int min, int max, String mediaProvider) {
        HashMap<String, Object> entry = new HashMap<>(5);
        entry.put("id", streamId);
        entry.put("minSendTime", min);
        entry.put("maxSendTime", max);
        entry.put("averageSendTime", average);
        entry.put("mediaProvider", mediaProvider);

        entries.add(entry);
    }

    /**
     * Returns the internal list itself, so callers can see and change the stored entries.
     */
    public ArrayList<Map<String, Object>> getEntries() {
        return entries;
    }

    public boolean isRunning() {
        return running;
    }

    public String getId() {
        return id;
    }
}
