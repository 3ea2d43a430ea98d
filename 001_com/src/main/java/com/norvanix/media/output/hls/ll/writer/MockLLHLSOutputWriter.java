package com.norvanix.media.output.hls.ll.writer;

import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.hls.ll.playlist.Playlist;
import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.media.output.hls.ll.segment.ParentSegment;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides preloader segments to the low-latency playlist until real segments are available. The
 * preloader files index0.ts to index14.ts of the aspect ratio directory are issued in a cycle as
 * complete segments of HLS_PRELOADER_TIME_MIN each.
 */
public class MockLLHLSOutputWriter {

    private static final Logger mainLog = LoggerFactory.getLogger("MockLLHLSOutputWriter");
    private static final String SEGMENT_EXTENSION = ".ts";
    private static final String SEGMENT_FILENAME = "index";
    private static final String AR_2x1_DIR = "2x1";
    private static final String AR_4x3_DIR = "4x3";
    private static final String AR_16x9_DIR = "16x9";
    private static final int INITIAL_LIST_SIZE = 6;
    private static final int LIST_SIZE = 15;

    private final String filename;
    private final Playlist playlist;
    private final FFOutputWriterListener listener;
    private final Map<String, byte[]> rawSegments;
    private final long mockSegmentDuration = Settings.HLS_PRELOADER_TIME_MIN.getValue();
    private final boolean preloaderEnabled = Settings.HLS_PRELOADER_ENABLED.getValue();
    private final boolean storeSegmentsInMemory = Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue();
    private final String preloaderDir;
    /**
     * -1 until the first call, which fills the initial list at once.
     */
    private long lastTime = -1;
    private int segmentId = 0;
    private int srcId = 0;

    public MockLLHLSOutputWriter(String filename, Playlist playlist, FFOutputWriterListener listener, VideoConfig videoConfig,
                                 Map<String, byte[]> rawSegments) {
        this.filename = filename;
        this.playlist = playlist;
        this.listener = listener;
        this.rawSegments = rawSegments;
        String root = Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue());
        // Example: 1920x1080 (1.78) keeps 16x9, 640x480 (1.33) gives 4x3, 2560x1080 (2.37) gives
        // 2x1; an unknown or zero size keeps 16x9.
        String arDir = AR_16x9_DIR;
        // 2.0 and wider uses 2x1, 1.7 and wider 16x9, 1.3 and wider 4x3; anything else 16x9
        if (videoConfig != null && videoConfig.getWidth() > 0 && videoConfig.getHeight() > 0) {
            double ar = (double) videoConfig.getWidth() / videoConfig.getHeight();
            if (ar >= 2.0) {
                arDir = AR_2x1_DIR;
            } else if (ar < 1.7 && ar >= 1.3) {
                arDir = AR_4x3_DIR;
            }
        }
        preloaderDir = root + "/" + arDir;
        new File(preloaderDir).mkdirs();
    }

    /**
     * Issues the next preloader segment once the previous one is due, up to 500 ms early.
     */
    void provideSegment() throws IOException {
        if (!preloaderEnabled) {
            return;
        }
        // The first call lists INITIAL_LIST_SIZE segments at once, the first marked discontinuous,
        // and reports started only then.
        if (lastTime == -1) {
            lastTime = System.currentTimeMillis();
            for (int i = 0; i < INITIAL_LIST_SIZE; i++) {
                provideSegment(segmentId++, srcId++, i == 0);
            }
            refreshPlaylist();
            listener.started();
        } else if (mockSegmentDuration - 500 <= System.currentTimeMillis() - lastTime) {
            // Timed from this call rather than from the due time, so a late call shifts every
            // later segment.
            lastTime = System.currentTimeMillis();
            boolean discontinuous = false;
            // the clip restarts from index0, which is a discontinuity
            if (srcId >= LIST_SIZE) {
                srcId = 0;
                discontinuous = true;
            }
            provideSegment(segmentId++, srcId++, discontinuous);
            refreshPlaylist();
        }
    }

    private void provideSegment(int id, int src, boolean discontinuous) throws IOException {
        File srcFile = new File(preloaderDir + "/" + SEGMENT_FILENAME + src + SEGMENT_EXTENSION);
        // The target name is the playlist path with the id and .ts appended.
        File dst = new File(filename + id + SEGMENT_EXTENSION);
        Files.copy(srcFile, dst);
        if (storeSegmentsInMemory) {
            // In memory the bytes are keyed by the file name without its directory.
            rawSegments.put(dst.getName(), Files.toByteArray(dst));
        }
        ParentSegment segment = new ParentSegment(0L, id, mockSegmentDuration, mockSegmentDuration, mainLog, mockSegmentDuration);
        segment.setFilename(dst.getPath());
        segment.setContinuous(!discontinuous);
        ISegment removed = playlist.addCompleteSegment(segment);
        if (storeSegmentsInMemory && removed != null) {
            // Playlist has already deleted the file of the segment that left the window; this
            // drops its bytes too.
            rawSegments.remove(removed.getName());
        }
    }

    private void refreshPlaylist() throws IOException {
        String data = playlist.write();
        // Nothing is written until the playlist holds its minimum count of segments; then the file
        // is overwritten whole.
        if (data != null) {
            try (FileOutputStream fos = new FileOutputStream(filename, false)) {
                fos.write(data.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Next unused segment id, that is the count of preloader segments issued so far; real
     * segment ids are shifted by it.
     */
    public int getOffset() {
        return segmentId;
    }
}
