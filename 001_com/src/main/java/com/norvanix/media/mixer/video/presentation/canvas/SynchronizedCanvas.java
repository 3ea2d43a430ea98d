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
        super(config);
    }

    /**
     * Draws everything on the calling thread, in array order, so later layouts paint over earlier
     * ones.
     */
    @Override
    public void writeLayouts(Layout[] layout) {
        // Holding lock stops getFrame from copying a half-drawn output.
        synchronized (lock) {
            nativeCanvas.clear();
            background.applyBackground(output);
            prepareText(layout);
            for (Layout l : layout) {
                if (logger.isDebugEnabled()) logger.debug("Write layout " + l);
                writeLayout(l);
            }
        }
    }
}
