/*
 * Supplies a VideoResolution; DEFAULT_VALUE, 0 by 0, is the fallback in TrackSettings.
 */
package com.norvanix.sfu.settings;

import com.norvanix.media.video.VideoResolution;

public interface DefaultPairSupplier extends ValueProvider<VideoResolution> {
    VideoResolution DEFAULT_VALUE = new VideoResolution(0, 0);
}
