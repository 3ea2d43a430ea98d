package com.norvanix.media.mixer;

/**
 * Told how long a mixer has gone without streams to mix, so that its owner can shut it down.
 */
public interface MixerIdleListener {
    /**
     * @param mixer    the idle mixer
     * @param idleTime idle clock time in milliseconds
     */
    void onIdle(Mixer2 mixer, long idleTime);
}
