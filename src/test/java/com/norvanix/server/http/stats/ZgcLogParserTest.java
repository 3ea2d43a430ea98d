/*
 * Writes a short ZGC log to a temporary file and checks the numbers taken from its last
 * collection, plus the all-zero result for a missing file.
 */
package com.norvanix.server.http.stats;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The GC stats come from the last collection found in the tail of the ZGC log.
 */
public class ZgcLogParserTest {

    @Test
    public void readsLastCollection() throws Exception {
        File log = File.createTempFile("gc-core", ".log");
        log.deleteOnExit();
        String text = "[1.000s][info][gc,phases] GC(1) Pause Mark Start 0.100ms\n"
                + "[1.200s][info][gc] GC(1) Garbage Collection (Warmup) 100M(5%)->40M(2%)\n"
                + "[2.000s][info][gc,phases] GC(2) Pause Mark Start 0.400ms\n"
                + "[2.010s][info][gc,phases] GC(2) Concurrent Mark 10.600ms\n"
                + "[2.020s][info][gc,phases] GC(2) Pause Mark End 1.600ms\n"
                + "[2.100s][info][gc] GC(2) Garbage Collection (Allocation Rate) 300M(15%)->120M(6%)\n";
        Files.write(log.toPath(), text.getBytes(StandardCharsets.UTF_8));

        GcStatsSource.GcSnapshot2 snapshot = new ZgcLogParser(log.getPath()).snapshot();
        // Every value comes from GC(2), not GC(1). Pauses add up to 0.400 + 1.600 = 2 ms, and all
        // phases to 0.400 + 10.600 + 1.600 = 12.6 ms, which is asserted as 13. The heap goes from
        // 300M before to 120M after.
        assertEquals(2, snapshot.pauseMs);
        assertEquals(13, snapshot.durationMs);
        assertEquals(300, snapshot.heapBeforeMb);
        assertEquals(120, snapshot.heapAfterMb);
    }

    @Test
    public void missingLogGivesZeros() {
        // A path that does not exist gives a snapshot of zeros rather than an exception.
        GcStatsSource.GcSnapshot2 snapshot = new ZgcLogParser("/nonexistent/gc.log").snapshot();
        assertEquals(0, snapshot.heapAfterMb);
        assertEquals(0, snapshot.pauseMs);
    }
}
