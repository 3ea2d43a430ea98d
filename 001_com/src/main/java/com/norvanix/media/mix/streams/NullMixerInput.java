package com.norvanix.media.mix.streams;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.streams.MixerInput;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

/**
 * Input handed out for a stream the mixer does not know: media written to it is dropped.
 */
public class NullMixerInput extends MixerInput {

    public NullMixerInput(MixerClock clock, long offset, String id, MixerConfig config) {
        // The id is passed for both names and both boolean flags are false. Media given to the
        // overrides below goes nowhere.
        super(clock, offset, id, id, false, false, config);
    }

    @Override
    public void addVideo(YUVFrame frame, String lastName) {
        // dropped, the stream is not part of the mix
    }

    @Override
    public void addAudio(byte[] data, long time, String lastName) {
        // dropped, the stream is not part of the mix
    }
}
