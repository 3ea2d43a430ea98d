package com.norvanix.media.rtp.recorder;

/**
 * Supplies file names from a template; called once at start for the in and out files and again on
 * stop for the mixed file.
 */
public interface RecordFileNameProvider {
    /**
     * Called by recorder to get record file name
     * @param fileNameTemplate template for record file name
     * @return file name
     */
    String getRecordFileName(String fileNameTemplate);
}
