/*
 * Produces the RTSP interleaved channel string for video tracks. It takes the entry at the given
 * index from the semicolon-separated setting, or else a pair from a per-instance counter that
 * advances on every call.
 */
package com.norvanix.server.remote.rtsp;

import com.norvanix.sdk.setting.Settings;

public class InterleavedChannels {
    private int counter = 0;

    public String getInterleavedChannels(int index, boolean video) {
        String channels = null;
        String[] interleavedChannels = null;
        if (Settings.RTSP_INTERLEAVED_CHANNELS.getValue() != null) {
            interleavedChannels = Settings.RTSP_INTERLEAVED_CHANNELS.getValue().split(";");
        }
        // Evaluated left to right: from counter 0 this yields "0-1" and leaves counter at 2; it
        // runs for audio too, so the next pair is "2-3".
        String defaultChannels = counter++ + "-" + counter++;
        if (video) {
            if (interleavedChannels != null) {
                channels = interleavedChannels[index];
            } else {
                channels = defaultChannels;
            }
        }
        // Null for any non-video call.
        return channels;
    }
}
