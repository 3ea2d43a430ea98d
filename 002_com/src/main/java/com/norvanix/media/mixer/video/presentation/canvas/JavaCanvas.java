/*
 * Composes a mixer frame in Java under the shared lock. It clears the canvas and paints the
 * background and text labels. It then copies each layout's frame to its point, scaling it first
 * when its size differs from the layout's dimension.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.scaler.FrameScaler;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.awt.Point;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MixerCanvas} implementation that uses java to compose a canvas.
 */
public class JavaCanvas extends AbstractCanvas {

	private final static Logger log = LoggerFactory.getLogger(JavaCanvas.class);

	private final FrameScaler scaler = FrameScaler.getNewInstance();

	protected JavaCanvas(int canvasWidth, int canvasHeight, String label, String mix_template,
						 MixerConfig config) {
		super(canvasWidth, canvasHeight, label, mix_template, config);
	}

	@Override
	public void drawLayouts(IVideoMixerLayout.Layout[] layouts) {
		synchronized (lock) {
			clearCanvas();

			overlay.applyBackground(outputFrame);
			prepareTextLabels(layouts);

			for (IVideoMixerLayout.Layout layout : layouts) {
				if (log.isDebugEnabled()) {
					log.debug("Write layout " + layout);
				}
				Point point = layout.getPoint();
				Dimension dimension = layout.getDimension();
				YUVFrame frame = layout.getFrame();

				// A frame already at the slot size is copied as is; otherwise a frame held on a
				// device is moved to host memory before it is scaled.
				if (dimension.equals(
						new Dimension(frame.getWidth(), frame.getHeight()))) {
					copyFrame(frame,
							(int) point.getX(),
							(int) point.getY());
				} else {
					if (!frame.isHostFrame()) {
						((DecoderResult) frame).transferFromDeviceToHost();
					}

					// try-with-resources closes the scaled copy once it is written; a scale
					// failure is logged and only that layout is left out, while the loop goes on
					// with the rest.
					try (DecoderResult scaled = scaler.scale(frame, (int) dimension.getWidth(), (int) dimension.getHeight())) {
						this.copyFrame(scaled, (int) point.getX(), (int) point.getY());
					} catch (Exception e) {
						log.error("Failed to scale picture "+frame+" to dimension "+dimension, e);
					}
				}
			}
		}
	}
}
