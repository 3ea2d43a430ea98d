/*
 * Defines the video variant of StreamWriter, tagged 0x09, whose reliability comes from the video
 * settings.
 */
package com.norvanix.server.rtmfp.streams;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.session.Session;

public class VideoStream extends StreamWriter {
    public VideoStream(byte[] rawId, Session session, int flowWriterId) {
        super((byte) 0x09, rawId, session, flowWriterId, Settings.VIDEO_RELIABLE.getValue());
    }
}
