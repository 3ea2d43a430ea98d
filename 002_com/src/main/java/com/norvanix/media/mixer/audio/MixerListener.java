/*
 * Callback interface with one method taking a mixer and a time value.
 */
package com.norvanix.media.mixer.audio;

import com.norvanix.media.mixer.Mixer;

public interface MixerListener {
    void onTick(Mixer mixer, long time);
}
