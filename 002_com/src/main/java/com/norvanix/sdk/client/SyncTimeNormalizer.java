/*
 * Maps incoming audio and video sync times onto a wall-clock base. The first call to either
 * normalizer runs refresh(), which sets both outputs to System.currentTimeMillis(). Later calls
 * add the difference between consecutive inputs of that stream. refresh() may be called at any
 * time to rebase both outputs; the last inputs are kept, so the next shift is still measured from
 * the previous input.
 */
package com.norvanix.sdk.client;

import org.slf4j.Logger;

public class SyncTimeNormalizer {
    private long lastAudioSyncTime;
    private long lastVideoSyncTime;
    private long audioSyncTime;
    private long videoSyncTime;

    private Logger log;

    public SyncTimeNormalizer(WCSClient client) {
        log = client.getLogger("SyncTimeNormalizer");
    }

    public long normalizeAudio(long audioSyncTime) {
        if (lastAudioSyncTime == 0) {
            lastAudioSyncTime = audioSyncTime;
        }

        // Zero means no base yet, so the first call returns the wall clock. Example: input 1000 at
        // clock T returns T; a next input of 1040 gives shift 40 and returns T+40. Because
        // refresh() also sets the video base, a first video call after this sees a shift of 0 and
        // returns T.
        if (this.audioSyncTime == 0) {
            refresh();
        } else {
            long shift = audioSyncTime - lastAudioSyncTime;
            this.audioSyncTime += shift;
            lastAudioSyncTime = audioSyncTime;
            if (log.isDebugEnabled()) {
                log.debug("Normalized audio sync time: " + audioSyncTime + "->" + this.audioSyncTime);
            }
        }
        return this.audioSyncTime;
    }

    public long normalizeVideo(long videoSyncTime) {
        if (lastVideoSyncTime == 0) {
            lastVideoSyncTime = videoSyncTime;
        }

        if (this.videoSyncTime == 0) {
            refresh();
        } else {
            long shift = videoSyncTime - lastVideoSyncTime;
            this.videoSyncTime += shift;
            lastVideoSyncTime = videoSyncTime;
            if (log.isDebugEnabled()) {
                log.debug("Normalized video sync time: " + videoSyncTime + "->" + this.videoSyncTime);
            }
        }
        return this.videoSyncTime;
    }

    public void refresh() {
        audioSyncTime = System.currentTimeMillis();
        videoSyncTime = System.currentTimeMillis();
        log.info("Refreshed sync time");
    }

    public long getAudioSyncTime() {
        return this.audioSyncTime;
    }

    public long getVideoSyncTime() {
        return this.videoSyncTime;
    }
}
