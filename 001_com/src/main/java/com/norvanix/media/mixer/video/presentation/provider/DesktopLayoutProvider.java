/*
 * Wraps a configurable IVideoMixerLayout and swaps in a presentation layout while a desktop stream
 * is present. update first checks whether the remembered desktop index still holds the remembered
 * name; otherwise it searches the stream names. With a desktop and more than one frame it installs
 * a DesktopPresentationLayout or DesktopLayoutComputer and labels it. Otherwise it reloads the
 * configured class if a presentation layout is active. computeLayoutInternal just delegates, so
 * update has to run first for the layout to match the streams.
 */
package com.norvanix.media.mixer.video.presentation.provider;

import com.norvanix.media.mixer.video.presentation.DesktopLayoutComputer;
import com.norvanix.media.mixer.video.presentation.DesktopPresentationLayout;
import com.norvanix.media.mixer.video.presentation.BoxSide;
import com.norvanix.media.mixer.video.presentation.GridLayout;
import com.norvanix.media.mixer.video.presentation.FrameState;
import com.norvanix.media.mixer.video.presentation.PresentationLayoutBase;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopLayoutProvider extends LayoutProvider {
	private static final Logger log = LoggerFactory.getLogger(DesktopLayoutProvider.class);

	private IVideoMixerLayout layout;
	private String desktopStream = null;
	/**
	 * Position of the desktop stream in the last streams array, or -1 when none was found.
	 */
	private int desktopIndex = -1;

	private final MixerConfig config;
	private final String layoutClass;

	public DesktopLayoutProvider(String layoutClass, MixerConfig config) {
		this.config = config;
		// Initial load reads the class name from config, while the layoutClass argument is kept
		// for later reloads.
		layout = loadLayout(config.getMixerLayoutClass());
		this.layoutClass = layoutClass;
	}

	@Override
	public void update(YUVFrame[] frames, String[] streams) {
		boolean hasDesktop;
		// Fast path: the same slot still carries the same name, so only the frame highlight is
		// refreshed.
		if (desktopIndex != -1 && desktopIndex < streams.length && streams[desktopIndex].equals(desktopStream)) {
			setActiveFrame(frames, desktopIndex);
			hasDesktop = true;
		} else {
			hasDesktop = detectDesktopStream(streams);
		}
		
		// One frame alone never gets a desktop layout.
		if (hasDesktop && frames.length > 1) {
			applyDesktopLayout();
		} else {
			if (layout instanceof PresentationLayoutBase) {
				// Only a presentation layout is replaced; a configured plain layout is kept as is.
				layout = loadLayout(layoutClass);
			}
		}
	}
	
	@Override
	public Collection<String> getExcludedStreams() {
		return Collections.emptyList();
	}

	@Override
	public void setConfig2(MixerConfig config) {
		// Only the current layout is reconfigured; the config field keeps the constructor's
		// object, which applyDesktopLayout and loadLayout pass on.
		layout.setConfig(config);
	}
	
	@Override
	Layout[] computeLayoutInternal(YUVFrame[] frames, String[] streams, int mixerWidth, int mixerHeight) {
		return layout.computeLayout(frames, streams, mixerWidth, mixerHeight);
	}

	private void applyDesktopLayout() {	
		if (BoxSide.CENTER.equals(config.getMixerDesktopAlign())) {
			// An existing instance of the wanted type is reused rather than rebuilt.
			if (!(layout instanceof DesktopPresentationLayout)) {
				layout = new DesktopPresentationLayout();
			}
		} else {
			if (!(layout instanceof DesktopLayoutComputer)) {
				layout = new DesktopLayoutComputer();
			}
		}
		
		((PresentationLayoutBase) layout).setLabel(desktopIndex, desktopStream);
		layout.setConfig(config);
	}

	private IVideoMixerLayout loadLayout(String className) {
		Object object = null;
	
		if (className == null) {
			className = config.getMixerLayoutClass();
		}
	
		try {
			// Requires a public no-argument constructor; on failure the error is logged, object
			// stays null and the GridLayout branch below is taken.
			object = Class.forName(className).newInstance();
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
			log.error("Can't load class " + config.getMixerLayoutClass(), e);
		}
	
		if (object instanceof IVideoMixerLayout) {
			log.info(object.getClass().getSimpleName() + " loaded for mixer video layout");
			((IVideoMixerLayout) object).setConfig(config);
			return (IVideoMixerLayout) object;
		} else {
			log.warn("Custom layout not an instanceof IVideoMixerLayout, loading default layout");
			GridLayout grid = new GridLayout();
			grid.setConfig(config);
			return grid;
		}
	}

	private boolean detectDesktopStream(String[] streams) {
		boolean isDesktop = false;
		boolean changed = false;
		int index = -1;
	
		// Searching a sorted copy makes the keyword match the alphabetically first name, e.g.
		// z-desktop, a-desktop picks a-desktop, and indexOf maps it back to position 1 of the
		// original.
		String[] streamsCopy = (String[]) ArrayUtils.clone(streams);
		Arrays.sort(streamsCopy);
	
		for (int i = 0; i < streamsCopy.length; i++) {
			// An exact match of the remembered name wins and stops the search; a keyword hit only
			// fills index while it is still -1.
			if (streamsCopy[i].equals(desktopStream)) {
				isDesktop = true;
				changed = true;
				index = i;
				break;
			} else if (index == -1 && streamsCopy[i].contains(config.getMixerVideoLayoutDesktopKeyWord())) {
				isDesktop = true;
				index = i;
			}
		}
	
		if (isDesktop) {
			index = ArrayUtils.indexOf(streams, streamsCopy[index]);
		}
	
		desktopIndex = index;
	
		// desktopStream changes only when a keyword match was used; with no match desktopIndex
		// becomes -1 and the old name stays.
		if (isDesktop && !changed) {
			desktopStream = streams[index];
			log.info("Changed main desktop stream to " + desktopStream);
		}
	
		return isDesktop;
	}

	/**
	 * Marks only the desktop frame as scaled; every frame's opaque must be a FrameState.
	 */
	private static void setActiveFrame(YUVFrame frames[], int index) {
		for (YUVFrame yuvFrame : frames) {
			((FrameState) yuvFrame.getOpaque()).setHighlighted(false);
		}
		((FrameState) frames[index].getOpaque()).setHighlighted(true);
	}

	public IVideoMixerLayout getLayout() {
		return layout;
	}

}
