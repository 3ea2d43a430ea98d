/*
 * Decides when a recording has reached its time or size limit and renames the finished file.
 * needRotation compares the writer's recorded time and size with the limits in its
 * FileRecordConfig. rotate then asks the helper's post processor for the final name, truncates it
 * and renames the file on disk. Rotation counters are kept per file template and shared by every
 * writer that uses that template. addRotationIndex must register a template before rotate uses
 * indexed naming.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.FileNameUtils;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for support record rotation by time and size
 */
class FileRecordRotation {
    private static Logger log = LoggerFactory.getLogger("FileRecordRotation");

    private final IFileRecordHelper fileRecordHelper;

    /**
     * A synchronized map lets writers register and look up counters from different threads; each
     * counter starts at 1.
     */
    private final Map<String, AtomicInteger> rotationIndexes = Collections.synchronizedMap(new LinkedHashMap<>());

    FileRecordRotation(IFileRecordHelper fileRecordHelper) {
        this.fileRecordHelper = fileRecordHelper;
    }

    /**
     * Check we need to rotate file
     * @return true is rotation is needed
     */
    synchronized boolean needRotation(IFileOutputWriter fileOutputWriter) {
        FileRecordConfig fileRecordConfig = fileOutputWriter.getFileRecordConfig();
        // Seconds are scaled to milliseconds, so a limit of 60 triggers rotation once the record
        // timestamp reaches 60000.
        if (fileRecordConfig.getSeconds() != null && fileOutputWriter.getRecordTimestamp() >= fileRecordConfig.getSeconds() * 1000) {
            if (log.isDebugEnabled()) {
                // The new Exception only serves to log the calling stack trace.
                log.debug("Need to rotation with record timestamp - " + fileOutputWriter.getRecordTimestamp(), new Exception());
            }
            return true;
        }
        // Megabytes are scaled to bytes, so a limit of 5 triggers rotation at 5 * 1024 * 1024 =
        // 5242880 bytes.
        if (fileRecordConfig.getMegabytes() != null && fileOutputWriter.getRecordSize() >= fileRecordConfig.getMegabytes() * 1024 * 1024) {
            if (log.isDebugEnabled()) {
                log.debug("Need to rotation with record size - " + fileOutputWriter.getRecordSize(), new Exception());
            }
            return true;
        }
        return false;
    }

    /**
     * Action to rotation file
     * Call post processor for record file
     * Rename file, adding rotation index if enabled
     * @param fileOutputWriter File writer
     * @return path to file after rename
     */
    String rotate(IFileOutputWriter fileOutputWriter) {
        String oldPath = fileOutputWriter.getFilePath();
        String fileTemplate = fileOutputWriter.getFileRecordConfig().getFileTemplate();
        Long deltaTime = fileOutputWriter.getDeltaTime();
        Long recordTimestamp = fileOutputWriter.getRecordTimestamp();
        Long duration = fileOutputWriter.getDuration();
        Long startTimeMillis = fileOutputWriter.getStartTimeMillis();
        Long endTimeMillis = System.currentTimeMillis();

        String newPath;
        // Indexed naming applies only when the setting is on and the config has a time or size
        // limit. The template's counter must already be registered.
        if (Settings.RECORD_ROTATION_INDEX_ENABLED.getValue() && fileOutputWriter.getFileRecordConfig().hasRotation()) {
            String newName = getRotatedFilePath(oldPath, fileTemplate);

            // Call post processor and truncate the resulting name
            newPath = fileRecordHelper.postFileNameProcess(oldPath, newName, deltaTime,
                    recordTimestamp, duration, startTimeMillis, endTimeMillis);
            newPath = FileNameUtils.truncate(newPath, true);
            File file = new File(oldPath);
            if (!file.renameTo(new File(newPath))) {
                log.error("Problem to rename file " + oldPath + " to " + newPath);
            } else {
                // The counter advances only after a successful rename, so a failed rename reuses
                // the same index next time.
                rotationIndexes.get(fileTemplate).getAndIncrement();
            }
        } else {
            // Without indexing, the post processor can still choose a new name, and the file is
            // renamed only when that name differs.
            newPath = fileRecordHelper.postFileNameProcess(oldPath, oldPath, deltaTime, recordTimestamp,
                    duration, startTimeMillis, endTimeMillis);
            newPath = FileNameUtils.truncate(newPath, false);
            if (!oldPath.equals(newPath)) {
                File file = new File(oldPath);
                if (!file.renameTo(new File(newPath))) {
                    log.error("Problem to rename file for post processor " + oldPath + " to " + newPath);
                }
            }
        }
        // If the rename failed, the returned path names a file that does not exist on disk.
        return newPath;
    }

    /**
     * Add rotation index to path
     * @param path input path
     * @return String path with rotation index
     */
    private String getRotatedFilePath(String path, String fileTemplate) {
        // The path must contain a dot; for example, "rec.mp4" with counter 2 becomes "rec_2.mp4".
        int index = path.lastIndexOf(".");
        int num = rotationIndexes.get(fileTemplate).get();
        return path.substring(0, index) + "_" + num + path.substring(index);
    }

    void addRotationIndex(String fileTemplate) {
        // putIfAbsent keeps an existing counter, so registering a template again does not reset
        // its numbering.
        rotationIndexes.putIfAbsent(fileTemplate, new AtomicInteger(1));
    }
}
