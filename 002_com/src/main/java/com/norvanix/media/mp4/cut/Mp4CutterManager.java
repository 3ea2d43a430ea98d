/*
 * Shares one Mp4Cutter per file path through a lazily created singleton whose Guava cache drops
 * entries after the configured milliseconds without access.
 */
package com.norvanix.media.mp4.cut;

import com.norvanix.sdk.setting.Settings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class Mp4CutterManager {
    private static Mp4CutterManager instance;

    private final Cache<String, Mp4Cutter> cache;

    private Mp4CutterManager() {
        cache = CacheBuilder.newBuilder().expireAfterAccess(Settings.MP4_CUTTER_MANAGER_CACHE_EXPIRE.getValue().intValue(), TimeUnit.MILLISECONDS).build();
    }

    public synchronized static Mp4CutterManager getInstance() {
        if (instance == null) {
            instance = new Mp4CutterManager();
        }
        return instance;
    }

    public Mp4Cutter get(String filePath) throws Exception {
        // Guava builds each key once, even under concurrent calls; the key is the path string
        // exactly as given.
        return cache.get(filePath, () -> new Mp4Cutter(filePath));
    }
}
