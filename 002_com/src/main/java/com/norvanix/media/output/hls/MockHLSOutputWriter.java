/*
 * Feeds placeholder segments, copied from prepared TS files, into the shared playlist until real
 * output takes over. The first provideSegment call adds initialListSize segments, writes the
 * playlist and calls listener.started. Later calls add one segment each time at least
 * mockSegmentDuration minus 500 ms has passed since the last one. Source files are picked from an
 * aspect-ratio directory and cycled by index, and a discontinuity is marked each time the cycle
 * restarts. getOffset tells the real writer how many ids are already used.
 */
package com.norvanix.media.output.hls;

import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.hls.playlist.Playlist;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides preloader segments to the playlist until real segments are available
 */
public class MockHLSOutputWriter {

	// main log instance
	private static final Logger mainLog = LoggerFactory.getLogger("MockHLSOutputWriter");
	private final String filename;
	private final Playlist playlist;
	private long mockSegmentDuration = Settings.HLS_PRELOADER_TIME_MIN.getValue();

	private final boolean HLS_PRELOADER_ENABLED = Settings.HLS_PRELOADER_ENABLED.getValue();
	private long lastTime = -1;
	private static final String SEGMENT_EXTENSION = ".ts";
	private static final String SEGMENT_FILENAME = "index";
	private String HLS_PRELOADER_AR_DIR;
	private String HLS_PRELOADER_ROOT_DIR;
	private static final String AR_2x1_DIR = "2x1";
	private static final String AR_4x3_DIR = "4x3";
	private static final String AR_16x9_DIR = "16x9";
	private int initialListSize = 6;
	private int listSize = 15;
	private int segmentId = 0;
	private int srcId = 0;
	private FFOutputWriterListener listener;
	private Map<String, byte[]> rawSegments;

	private final boolean STORE_SEGMENTS_IN_MEMORY = Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue();

	public MockHLSOutputWriter(String filename, Playlist playlist, FFOutputWriterListener listener, VideoConfig videoConfig, Map<String, byte[]> rawSegments) {
		this.filename = filename;
		this.playlist = playlist;
		this.listener = listener;
		this.rawSegments = rawSegments;
		initPreloader(videoConfig.getWidth(), videoConfig.getHeight());
	}

	/**
	 * Ratio 2.0 or more picks 2x1, 1.7 or more 16x9, 1.3 or more 4x3; lower ratios and zero or
	 * negative sizes keep the 16x9 default. For example, 1280x720 (1.78) picks 16x9 and 640x480
	 * (1.33) picks 4x3.
	 */
	private void initPreloader(int width, int height) {
		mainLog.info("Init HLS preloader " + width + "x" + height + ", aspect ratio " + (double) width / height);
		HLS_PRELOADER_ROOT_DIR = Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue());
		File prldrDir = new File(HLS_PRELOADER_ROOT_DIR);
		if (!prldrDir.exists()) {
			prldrDir.mkdirs();
		}
		HLS_PRELOADER_AR_DIR = HLS_PRELOADER_ROOT_DIR + "/" + AR_16x9_DIR;
		if (width > 0 && height > 0) {
			double AR = (double) width / height;
			if (AR >= 2.0) {
				HLS_PRELOADER_AR_DIR = HLS_PRELOADER_ROOT_DIR + "/" + AR_2x1_DIR;
			} else if (AR >= 1.7) {
				HLS_PRELOADER_AR_DIR = HLS_PRELOADER_ROOT_DIR + "/" + AR_16x9_DIR;
			} else if (AR >= 1.3) {
				HLS_PRELOADER_AR_DIR = HLS_PRELOADER_ROOT_DIR + "/" + AR_4x3_DIR;
			}
		}
		File preloaderDir = new File(HLS_PRELOADER_AR_DIR);
		if (!preloaderDir.exists()) {
			preloaderDir.mkdirs();
		}
		if (mainLog.isDebugEnabled()) {
			mainLog.debug("HLS preloader AR directory is " + HLS_PRELOADER_AR_DIR);
		}
	}

	/**
	 * Only the first placeholder is marked discontinuous; afterwards segmentId and srcId are both
	 * 6.
	 */
	private void init() {
		try {
			for (int idx = 0; idx < initialListSize; idx++) {
				provideSegment(segmentId++, srcId++, idx == 0);
			}
			refreshPlaylist();
			listener.started();
		} catch (IOException e) {
			mainLog.error("Failed to update playlist ", e);
		}
	}

	void provideSegment() throws IOException {
		if (!HLS_PRELOADER_ENABLED) {
			return;
		}
		// A lastTime of -1 means init has not run yet. With a duration of 2000, a new segment is
		// added once 1500 ms or more have passed.
		if (lastTime != -1) {
			if ((mockSegmentDuration - 500) <= (System.currentTimeMillis() - lastTime)) {
				lastTime = System.currentTimeMillis();
				boolean isDiscontinuous = false;
				// With listSize 15, after index14 the cycle returns to index0 and marks that
				// segment discontinuous.
				if (srcId >= listSize) {
					srcId = 0;
					isDiscontinuous = true;
				}
				provideSegment(segmentId++, srcId++, isDiscontinuous);
				try {
					refreshPlaylist();
				} catch (IOException e) {
					mainLog.error("Failed to update playlist ", e);
				}
			}
		} else {
			lastTime = System.currentTimeMillis();
			init();
		}
	}

	/**
	 * Copies the source file to the playlist path plus the id plus ".ts", then reads the source
	 * again for the in-memory copy, keyed by the file name without its directory. A read failure
	 * is only logged and the segment is still added.
	 */
	private void provideSegment(int id, int srcId, boolean isDiscontinuous) throws IOException {
		File src = new File(HLS_PRELOADER_AR_DIR + "/" + SEGMENT_FILENAME + srcId + SEGMENT_EXTENSION);
		File dst = new File(filename + id + SEGMENT_EXTENSION);
		Files.copy(src, dst);
		try (FileInputStream is = new FileInputStream(src)) {
			if (STORE_SEGMENTS_IN_MEMORY) {
				rawSegments.put(dst.getName(), IOUtils.toByteArray(is));
			}
		} catch (IOException ex) {
			mainLog.warn("Failed to read preloader's segment");
		}
		Segment segment = new Segment(0L, id, mockSegmentDuration, mainLog, mockSegmentDuration);
		segment.setFilename(filename + id + SEGMENT_EXTENSION);
		if (isDiscontinuous) {
			segment.setContinuous(false);
		}

		// Evicted placeholders lose their stored bytes, just as real segments do.
		Segment removed = playlist.addSegment(segment);
		if (STORE_SEGMENTS_IN_MEMORY && removed != null) {
			rawSegments.remove(removed.getName());
		}
		if (mainLog.isTraceEnabled()) {
			mainLog.trace("provide segment " + src.getAbsolutePath());
		}
	}

	private void refreshPlaylist() throws IOException {
		// write playlist text to the playlist file
		String data = playlist.write();
		if (mainLog.isDebugEnabled()) {
			mainLog.debug("Refresh playlist: \n" + data);
		}
		if (data != null) {
			File file = new File(filename);
			FileOutputStream fos = new FileOutputStream(file, false);
			fos.write(data.getBytes(StandardCharsets.UTF_8));
			fos.close();
		}
	}

	/**
	 * Returns the next unused id, which equals the number of placeholders issued so far.
	 */
	public int getOffset() {
		return segmentId;
	}

}
