/*
 * Holder variant whose pushes are ignored, so no streams are ever created: hasAudio and hasVideo
 * stay false, isReady stays true until stop, and the single-media readiness checks stay false.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

public class SilentStreamHolder extends StreamHolder {
    public SilentStreamHolder(MixerClock clock, long streamId, String name, MixerConfig config) {
        super(clock, streamId, name, config);
    }

    @Override
    public void pushVideo(YUVFrame frame, String name) {
    }

    @Override
    public void pushAudio(byte[] data, long timestamp, String name) {
    }
}
