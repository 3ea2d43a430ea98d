/*
 * Holds state shared by presentation layouts: the main frame index and a label, set together
 * through setLabel. It also holds the padding, inline padding and fullscreen values, which are
 * read from Settings at construction and replaced by the MixerConfig values in setConfig before
 * the base class applies the config. SCALE_RATIO is the share of the output taken by the inner
 * main area.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

public abstract class PresentationLayoutBase extends BaseVideoLayout {
    protected static final double SCALE_RATIO = .75;
    protected String label = null;
    protected int index;
    protected int layoutPadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_PADDING.getValue();
    protected int inlinePadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_INLINE_PADDING.getValue();
    protected boolean fullscreen = Settings.MIXER_VIDEO_DESKTOP_FULLSCREEN.getValue();

    public void setLabel(final int layoutFrameIndex, final String label) {
        this.index = layoutFrameIndex;
        this.label = label;
    }

    @Override
    public void setConfig(MixerConfig config) {
        this.layoutPadding = config.getMixerVideoDesktopLayoutPadding();
        this.inlinePadding = config.getMixerVideoDesktopLayoutInlinePadding();
        this.fullscreen = config.isMixerVideoDesktopFullscreen();
        super.setConfig(config);
    }
}
