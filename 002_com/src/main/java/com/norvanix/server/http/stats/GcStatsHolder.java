package com.norvanix.server.http.stats;

import com.norvanix.sdk.setting.Settings;

/**
 * Singleton that picks the GC metrics source: the ZGC log parser when enabled in settings,
 * otherwise the default provider.
 */
public class GcStatsHolder {

    /**
     * This is lazily created under the class lock in getInstance, so only one instance is ever
     * built.
     */
    private static GcStatsHolder instance;
    private GcStatsSource source;

    public static synchronized GcStatsHolder getInstance() {
        if (instance == null) {
            instance = new GcStatsHolder();
        }
        return instance;
    }

    /**
     * The source is chosen once, at construction. Toggling the ZGC parser setting later has no
     * effect on the existing instance.
     */
    private GcStatsHolder() {
        if (Settings.ZGC_LOG_PARSER_ENABLE.getValue()) {
            source = new ZgcLogParser(Settings.ZGC_LOG_PARSER_PATH.getValue());
        } else {
            source = new GcStatProvider();
        }
    }

    public GcStatsSource.GcSnapshot2 getSnapshot() {
        return source.snapshot();
    }
}
