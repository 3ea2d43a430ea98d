/*
 * RateWindow built from the configured bitrate window length and a fixed 8000f argument.
 */
package com.norvanix.media.stats;

import com.norvanix.sdk.setting.Settings;

public class BitrateWindow extends RateWindow {

    public BitrateWindow() {
        super(Settings.STATS_BITRATE_WINDOW.getValue(), 8000f);
    }
}
