/*
 * Decides when a file recording must be split, and moves the finished file into the record
 * directory under its final name. needRotation compares the writer's recorded time and size with
 * the limits in its FileRecordConfig. rotate builds the new name, optionally with a per-template
 * index, moves the file and returns the new path. addRotationIndex must have registered a template
 * before rotate uses its index.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.FileNameUtils;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileRecordRotation {
    private static Logger log = LoggerFactory.getLogger("FileRecordRotation");
    private final IFileRecordHelper fileRecordHelper;
    /**
     * One counter per file template, starting at 1.
     */
    private final Map<String, AtomicInteger> rotationIndexes = Collections.synchronizedMap(new LinkedHashMap<>());

    FileRecordRotation(IFileRecordHelper fileRecordHelper) {
        this.fileRecordHelper = fileRecordHelper;
    }


    synchronized boolean needRotation(IFileOutputWriter writer) {
        FileRecordConfig config = writer.getFileRecordConfig();
        // Time is checked first and in milliseconds: 60 configured seconds trigger rotation once
        // getRecordTimestamp reaches 60000. The size limit uses binary megabytes, so 10 means
        // 10485760 bytes. A null limit skips that check.
        if (config.getSeconds() != null && writer.getRecordTimestamp() >= (config.getSeconds() * 1000L)) {
            if (log.isDebugEnabled()) {
                log.debug("Need to rotation with record timestamp - " + writer.getRecordTimestamp(), new Exception());
            }
            return true;
        } else if (config.getMegabytes() != null && writer.getRecordSize() >= (config.getMegabytes() * 1024L * 1024L)) {
            if (log.isDebugEnabled()) {
                log.debug("Need to rotation with record size - " + writer.getRecordSize(), new Exception());
            }
            return true;
        }
        return false;
    }

    String rotate(IFileOutputWriter writer) {
        Path currentPath = Paths.get(writer.getFilePath());
        String fileName = currentPath.getFileName().toString();
        String fileTemplate = writer.getFileRecordConfig().getFileTemplate();
        Long deltaTime = writer.getDeltaTime();
        Long recordTimestamp = writer.getRecordTimestamp();
        Long duration = writer.getDuration();
        Long startTimeMillis = writer.getStartTimeMillis();
        Long currentTimeMillis = System.currentTimeMillis();
        boolean rotationIndexEnabled = Settings.RECORD_ROTATION_INDEX_ENABLED.getValue() && writer.getFileRecordConfig().hasRotation();
        if (rotationIndexEnabled) {
            fileName = getRotatedFilePath(fileName, fileTemplate);
        }
        // The name goes through the helper's post-processing and then through a length check that
        // is told whether an index was added.
        String movedFileName = FileNameUtils.checkFileNameLength(fileRecordHelper.postFileNameProcess(currentPath.toString(), fileName, deltaTime, recordTimestamp, duration, startTimeMillis, currentTimeMillis), rotationIndexEnabled);
        Path movedPath = Paths.get(Config.getFullPath(Settings.RECORD_DIR.getValue()), movedFileName);
        try {
            movedPath.getParent().toFile().mkdirs();
            // Parent directories are created first, and REPLACE_EXISTING overwrites any file
            // already at the target name.
            Files.move(currentPath, movedPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Problem to move file " + currentPath + " to " + movedPath, e);
        } finally {
            // The index advances even when the move failed, and the planned path is still
            // returned.
            if (rotationIndexEnabled) {
                rotationIndexes.get(fileTemplate).getAndIncrement();
            }
        }
        return movedPath.toString();
    }

    /**
     * Inserts the template's current index before the last dot, so rec.mp4 with index 3 gives
     * rec_3.mp4. The name must contain a dot, and the template must already be registered.
     */
    private String getRotatedFilePath(String filePath, String fileName) {
        int start = filePath.lastIndexOf(".");
        int rotationIndex = rotationIndexes.get(fileName).get();
        return filePath.substring(0, start) + "_" + rotationIndex + filePath.substring(start);
    }

    void addRotationIndex(String fileTemplate) {
        // putIfAbsent keeps an existing count, so registering the same template again does not
        // reset its numbering.
        rotationIndexes.putIfAbsent(fileTemplate, new AtomicInteger(1));
    }
}
