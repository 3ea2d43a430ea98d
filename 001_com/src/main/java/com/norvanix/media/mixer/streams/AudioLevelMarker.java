package com.norvanix.media.mixer.streams;

import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

/**
 * Для проброса голосового активити
 */
public class AudioLevelMarker {

    /**
     * Voice-activity marking for video chunks, based on the audio silence of the same input.
     */
    protected final MixerInput input;
    /**
     * Milliseconds that activity is held after the last non-silent check.
     */
    private final int switchDelay;
    /**
     * Время, до которого поток считается звучащим
     */
    private long lastVoiceTime = -1;

    public AudioLevelMarker(MixerInput input, MixerConfig config) {
        this.input = input;
        switchDelay = config.getMixerVoiceActivitySwitchDelay();
    }

    public void markChunks(ArrayList<VideoChunk> imgs) {
        if (imgs.isEmpty()) return;

        for (VideoChunk it : imgs) {
            markChunk(it, it.getSyncTime());
        }
    }

    /**
     * @param time время кадра
     */
    public void markChunk(VideoChunk outputFrame, long time) {
        boolean audioSilent = input.isSilent();
        // The flag is set when the audio is not silent or the hold period has not yet ended. Before the
        // first voice, lastVoiceTime is -1, so no non-negative time falls within the hold period.
        outputFrame.voiced = !audioSilent || time < lastVoiceTime;

        if (!audioSilent) {
            // продлеваем активность на время задержки переключения
            lastVoiceTime = time + switchDelay;
        }
    }
}
