/*
 * Shared base for video mixer layouts that keeps the text alignment and the outside-frame text
 * padding. Both start from Settings values until setConfig replaces them from a MixerConfig.
 * computeLayout is the entry point: it rejects empty input and hands the frames to the subclass's
 * compute, which builds the actual layout.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixer.streams.TextOverlay.TextAlign;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

/**
 * The base layout class holding mixer text align and outside frame text padding
 */
public abstract class BaseVideoLayout implements IVideoMixerLayout {

	protected TextAlign mixerTextPosition = Settings.MIXER_TEXT_ALIGN.getValue();
	protected int externalTextPadding = Settings.MIXER_TEXT_OUTSIDE_FRAME_PADDING.getValue();

	@Override
	public Layout[] computeLayout(YUVFrame[] src, String[] opaques, int overlaySizeWidth, int overlaySizeHeight) {
        // An empty frame or opaque array returns an empty result without calling compute; the
        // opaques play no other part here.
        if (src.length == 0 || opaques.length == 0) {
            return new Layout[0];
        }
		return compute(src, overlaySizeWidth, overlaySizeHeight);
	}

    public abstract Layout[] compute(YUVFrame[] src, int overlaySizeWidth, int overlaySizeHeight);

	@Override
    public void setConfig(MixerConfig config) {
    	mixerTextPosition = config.getMixerTextAlign();
    	externalTextPadding = config.getMixerTextOutsideFramePadding();
    }

}
