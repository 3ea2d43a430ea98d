/*
 * Hands out watermark objects per file name, with an empty or null name mapped to a single default
 * watermark that is loaded when the class initializes. Entries are held through weak values, so a
 * watermark nobody else references can drop out of the cache and is built again on the next
 * request.
 */
package com.norvanix.media.watermark;

import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;
import com.google.common.collect.MapMaker;

import java.util.Map;

public class WatermarkCache {

    private final static Map<String, Watermark> cache = new MapMaker().weakValues().makeMap();
    private static final Watermark defaultWatermark = new Watermark(null);

    static {
        defaultWatermark.ensureLoaded();
    }

    private WatermarkCache() {
    }

    public static synchronized Watermark getWatermark(String filename) {
        if (Strings.isNullOrEmpty(filename)) {
            defaultWatermark.ensureLoaded();
            return defaultWatermark;
        }

        // A cached watermark that fails to load is swapped for a new instance, which is loaded
        // once and returned even if that load also fails.
        Watermark watermark = cache.computeIfAbsent(filename, Watermark::new);
        if (!watermark.ensureLoaded()) {
            // replace a watermark that is not loaded with a fresh instance
            watermark = new Watermark(filename);
            cache.put(filename, watermark);
            watermark.ensureLoaded();
        }
        return watermark;
    }

    public static Watermark getDefaultWatermark() {
        return getWatermark(Settings.CUSTOM_WATERMARK_FILENAME.getValue());
    }
}
