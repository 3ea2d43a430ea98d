/*
 * Decides whether this CDN node should take new streams. A non-null state set on CdnService wins
 * outright. Otherwise only a node whose role is TRANSCODER is measured, against five figures taken
 * from the OS bean, NativeResourceMonitor and StatsReport, each compared with its own setting. The
 * first figure at or over its threshold returns the configured threshold state. When none fires,
 * or for any other role, the result is NEW_STREAMS_ALLOWED. Only the role is fixed; thresholds and
 * measurements are read anew on each call.
 */
package com.norvanix.server;

import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.node.ICDNNodeStateProvider;
import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.http.stats.StatsReport;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdnNodeStateProvider implements ICDNNodeStateProvider {
    private static final Logger log = LoggerFactory.getLogger(CdnNodeStateProvider.class);

    /**
     * Read once in the constructor, so a later change to the CDN role setting does not reach a
     * provider that already exists.
     */
    private final CDNRole role;

    public CdnNodeStateProvider() {
        this.role = Settings.CDN_ROLE.getValue();
    }

    @Override
    public CDNNodeState getCurrentState() {
        // Returning this first means none of the measurements below are taken while an override is
        // set.
        CDNNodeState override = CdnService.getInstance().getState();
        if (override != null) {
            return override;
        }

        // The checks run in a fixed order and stop at the first hit, so a node over several limits
        // reports and logs only the earliest one.
        if (CDNRole.TRANSCODER.equals(role)) {
            CDNNodeState thresholdState = Settings.CDN_TRANSCODER_THRESHOLD_STATE.getValue();

            OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
            // Load is divided per processor: a one-minute load of 6.0 on 4 processors gives 1.5,
            // which trips a threshold of 1.2. The bean reports a negative load when none is
            // available, and a negative value never reaches a positive threshold.
            final double loadAverage = operatingSystemMXBean.getSystemLoadAverage() / operatingSystemMXBean.getAvailableProcessors();
            final double loadAverageThreshold = Settings.CDN_NODE_LOAD_AVERAGE_THRESHOLD.getValue();
            // The same rule applies to every check here: a threshold of zero or less disables it,
            // and a value equal to the threshold already counts as reached.
            if (loadAverageThreshold > 0 && loadAverage >= loadAverageThreshold) {
                if (log.isDebugEnabled()) {
                    log.debug("System load average threshold reached, la - " + loadAverage);
                }
                return thresholdState;
            }

            final int videoEncoders = NativeResourceMonitor.getInstance().countVideoEncoders();
            final int videoEncodersThreshold = Settings.CDN_TRANSCODER_VIDEO_ENCODERS_THRESHOLD.getValue();
            if (videoEncodersThreshold > 0 && videoEncoders >= videoEncodersThreshold) {
                if (log.isDebugEnabled()) {
                    log.debug("Total encoders threshold reached, videoEncoders - " + videoEncoders);
                }
                return thresholdState;
            }

            final int encodingLoad = StatsReport.getIntValue("transcoding_video_encoding_load");
            final int videoEncodingLoadThreshold = Settings.CDN_TRANSCODER_VIDEO_ENCODERS_LOAD_THRESHOLD.getValue();
            if (videoEncodingLoadThreshold > 0 && encodingLoad >= videoEncodingLoadThreshold) {
                if (log.isDebugEnabled()) {
                    log.debug("Encoders load threshold reached, encodersLoad - " + encodingLoad);
                }
                return thresholdState;
            }

            final int decodingLoad = StatsReport.getIntValue("transcoding_video_decoding_load");
            final int videoDecodingLoadThreshold = Settings.CDN_TRANSCODER_VIDEO_DECODERS_LOAD_THRESHOLD.getValue();
            if (videoDecodingLoadThreshold > 0 && decodingLoad >= videoDecodingLoadThreshold) {
                if (log.isDebugEnabled()) {
                    log.debug("Decoders load threshold reached, decodersLoad - " + decodingLoad);
                }
                return thresholdState;
            }

            final int degradedStreams = StatsReport.getIntValue("degraded_streams_percent");
            final int degradedStreamsThreshold = Settings.CDN_TRANSCODER_DEGRADED_STREAMS_THRESHOLD.getValue();
            if (degradedStreamsThreshold > 0 && degradedStreams >= degradedStreamsThreshold) {
                if (log.isDebugEnabled()) {
                    log.debug("Degraded streams threshold reached, degradedStreams - " + degradedStreams + "%");
                }
                return thresholdState;
            }
        }

        return CDNNodeState.NEW_STREAMS_ALLOWED;
    }

}
