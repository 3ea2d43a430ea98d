package com.norvanix.server.commons.rmi.data.impl;

/**
 * An immutable snapshot of one session's audio level and video mute state within a mixer.
 */
public class MixerSessionStatus {

    private final String localMediaSessionId;
    private final int audioLevel;
    private final boolean videoMuted;
    private final String localStreamName;

    public MixerSessionStatus(String localMediaSessionId, int audioLevel, boolean videoMuted, String localStreamName) {
        this.localMediaSessionId = localMediaSessionId;
        this.localStreamName = localStreamName;
        this.audioLevel = audioLevel;
        this.videoMuted = videoMuted;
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
}
