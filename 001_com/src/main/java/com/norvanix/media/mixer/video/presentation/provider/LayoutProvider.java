/*
 * Base class of the layout providers: computeLayout is the public entry, which calls the
 * subclass's computeLayoutInternal and then rejects any element reaching outside the mixer canvas.
 * getConfig returns null unless a subclass supplies its own config.
 */
package com.norvanix.media.mixer.video.presentation.provider;

import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.Collection;

/**
 * Layout provider: a layout builder for the specified conditions
 * @see DescriptorLayoutProvider
 * @see DesktopLayoutProvider
 */
public abstract class LayoutProvider {
	
	public abstract void setConfig2(MixerConfig config);
	
	public MixerConfig getConfig() { return null; }
	
	abstract Layout[] computeLayoutInternal(YUVFrame[] frames, String[] streams, int mixerWidth, int mixerHeight);
	
	public Layout[] computeLayout(YUVFrame[] frames, String[] streams, int mixerWidth, int mixerHeight) {
		Layout[] result = computeLayoutInternal(frames, streams, mixerWidth, mixerHeight);
		for (Layout l : result) {
			double x = l.getPoint().getX();
			double y = l.getPoint().getY();
			double xw = x + l.getDimension().getWidth();
			double yh = y + l.getDimension().getHeight();
			// Touching an edge is allowed: x 640 with width 640 on a 1280 canvas gives 1280 and
			// passes, while 1281 throws.
			if (x < 0 || y < 0 || xw > mixerWidth || yh > mixerHeight) {
				throw new RuntimeException("Computed layout element: " + l + " out of bounds");
			}
		}
		return result;
	}
	
	public abstract void update(YUVFrame[] frames, String[] streams);
	
	public abstract Collection<String> getExcludedStreams();
}
