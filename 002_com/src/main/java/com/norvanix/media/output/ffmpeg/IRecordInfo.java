/*
 * Identifies a recorded file by its media session id and file name.
 */
package com.norvanix.media.output.ffmpeg;

public interface IRecordInfo {

    String getMediaSessionId();

    String getFileName();
}
