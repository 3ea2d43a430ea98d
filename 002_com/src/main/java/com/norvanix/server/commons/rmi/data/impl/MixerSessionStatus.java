/*
 * An immutable snapshot of one mixed stream: its local media session id, audio level, video mute
 * state, local stream name, and whether the mixer places it in its layout. All fields are final
 * and set once in a constructor.
 */
package com.norvanix.server.commons.rmi.data.impl;

public class MixerSessionStatus {

    private final String localMediaSessionId;
    private final int audioLevel;
    private final boolean videoMuted;
    private final String localStreamName;
    /**
     * False for a stream the mixer leaves out of its layout.
     */
    private final boolean inLayout;

    /**
     * Passes inLayout as true, so a stream counts as in the layout unless a caller says otherwise.
     */
    public MixerSessionStatus(String localMediaSessionId, int audioLevel, boolean videoMuted, String localStreamName) {
        this(localMediaSessionId, audioLevel, videoMuted, localStreamName, true);
    }

    public MixerSessionStatus(String localMediaSessionId, int audioLevel, boolean videoMuted, String localStreamName, boolean inLayout) {
        this.localMediaSessionId = localMediaSessionId;
        this.localStreamName = localStreamName;
        this.audioLevel = audioLevel;
        this.videoMuted = videoMuted;
        this.inLayout = inLayout;
    }

    public String getLocalMediaSessionId() {
        return localMediaSessionId;
    }

    public int getAudioLevel() {
        return audioLevel;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public String getLocalStreamName() {
        return localStreamName;
    }

    public boolean isInLayout() {
        return inLayout;
    }
}
