/*
 * Limits thread dumps asked for by full distributor queues: the first call always dumps, and later
 * calls dump only once the configured number of minutes has passed. Each dump runs on its own
 * thread and is named with a counter starting at zero.
 */
package com.norvanix.media.distributor3;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.util.ThreadDumper;

public class DistributorDumpThrottle {
    private static final int dumpIntervalMinutes = Settings.STREAMING_DISTRIBUTOR_DUMP_INTERVAL.getValue();
    private static int dumpCount = -1;

    private static long lastDumpTime = -1L;

    public static synchronized void triggerDump() {
        if(isDumpDue()) {
            new Thread() {
                @Override
                public void run() {
                    ThreadDumper.dump("DistributorDump_" + ++dumpCount);
                }
            }.start();
            lastDumpTime = System.currentTimeMillis();
        }
    }

    private static boolean isDumpDue() {
        boolean result = false;
        if(lastDumpTime == -1){
            result = true;
        } else {
            // With a 5-minute interval, a dump is due once more than 300000 ms have passed.
            result = System.currentTimeMillis() - lastDumpTime > dumpIntervalMinutes*60*1000;
        }
        return result;
    }
}
