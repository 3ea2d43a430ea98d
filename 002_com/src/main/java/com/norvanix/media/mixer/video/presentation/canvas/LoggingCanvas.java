/*
 * Concrete canvas that redraws the whole output for each set of layouts, logging each layout at
 * debug level.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingCanvas extends AbstractCanvas {

    private static final Logger log = LoggerFactory.getLogger(LoggingCanvas.class);

    protected LoggingCanvas(int width, int height, String backgroundPath, String watermarkPath, MixerConfig mixerConfig) {
        super(width, height, backgroundPath, watermarkPath, mixerConfig);
    }

    @Override
    public void drawLayouts(IVideoMixerLayout.Layout[] layouts) {
        synchronized (lock) {
            // Steps run in a fixed order: clear, background, labels, frames, then watermark. All
            // of them happen under lock, so getCanvas and dispose never see a half-drawn picture.
            nativeCanvas.clear();

            overlay.applyBackground(outputFrame);
            prepareTextLabels(layouts);
            // Frames are written in array order, which writeLayouts sorted by descending priority,
            // so lower-priority tiles are written later.
            for (IVideoMixerLayout.Layout layout : layouts) {
                if (log.isDebugEnabled()) {
                    log.debug("Write layout " + layout);
                }
                drawLayout(layout);
            }
            streamNameRenderer.watermark(outputFrame);
        }
    }
}
