/*
 * Rate window whose length comes from a setting, with rate factor 1000.
 */
package com.norvanix.media.stats;

import com.norvanix.sdk.setting.Settings;

public class FpsMeter extends RateWindow {
	public FpsMeter() {
		super(Settings.STATS_FPS_WINDOW.getValue().intValue(), 1000);
	}
}
