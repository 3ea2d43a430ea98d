package com.norvanix.core.track.model.support;

import com.norvanix.media.codec2.VideoResolution;

/**
 * Send statistics that read the frame rate and resolution from the suppliers set on them; until
 * a supplier is set they report 0 and {@link ResolutionSupplier#DEFAULT}.
 */
public class SendStatsImpl implements SendStats {

    private volatile FpsSupplier fpsSupplier = () -> 0;
    private volatile ResolutionSupplier resolutionSupplier = () -> ResolutionSupplier.DEFAULT;

    @Override
    public void setFpsSupplier(FpsSupplier fpsSupplier) {
        this.fpsSupplier = fpsSupplier;
    }

    @Override
    public void setResolutionSupplier(ResolutionSupplier resolutionSupplier) {
        this.resolutionSupplier = resolutionSupplier;
    }

    @Override
    public int getFrameRate() {
        return fpsSupplier.getFps();
    }

    @Override
    public VideoResolution getResolution() {
        return resolutionSupplier.getResolution();
    }
}
