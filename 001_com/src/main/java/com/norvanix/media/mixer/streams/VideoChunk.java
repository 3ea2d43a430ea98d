package com.norvanix.media.mixer.streams;

import com.norvanix.media.mixer.stream.MixFrame;
import com.norvanix.sdk.media.YUVFrame;

/**
 * A decoded video frame of one mixer input, with the names shown for it on the canvas. The sync
 * time is the frame's own.
 */
public class VideoChunk implements MixFrame<YUVFrame> {
    /**
     * setSyncTime writes into this frame, so every holder of the same frame sees the new time.
     */
    public final YUVFrame frame;
    public final String streamName;
    public final String displayName;
    /**
     * Set by the audio level marker while the input's audio is silent.
     */
    public boolean voiced;
    /**
     * Buffered duration of the stream when the frame was polled, in milliseconds.
     */
    public long buffered;

    /**
     * The frame is stored as given, and the chunk does not take a reference of its own.
     */
    public VideoChunk(YUVFrame frame, String streamName, String displayName) {
        this.frame = frame;
        this.streamName = streamName;
        this.displayName = displayName;
    }

    @Override
    public YUVFrame getData() {
        return frame;
    }

    @Override
    public void setSyncTime(long syncTime) {
        frame.setSyncTime(syncTime);
    }

    @Override
    public long getSyncTime() {
        return frame.getSyncTime();
    }

    @Override
    public String getStreamId() {
        return streamName;
    }
}
