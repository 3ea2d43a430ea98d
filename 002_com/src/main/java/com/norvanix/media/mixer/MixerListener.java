package com.norvanix.media.mixer;

/**
 * Mixer listener is notified with the idle clock time while the mixer has no streams
 */
public interface MixerListener {
    /**
     * Called from isReadyForMix with the idle clock time while no streams exist.
     */
    void onTick(Mixer mixer, long timestamp);
}
