/*
 * Draws layouts into the output on the calling thread while holding lock. The canvas is cleared
 * and given its background and name text. Each frame is then copied pixel by pixel, directly when
 * its size equals the tile and otherwise after resizing with a FrameScaler.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.scaler.FrameScaler;
import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.awt.Point;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class decoding and mixing layout or all canvas element into single digital wall in main thread
 */
public class  ScalingCanvas extends AbstractCanvas {
    private static final Logger logger = LoggerFactory.getLogger(ScalingCanvas.class);
    /**
     * One scaler per canvas, reused for every frame that needs resizing.
     */
    private final FrameScaler scaler = FrameScaler.getNewInstance();

    protected ScalingCanvas(MixerConfig config) {
        super(config.getMixerVideoWidth(), config.getMixerVideoHeight(), config.getBackground(), config.getWatermark(), config);
    }

    @Override
    public void drawLayouts(Layout[] layout) {
        synchronized (lock) {
            clearCanvas();
            overlay.applyBackground(outputFrame);
            prepareTextLabels(layout);
            for (Layout l : layout) {
                if (logger.isDebugEnabled()) logger.debug("Write layout " + l);
                Point p = l.getPoint();
                Dimension d = l.getDimension();
                YUVFrame frame = l.getFrame();
                // Equal sizes skip scaling: a 320x240 frame in a 320x240 tile is copied as is.
                if (d.equals(new Dimension(frame.getWidth(), frame.getHeight()))) {
                    copyFrame(frame, (int) p.getX(), (int) p.getY());
                } else {
                    // A frame not in host memory is transferred to host before scaling; such a
                    // frame must be a DecoderResult for the cast to hold.
                    if(!frame.isHostFrame()) {
                        ((DecoderResult)frame).transferFromDeviceToHost();
                    }
                    // The scaled frame is closed once the copy ends. A scaling failure is logged
                    // and only this tile stays undrawn; the remaining layouts still draw.
                    try (DecoderResult scaled = scaler.scale(frame, (int) d.getWidth(), (int) d.getHeight())) {
                        copyFrame(scaled, (int) p.getX(), (int) p.getY());
                    } catch (Exception e) {
                        logger.error("Failed to scale picture " + frame + " to dimension " + d, e);
                    }
                }
            }
        }
    }
}
