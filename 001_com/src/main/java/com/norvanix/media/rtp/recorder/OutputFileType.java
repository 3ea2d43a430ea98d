/*
 * File formats a recorder writes, plus the WAV header byte length.
 */
package com.norvanix.media.rtp.recorder;

public enum OutputFileType {
    WAV, UNKNOWN;

    public static int WAV_HEADER_OFFSET = 44;
}
