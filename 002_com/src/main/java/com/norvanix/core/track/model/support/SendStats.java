package com.norvanix.core.track.model.support;

import com.norvanix.media.codec2.VideoResolution;

/**
 * Statistics of the media a track sends; the frame rate and resolution come from the sink that
 * processes the track's packets.
 */
public interface SendStats {

    void setFpsSupplier(FpsSupplier fpsSupplier);

    void setResolutionSupplier(ResolutionSupplier resolutionSupplier);

    int getFrameRate();

    VideoResolution getResolution();
}
