/*
 * Hands out one Mp4Cutter per file path from a process-wide cache, creating it on first request;
 * entries expire after going unaccessed for the configured number of milliseconds.
 */
package com.norvanix.media.mp4.cutter;

import com.norvanix.sdk.setting.Settings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class Mp4CutterManager {
    private static Mp4CutterManager instance;

    private final Cache<String, Mp4Cutter> cache;

    private Mp4CutterManager() {
        cache = CacheBuilder.newBuilder()
                .expireAfterAccess(Settings.MP4_CUTTER_MANAGER_CACHE_EXPIRE.getValue().intValue(), TimeUnit.MILLISECONDS)
                .build();
    }

    public synchronized static Mp4CutterManager getInstance() {
        if (instance == null) {
            instance = new Mp4CutterManager();
        }
        return instance;
    }

    public Mp4Cutter getCutter(String file) throws Exception {
        // Guava loads the cutter once per key while it stays cached; a constructor failure comes
        // back wrapped in an ExecutionException.
        return cache.get(file, () -> new Mp4Cutter(file));
    }
}
