/*
 * Keeps the packet-driven figures itself: the bitrate and the time of the last packet. Frame rate
 * and resolution reads are passed to suppliers that can be replaced, so each read sees the
 * supplier's current value. The suppliers and the last packet time are volatile, so the packet
 * thread can write while other threads read.
 */
package com.norvanix.core.track.model.support;

import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.stats.BitrateWindow;
import com.norvanix.routing.media.track.stats.TrackEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Send statistics that read the frame rate and resolution from the suppliers set on them; until
 * a supplier is set they report 0 and {@link ResolutionSupplier#DEFAULT}.
 */
public class SendStatsImpl implements SendStats {

    private static final long ACTIVE_WINDOW_MS = 1000;

    private volatile FpsSupplier fpsSupplier = () -> 0;
    private volatile ResolutionSupplier resolutionSupplier = () -> ResolutionSupplier.DEFAULT;
    private final BitrateWindow bitrate = new BitrateWindow();
    private final List<TrackEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * -1 means no packet has been recorded yet, which isActive treats as inactive.
     */
    private volatile long lastPacketTime = -1;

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

    @Override
    public void onPacket(int size) {
        // One timestamp serves both the activity check and the bitrate window, so they agree on
        // when the packet came.
        lastPacketTime = System.currentTimeMillis();
        bitrate.record(size, lastPacketTime);
        // Listeners run on the caller's thread after the packet is counted. The copy-on-write list
        // lets listeners be added during this loop without an exception.
        for (TrackEventListener listener : listeners) {
            listener.onTrackEvent();
        }
    }

    @Override
    public void addEventListener(TrackEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public long getBitrate() {
        return bitrate.getRate(System.currentTimeMillis());
    }

    @Override
    public boolean isActive() {
        // Example: a packet at time T gives true at T+999 and false from T+1000 on.
        return lastPacketTime >= 0 && System.currentTimeMillis() - lastPacketTime < ACTIVE_WINDOW_MS;
    }
}
