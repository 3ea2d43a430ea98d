/*
 * Defers picking a bandwidth estimator until the first RTP packet arrives, then forwards every
 * BitrateEstimator call to the one it built. onIncomingPacket reads two settings and checks
 * whether the packet carries the transport-wide congestion extension to choose among
 * TrafficShaper, DelayController and RemoteBitrateEstimator. The choice is never revisited,
 * because only the null-delegate branch creates one. Limits passed to setBitrateLimits before that
 * point are kept in fields and replayed on the new delegate, so limits may be set before or after
 * the first packet.
 */
package com.norvanix.estimator;

import com.norvanix.bwe.remote.control.RemoteBitrateEstimator;
import com.norvanix.congestion.estimator.BitrateEstimator;
import com.norvanix.congestion.estimator.CongestionListener;
import com.norvanix.congestion.estimator2.DelayController;
import com.norvanix.congestion.estimator2.TrafficShaper;
import com.norvanix.media.congestion.StreamSession;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;

/**
 * Wraps different implementations of bandwidth estimator to be able to switch between them
 */
class WrappingRemoteBitrateEstimator  implements BitrateEstimator {

    /**
     * Null until the first packet; once set it is never replaced.
     */
    private BitrateEstimator delegate;
    private final CongestionListener listener;
    private StreamSession session;
    private WCSClient client;
    private static final String TAG = "WrappingEstimator";
    private Logger logger;
    /**
     * This is set by the first setBitrateLimits call, so limits set before the delegate exists can
     * be applied once it is created.
     */
    private boolean started = false;

    /**
     * Last limits seen by setBitrateLimits, replayed on a delegate created later; they only count
     * when started is true.
     */
    private long minBitrate;
    private long maxBitrate;

    public WrappingRemoteBitrateEstimator(WCSClient client, CongestionListener listener, StreamSession rtpSession) {
        this.logger = client.getLogger(TAG);
        this.client = client;
        this.listener = listener;
        this.session = rtpSession;
    }

    @Override
    public void onIncomingPacket(RtpPacket packet) {
        // Every call other than onIncomingPacket is dropped or answered with a default until the
        // first packet arrives.
        if (delegate != null) {
            delegate.onIncomingPacket(packet);
        } else {
            // первый пакет, создаем делегата
            boolean _3RthGenEnabled = Settings.WEBRTC_CC2.getValue();
            boolean twccRtpExt = Settings.WEBRTC_CC2_TWCC.getValue();

            // у первого пакета должно быть расширение, если его нет - fallback на все старые механизмы бандвидтха
            boolean useTwccResponder = _3RthGenEnabled && twccRtpExt && packet.hasExtension(HeaderExtensionType.TRANSPORT_WIDE_CC);
            // используем transport wide congestion
            if (useTwccResponder) {
                logger.info("Create TWCC Responder");
                delegate = new TrafficShaper(session);
            } else if (_3RthGenEnabled) {
                logger.info("Create cc2 remote bitrate estimator");
                delegate = new DelayController(listener, client.getLogger(session.getName() + "-RBE2"));
            } else {
                logger.info("Create remote bitrate estimator");
                delegate = new RemoteBitrateEstimator(client, listener);
            }

            // Replays limits stored before the delegate existed, ahead of the first packet, so the
            // delegate sees them before any data.
            if (started) delegate.setBitrateLimits(minBitrate, maxBitrate);
            delegate.onIncomingPacket(packet);
        }
    }

    @Override
    public void removeStream(long sendTime) {
        if (delegate != null) delegate.removeStream(sendTime);
    }

    @Override
    public long getTargetBitrate() {
        if (delegate != null) return delegate.getTargetBitrate();
        else return 0;
    }

    @Override
    public void onLossNotified(int ssrc) {
        if (delegate != null) delegate.onLossNotified(ssrc);
    }

    @Override
    public void onCapacityChanged(int ssrc) {
        if (delegate != null) delegate.onCapacityChanged(ssrc);
    }

    @Override
    public void setBitrateLimits(long minBitrate, long maxBitrate) {
        // Limits are stored even when a delegate exists, so the fields always hold the latest
        // pair.
        if (delegate != null) delegate.setBitrateLimits(minBitrate, maxBitrate);

        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
        this.started = true;
    }

    @Override
    public void updateIfDue() {
        if (delegate != null) delegate.updateIfDue();
    }

    @Override
    public long getTimeUntilNextUpdate() {
        // Before the first packet there is no estimator to schedule, so a fixed 1000 ms is
        // reported instead of 0.
        if (delegate != null) return delegate.getTimeUntilNextUpdate();
        else return 1000; // 1 sec
    }

    @Override
    public long getEstimate() {
        if (delegate != null) return delegate.getEstimate();
        else return 0;
    }

    @Override
    public void onRttUpdate(long bitrate, long time) {
        if (delegate != null) delegate.onRttUpdate(bitrate, time);
    }
}
