/*
 * Splits a mixer auto-create identifier into a stream name, a room name and a desktop flag, all
 * fixed at construction as public final fields.
 */
package com.norvanix.server.client.handler.wcs4;

import com.norvanix.sdk.setting.Settings;

public class MixerAutoCreateIdentifier {

    /**
     * Read from settings once, when the class loads.
     */
    private static final String DESKTOP_KEY_WORD = Settings.MIXER_VIDEO_LAYOUT_DESKTOP_KEY_WORD.getValue();

    public final String id;
    public final String streamName;
    public final String roomName;
    public final boolean isDesktop;

    public MixerAutoCreateIdentifier(String id) {
        this.id = id;
        // The identifier is the stream name and the room name joined by the configured delimiter
        String[] ss = id.split(Settings.MIXER_AUTO_CREATE_DELIMITER.getValue());
        // The delimiter setting is used as a regex. Input with no delimiter, such as "cam", yields
        // one part and is rejected. Parts after the second are ignored.
        if (ss.length < 2) {
            throw new IllegalArgumentException("Bad identifier " + id);
        }
        this.streamName = ss[0];
        this.roomName = ss[1];
        // The whole id is searched, so the keyword in either part sets the flag.
        this.isDesktop = id.contains(DESKTOP_KEY_WORD);
    }

    @Override
    public String toString() {
        return "Identifier{" +
                "id='" + id + '\'' +
                ", streamName='" + streamName + '\'' +
                ", roomName='" + roomName + '\'' +
                ", isDesktop=" + isDesktop +
                '}';
    }

}
