/*
 * Keeps one audio and one video base pair for a session and stamps each RTP packet with the base's
 * time advanced to that packet's timestamp. The bases come from RTCP samples when the setting is
 * on and a sample arrives before any packet. Otherwise they come from the first packet's ts paired
 * with the current time. The audioFirst flag records which way was taken and holds the session to
 * it.
 */
package com.norvanix.media.sync;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;

public class MediaSessionSyncPoint {

    private static final String LOGGER_NAME = "_com.norvanix.media.sync.MediaSessionSyncPoint";
    private Logger log;
    private TimePair audioRtcp;
    private TimePair videoRtcp;
    private TimePair audioBase;
    private TimePair videoBase;
    /**
     * Null until the first sample or packet decides the mode. It becomes true after an RTCP sample
     * of either medium, and false after a packet fell back to local time, which makes all later
     * samples ignored.
     */
    private Boolean audioFirst = null;
    /**
     * Read once per instance, so a settings change only affects sync points created later.
     */
    private boolean useRtcpSync = Settings.USE_RTCP_SYNCH.getValue();

    public MediaSessionSyncPoint(MediaClient session) {
        this.log = session.getWCSClient().getLogger(LOGGER_NAME);
    }

    public synchronized void addAudioRtcpSample(TimePair audioTsTime) {
        if (useRtcpSync && (audioFirst == null || audioFirst)) {
            this.audioRtcp = audioTsTime.clone();
            if (audioBase == null) {
                audioFirst = true;
                audioBase = audioRtcp;
            } else {
                long currentTs = audioBase.getTs();
                audioBase = audioRtcp;
                audioBase.advance(currentTs);
            }
        }
    }

    public synchronized void addVideoRtcpSample(TimePair videoTsTime) {
        if (useRtcpSync && (audioFirst == null || audioFirst)) {
            this.videoRtcp = videoTsTime.clone();
            if (videoBase == null) {
                audioFirst = true;
                videoBase = videoRtcp;
            } else {
                long currentTs = videoBase.getTs();
                videoBase = videoRtcp;
                videoBase.advance(currentTs);
            }
        }
    }

    public synchronized boolean syncAudioPacket(RtpPacket packet, int audioRate) {
        if (audioBase == null) {
            // In RTCP mode a medium with no sample yet has no mapping, so its packets are dropped
            // rather than stamped on a different clock.
            if (audioFirst != null && audioFirst) {
                log.warn("Waiting rtcp sync of audio, already receive for video, current packet dropped");
                return false;
            }
            log.warn("Audio sync not available, use first packet time!");
            audioFirst = false;
            audioBase = new TimePair(packet.getRtpTimestamp(), System.currentTimeMillis(), audioRate);
        }
        long ts = audioBase.advance(packet.getRtpTimestamp());
        packet.setSyncTimestamp(ts);
        logAvSyncDelta();
        return true;
    }

    public synchronized boolean syncVideoPacket(RtpPacket packet) {
        if (videoBase == null) {
            if (audioFirst != null && audioFirst) {
                log.warn("Waiting rtcp sync of audio, already receive for video, current packet dropped");
                return false;
            }
            log.warn("Video sync not available, use first packet time!");
            audioFirst = false;
            videoBase = new TimePair(packet.getRtpTimestamp(), System.currentTimeMillis(), 90000);
        }
        long ts = videoBase.advance(packet.getRtpTimestamp());
        packet.setSyncTimestamp(ts);
        logAvSyncDelta();
        return true;
    }

    /**
     * Compares the latest stamped times; differences within 100 ms, other than exactly zero, are
     * not logged.
     */
    private void logAvSyncDelta() {
        if (audioBase == null || videoBase == null) {
            log.debug("Only one sync component available");
            return;
        }
        long delta = audioBase.getTime() - videoBase.getTime();
        if (delta == 0L) {
            log.debug("A/V synchronized");
        } else if (delta < -100L) {
            log.debug("A/V sync audio late ms " + Math.abs(delta));
        } else if (delta > 100L) {
            log.debug("A/V sync video late ms " + delta);
        }
    }
    /**
     * These resets keep audioFirst, so in RTCP mode packets are dropped
     * until the next sample.
     */
    public synchronized void resetAudioSync() {
        audioBase = null;
    }

    public synchronized void resetVideoSync() {
        videoBase = null;
    }
}
