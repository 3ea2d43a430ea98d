package com.norvanix.media.mixer.stream;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

/**
 * Stream handed out for media of a stream the mixer does not know: the media is dropped.
 */
public class NullMixerStream extends MixerStream {

    /**
     * Media sent to this stream ends in the two add methods. Nothing is buffered or forwarded.
     */
    public NullMixerStream(MixerClock owner, long createdAt, String id, MixerConfig config) {
        super(owner, createdAt, id, config);
    }

    @Override
    public void addVideoFrame(YUVFrame frame, String streamId) {
        // dropped, the stream is not part of the mix
    }

    @Override
    public void addAudioData(byte[] audioData, long timestamp, String streamId) {
        // dropped, the stream is not part of the mix
    }
}
