/*
 * Declares the mixer's output surface, with a static factory that maps each CanvasType to an
 * implementation: JAVA to ScalingCanvas, NATIVE to SynchronizedCanvas, MULTI_THREADED_NATIVE to
 * MultiThreadedCanvas.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

/**
 * Image destination for Mixer
 */
public interface MixerCanvas {
    static MixerCanvas create(CanvasType type, MixerConfig config) {
        switch (type) {
            case JAVA: return new ScalingCanvas(config);
            case NATIVE: return new SynchronizedCanvas(config);
            case MULTI_THREADED_NATIVE: return new MultiThreadedCanvas(config);
            // Any other constant yields null, so callers must check the result.
            default: return null;
        }
    }

    void setLayouts(IVideoMixerLayout.Layout[] layouts, MixerConfig config);

    /**
     * Convenience overload that passes a null config and leaves its handling to the
     * implementation.
     */
    default void setLayouts(IVideoMixerLayout.Layout[] layouts) {
        setLayouts(layouts, null);
    }

    DecoderResult getFrame();
    int getWidth();
    int getHeight();

    void release();
}
