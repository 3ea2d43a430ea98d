/*
 * On each snapshot call, reads at most the last 64 KiB of the log file and scans the text with two
 * regular expressions. The first pass finds collection summary lines and keeps the id and heap
 * figures of the last one. The second pass sums the phase times logged under that same id and
 * keeps the longest pause. An unreadable file, or a tail with no collection, gives a snapshot of
 * zeros instead of an exception.
 */
package com.norvanix.server.http.stats;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GC figures of the last collection, read from the tail of a ZGC log (-Xlog:gc*): the longest
 * pause, the sum of its phases, and the heap before and after it.
 */
public class ZgcLogParser implements GcStatsSource {

    private static final Logger log = LoggerFactory.getLogger(ZgcLogParser.class);
    private static final int TAIL_BYTES = 64 * 1024;
    /**
     * Groups: 1 is the collection number, 2 the heap in MB before, 3 the heap after; the
     * percentages are matched but not kept.
     */
    private static final Pattern COLLECTION = Pattern.compile("GC\\((\\d+)\\) Garbage Collection .*?(\\d+)M\\(\\d+%\\)->(\\d+)M\\(\\d+%\\)");
    /**
     * Groups: 1 is the collection number, 2 tells a pause from a concurrent phase, 3 is its
     * duration in ms.
     */
    private static final Pattern PHASE = Pattern.compile("GC\\((\\d+)\\) (Pause|Concurrent)[^\\d]*?([\\d.]+)ms");

    private final String path;

    public ZgcLogParser(String path) {
        this.path = path;
    }

    @Override
    public GcSnapshot2 snapshot() {
        String tail;
        try {
            tail = readTail();
        } catch (IOException e) {
            log.warn("Can not read ZGC log " + path + ": " + e.getMessage());
            return new GcSnapshot2(0, 0, 0, 0);
        }
        return parse(tail);
    }

    /**
     * Figures of the last complete collection in the text, zeros if there is none.
     */
    static GcSnapshot2 parse(String text) {
        String gcId = null;
        long heapBefore = 0;
        long heapAfter = 0;
        Matcher collection = COLLECTION.matcher(text);
        // Each match overwrites the last, so the figures are those of the newest collection in the
        // tail.
        while (collection.find()) {
            gcId = collection.group(1);
            heapBefore = Long.parseLong(collection.group(2));
            heapAfter = Long.parseLong(collection.group(3));
        }
        if (gcId == null) {
            return new GcSnapshot2(0, 0, 0, 0);
        }
        double pause = 0;
        double duration = 0;
        Matcher phase = PHASE.matcher(text);
        while (phase.find()) {
            // Ids are compared as text, so phases of other collections in the tail are ignored.
            // Example: for GC(12) with pauses of 0.4 and 1.2 ms and a concurrent phase of 10 ms,
            // duration is 11.6 and pause 1.2, rounded to 12 and 1.
            if (gcId.equals(phase.group(1))) {
                double ms = Double.parseDouble(phase.group(3));
                duration += ms;
                if ("Pause".equals(phase.group(2))) {
                    pause = Math.max(pause, ms);
                }
            }
        }
        return new GcSnapshot2(Math.round(pause), Math.round(duration), heapBefore, heapAfter);
    }

    private String readTail() throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long length = file.length();
            // A file smaller than the window is read whole; otherwise reading starts mid-file,
            // possibly inside a line, and a cut first line simply matches neither pattern.
            long start = Math.max(0, length - TAIL_BYTES);
            byte[] bytes = new byte[(int) (length - start)];
            file.seek(start);
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
