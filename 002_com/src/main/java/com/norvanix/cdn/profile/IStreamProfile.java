package com.norvanix.cdn.profile;

/**
 * Stream profile wrapper interface
 */
public interface IStreamProfile {
    /**
     * Either part may be null when the profile has only audio or only video.
     */
    AudioStreamProfile getAudio();
    VideoStreamProfile getVideo();
}
