/*
 * Produces an interleaved channel string for a video handshake: an entry from the
 * semicolon-separated setting, indexed by the result code, or else a pair generated from a
 * counter.
 */
package com.norvanix.server.remote.rtsp;

import com.norvanix.sdk.setting.Settings;

/**
 *  Picks various interleaved channels
 */
public class InterleavedChannelPicker {
    private int counter = 0;

    public String pickChannel(int remoteResultCode, boolean videoHandshake) {
        String[] ic = null;
        if (Settings.RTSP_INTERLEAVED_CHANNELS.getValue() != null) {
            ic = Settings.RTSP_INTERLEAVED_CHANNELS.getValue().split(";");
        }
        // This runs before the handshake check, so each call advances the counter by two, even a
        // call that returns null: the first call yields "0-1" and the next "2-3".
        String fallbackIC = counter++ + "-" + counter++;

        if (!videoHandshake) return null;

        if (ic != null) {
            return ic[remoteResultCode];
        } else {
            return fallbackIC;
        }

    }
}
