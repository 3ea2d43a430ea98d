/*
 * Holds the file-name template and rotation rule for recordings, taken first from Settings and
 * optionally overridden through merge. The rotation string is parsed when it is set into either a
 * positive number of seconds or a positive number of megabytes. hasRotation reports whether either
 * value was derived. Rotation state is read and written under the object lock, so readers never
 * see a half-updated pair.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hold file record configuration parameters
 */
public class FileRecordConfig {
    private static final Logger log = LoggerFactory.getLogger("FileRecordConfig");
    /**
     * File name template
     */
    private String fileTemplate;
    /**
     * Recording rotation period
     */
    private String rotation;

    /**
     * Recording rotation by time
     */
    private Long seconds;
    /**
     * Recording rotation by size
     */
    private Long megabytes;

    public FileRecordConfig() {
        setDefaults();
    }

    public void setDefaults() {
        setFileTemplate(Settings.STREAM_RECORD_POLICY_TEMPLATE.getValue());
        setRotation(Settings.RECORD_ROTATION.getValue());
    }

    public String getFileTemplate() {
        return fileTemplate;
    }

    public void setFileTemplate(String fileTemplate) {
        this.fileTemplate = fileTemplate;
    }

    public String getRotation() {
        return rotation;
    }

    /**
     * Parsing examples: "3600" gives seconds 3600, while "100M" fails as a plain number and then
     * gives megabytes 100. "disabled" in any letter case, or null, leaves both values null. Zero
     * or negative values, and forms such as "10MB" where M is not last, also leave both null. The
     * raw string is stored even when it is invalid.
     */
    public synchronized void setRotation(String rotation) {
        seconds = null;
        megabytes = null;
        this.rotation = rotation;
        if (rotation != null && !"disabled".equalsIgnoreCase(rotation)) {
            try {
                seconds = Long.parseLong(rotation);
                if (seconds > 0) {
                    log.info("Set rotation by seconds " + seconds);
                } else {
                    log.info("Seconds will be more 0");
                    seconds = null;
                }
            } catch (Exception e) {

                try {

                    // indexOf finds the first M, so this check passes only when a single M ends
                    // the string.
                    if (rotation.indexOf("M") != rotation.length() - 1) {
                        throw new IllegalArgumentException("Wrong recordRotation parameter.");
                    }

                    megabytes = Long.parseLong(rotation.substring(0, rotation.length() - 1));

                    if (megabytes > 0) {
                        log.info("Rotation by megabytes " + megabytes);
                    } else {
                        log.info("Megabytes will be more 0");
                        megabytes = null;
                    }
                } catch (Exception ex) {
                    log.error("Property 'record_rotation' have wrong format " + rotation);
                }
            }
        }
    }

    /**
     * Merge values from other config if they are set
     */
    public void merge(FileRecordConfig config) {
        // Null or empty values in the other config keep this config's current values.
        if (!Strings.isNullOrEmpty(config.getFileTemplate())) {
            this.setFileTemplate(config.getFileTemplate());
        }
        if (!Strings.isNullOrEmpty(config.getRotation())) {
            this.setRotation(config.getRotation());
        }
    }

    public synchronized Long getSeconds() {
        return seconds;
    }

    public synchronized Long getMegabytes() {
        return megabytes;
    }

    public synchronized boolean hasRotation() {
        return seconds != null || megabytes != null;
    }
}
