package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class decoding and mixing layout or all canvas element into single digital wall in main thread
 */
public class SynchronizedCanvas extends AbstractCanvas {
    private static final Logger logger = LoggerFactory.getLogger(SynchronizedCanvas.class);

    protected SynchronizedCanvas(MixerConfig config) {
        super(config.getMixerVideoWidth(), config.getMixerVideoHeight(), config.getBackground(), config.getWatermark(), config);
    }

    /**
     * Draws everything on the calling thread, in array order, so later layouts paint over earlier
     * ones.
     */
    @Override
    public void drawLayouts(Layout[] layout) {
        // Holding lock stops getCanvas from copying a half-drawn output.
        synchronized (lock) {
            nativeCanvas.clear();
            overlay.applyBackground(outputFrame);
            prepareTextLabels(layout);
            for (Layout l : layout) {
                if (logger.isDebugEnabled()) logger.debug("Write layout " + l);
                drawLayout(l);
            }
        }
    }
}
