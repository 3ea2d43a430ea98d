package com.norvanix.server.http.stats;

/**
 * Source of GC metrics (pause, duration, heap) for the stats page.
 */
public interface GcStatsSource {

    /**
     * Returns the latest GC measurements; each call builds a new immutable snapshot.
     */
    GcSnapshot2 snapshot();

    /** Snapshot: pauseMs and durationMs in ms, heap in MB. */
    class GcSnapshot2 {
        public final long pauseMs;
        public final long durationMs;
        public final long heapBeforeMb;
        public final long heapAfterMb;

        GcSnapshot2(long pauseMs, long durationMs, long heapBeforeMb, long heapAfterMb) {
            this.pauseMs = pauseMs;
            this.durationMs = durationMs;
            this.heapBeforeMb = heapBeforeMb;
            this.heapAfterMb = heapAfterMb;
        }
    }
}
