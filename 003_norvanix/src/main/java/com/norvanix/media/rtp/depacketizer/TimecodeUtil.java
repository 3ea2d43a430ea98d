/*
 * Maps a timestamp in timescale units to milliseconds, shifted by a stored sync pair; the sync
 * offset in milliseconds is rounded and cached on first use, under synchronization.
 */
package com.norvanix.media.rtp.depacketizer;

public class TimecodeUtil {

    private long timeSyncLastNTP = -1;

    private long timeSyncLastRTP = -1;

    private long timeSyncLastRTPMillis = -1;

    private boolean reportTimescaleProblem = true;

    /**
     * Conver timesync to timecode
     * @param ntpTS timestamp in timescale units
     * @param timescale time scale
     * @return timecode
     */
    synchronized public long convertTimeSyncTimecode(long ntpTS, long timescale) {
        if (timescale <= 0) {
            if (reportTimescaleProblem) {
                reportTimescaleProblem= false;
            }
            // A non-positive timescale falls back to 1000, so ntpTS is then read as milliseconds.
            timescale = 1000;
        }
        if (timeSyncLastRTPMillis == -1) {
            timeSyncLastRTPMillis = Math.round(timeSyncLastRTP * 1000./ timescale);
        }
        return timeSyncLastNTP + ((ntpTS * 1000) / timescale) - timeSyncLastRTPMillis;
    }

}
