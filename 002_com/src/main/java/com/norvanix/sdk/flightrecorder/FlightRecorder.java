/*
 * Keeps the most recently recorded objects in a bounded circular buffer and, on flush, appends
 * their toString forms one per line to flight_recorder.log in the client's log folder, emptying
 * the buffer. After stop, record and flush do nothing. Enabled categories come from a setting read
 * at construction.
 */
package com.norvanix.sdk.flightrecorder;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flight recorder is circular buffer which stores debug information.
 * On flush flight recorder dumps that information to disk
 */
public class FlightRecorder implements IFlightRecorder {
    private final static Logger mainLog = LoggerFactory.getLogger(FlightRecorder.class);
    private static final String RECORDER_FILENAME = "flight_recorder.log";
    /**
     * Read from settings once, when the class loads, and used by the single-argument constructor.
     */
    private static final int DEFAULT_CAPACITY = Settings.FLIGHT_RECORDER_CAPACITY.getValue();
    /**
     * When full, adding evicts the oldest entry: with capacity 3, recording a, b, c, d leaves b,
     * c, d.
     */
    private CircularFifoBuffer buffer;
    private List<Category> categories;
    private ClientConfig clientConfig;
    private boolean stopped = false;

    public FlightRecorder(ClientConfig clientConfig) {
        mainLog.info("Created new flight recorder for " + clientConfig.getLogin());
        this.clientConfig = clientConfig;
        buffer = new CircularFifoBuffer(DEFAULT_CAPACITY);
        initAllowedCategories();
    }

    public FlightRecorder(ClientConfig clientConfig, int capacity) {
        this.clientConfig = clientConfig;
        buffer = new CircularFifoBuffer(capacity);
        initAllowedCategories();
    }

    private void initAllowedCategories() {
        // The setting yields one Category, so exactly one category counts as enabled.
        categories = new ArrayList<>(Arrays.asList(new Category[]{Settings.FLIGHT_RECORDER_CATEGORIES.getValue()}));
    }

    @Override
    public synchronized void flush() {
        if (stopped)
            return;
        File logDir = new File(Config.getFullPath("logs/" + clientConfig.getLogFolder()));
        logDir.mkdirs();
        mainLog.info("Flush logs to " + logDir.getPath() + "/" + RECORDER_FILENAME);
        // Opened in append mode, so entries from earlier flushes stay in the file.
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(logDir, RECORDER_FILENAME), true)) {
            logDir.createNewFile();
            // Removing while writing drains the buffer, so each entry is written by only one
            // flush.
            while (!buffer.isEmpty()) {
                fileOutputStream.write(buffer.remove().toString().getBytes());
                fileOutputStream.write("\n".getBytes());
            }
        } catch (Exception e) {
            mainLog.error("Error while flushing logs ", e);
        }
    }

    @Override
    public void stop() {
        // Entries still buffered are not cleared, but since flush returns early once stopped, they
        // are never written.
        stopped = true;
    }

    @Override
    public void record(Object entity) {
        if (!stopped) {
            buffer.add(entity);
        }
    }

    @Override
    public boolean isCategoryEnabled(Category category) {
        return categories.contains(category);
    }
}
