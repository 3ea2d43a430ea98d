/*
 * Callbacks from a recorder to its owner: the recorded stream, record file naming and
 * post-processing, and key frame requests.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.server.commons.rmi.data.impl.Stream;

public interface IFileRecordHelper {

    Stream getStream();

    String postFileNameProcess(String fileName, String consName, long startTimeMillis,
                             long endTimeMillis, long size, long deltaTime, long timestamp);

    String constructRecordName(String fileTemplate, boolean recordH264ToTs);

    void requestKeyFrame();
}
