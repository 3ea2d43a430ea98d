/*
 * Describes a multi-session record: its session ids, URI and output file name.
 */
package com.norvanix.media.output.ffmpeg;

import java.util.List;

public interface IMultipleRecordInfo {
    List<String> getMediaSessionsId();

    String getUri();

    String getFileName();
}
