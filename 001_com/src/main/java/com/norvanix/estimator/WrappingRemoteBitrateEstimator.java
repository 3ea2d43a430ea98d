package com.norvanix.estimator;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.packet.header.RtpHeaderExtension;
import com.norvanix.media.session.RtpSession;
import com.norvanix.media.session.bandwidth.remote.LegacyRemoteBitrateEstimator;
import com.norvanix.media.session.estimator.congestion.Cc2RemoteBitrateEstimator;
import com.norvanix.media.session.estimator.congestion.TwccResponder;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;

/**
 * Wraps different implementations of bandwidth estimator to be able to switch between them
 */
class WrappingRemoteBitrateEstimator  implements RemoteBitrateEstimator {

    private RemoteBitrateEstimator delegate;
    private final RemoteBitrateObserver listener;
    private RtpSession session;
    private WCSClient client;
    private static final String TAG = "WrappingEstimator";
    private Logger logger;
    /**
     * This is set by the first setMinMaxBitrate call, so limits set before the delegate exists can
     * be applied once it is created.
     */
    private boolean started = false;

    private long minBitrate;
    private long maxBitrate;

    public WrappingRemoteBitrateEstimator(WCSClient client, RemoteBitrateObserver listener, RtpSession rtpSession) {
        this.logger = client.getLogger(TAG);
        this.client = client;
        this.listener = listener;
        this.session = rtpSession;
    }

    @Override
    public void incomingPacket(RtpPacket packet) {
        // Every call other than incomingPacket is dropped or answered with a default until the
        // first packet arrives.
        if (delegate != null) {
            delegate.incomingPacket(packet);
        } else {
            // первый пакет, создаем делегата
            boolean _3RthGenEnabled = Settings.WEBRTC_CC2.getValue();
            boolean twccRtpExt = Settings.WEBRTC_CC2_TWCC.getValue();

            // у первого пакета должно быть расширение, если его нет - fallback на все старые механизмы бандвидтха
            boolean useTwccResponder = _3RthGenEnabled && twccRtpExt && packet.hasExtension(RtpHeaderExtension.TRANSPORT_WIDE_CC);
            // используем transport wide congestion
            if (useTwccResponder) {
                logger.info("Create TWCC Responder");
                delegate = new TwccResponder(session);
            } else if (_3RthGenEnabled) {
                logger.info("Create cc2 remote bitrate estimator");
                delegate = new Cc2RemoteBitrateEstimator(listener, client.getLogger(session.getId() + "-RBE2"));
            } else {
                logger.info("Create remote bitrate estimator");
                delegate = new LegacyRemoteBitrateEstimator(client, listener);
            }

            // Applies limits received before the delegate existed. Without this, the new delegate
            // would run without them.
            if (started) delegate.setMinMaxBitrate(minBitrate, maxBitrate);
            delegate.incomingPacket(packet);
        }
    }

    @Override
    public void updateSendTime(long sendTime) {
        if (delegate != null) delegate.updateSendTime(sendTime);
    }

    @Override
    public long getLatestEstimate() {
        // Zero means there is no estimate yet.
        if (delegate != null) return delegate.getLatestEstimate();
        else return 0;
    }

    @Override
    public void addSsrc(int ssrc) {
        if (delegate != null) delegate.addSsrc(ssrc);
    }

    @Override
    public void removeSsrc(int ssrc) {
        if (delegate != null) delegate.removeSsrc(ssrc);
    }

    @Override
    public void setMinMaxBitrate(long minBitrate, long maxBitrate) {
        // The limits are stored even when no delegate exists, so they can be applied when the
        // delegate is created.
        if (delegate != null) delegate.setMinMaxBitrate(minBitrate, maxBitrate);

        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
        this.started = true;
    }

    @Override
    public void process() {
        if (delegate != null) delegate.process();
    }

    @Override
    public long getNextProcessTime() {
        if (delegate != null) return delegate.getNextProcessTime();
        else return System.currentTimeMillis() + 1000; // 1 sec
    }

    @Override
    public long getBandwidthEstimate() {
        if (delegate != null) return delegate.getBandwidthEstimate();
        else return 0;
    }

    @Override
    public void onBitrateUpdate(long bitrate, long time) {
        if (delegate != null) delegate.onBitrateUpdate(bitrate, time);
    }
}
