/*
 * Tracks the most recent garbage collection by listening to JVM notifications. The constructor
 * seeds an all-zero snapshot, then registers one shared listener on each garbage collector bean.
 * Each collection notification replaces the snapshot with the pause and the total used memory
 * before and after, in megabytes. snapshot() returns whichever snapshot was stored last.
 */
package com.norvanix.server.http.stats;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.List;

import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public class GcStatProvider implements GcStatsSource {

    /**
     * Integer division by this truncates, so 3,500,000 bytes becomes 3 MB.
     */
    private final long BYTES_PER_MB = 1024 * 1024;

    private GcSnapshot2 snapshot;

    public GcStatProvider() {
        snapshot = new GcSnapshot2(0, 0, 0, 0);

        List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        NotificationListener notificationListener = (notification, ref) -> {
            GarbageCollectionNotificationInfo gcNotificationInfo =
                    GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());

            GcInfo gcInfo = gcNotificationInfo.getGcInfo();
            long duration = gcInfo.getDuration(); //pause

            // Sums used bytes across every memory pool reported for the collection; an empty map
            // yields 0, and addExact throws ArithmeticException on overflow.
            long bytesBefore = gcInfo.getMemoryUsageBeforeGc().values().stream()
                    .mapToLong(MemoryUsage::getUsed).reduce(Math::addExact).orElse(0);
            long bytesAfter = gcInfo.getMemoryUsageAfterGc().values().stream()
                    .mapToLong(MemoryUsage::getUsed).reduce(Math::addExact).orElse(0);
            long heapBefore = bytesBefore / BYTES_PER_MB;
            long heapAfter = bytesAfter / BYTES_PER_MB;

            snapshot = new GcSnapshot2(duration, duration, heapBefore, heapAfter);
        };

        // Each bean is cast to NotificationEmitter, and the filter passes only garbage collection
        // notifications; the handback is null.
        gcBeans.forEach((emitter) ->
                ((NotificationEmitter) emitter).addNotificationListener(notificationListener, notification ->
                        notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION), null));
    }

    @Override
    public GcSnapshot2 snapshot() {
        return snapshot;
    }
}
