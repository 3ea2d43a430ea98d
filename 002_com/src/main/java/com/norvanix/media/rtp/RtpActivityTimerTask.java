/*
 * Timer task that warns a session's listeners when a stream has received no RTP. Subclasses supply
 * the received flag, the SDP direction, the session, the enabled state and timer cancellation.
 * Each run does nothing unless the check is enabled and the direction is sendrecv or recvonly. If
 * nothing was received and the session is not on hold, every listener gets onNoRtpActivity with
 * the stream id; otherwise the activity flag is set back to false through the subclass.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.MediaSession;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RtpActivityTimerTask extends TimerTask {
    private static Logger LOG = LoggerFactory.getLogger("RtpActivityTimerTask");

    public static String AUDIO_ACTIVITY_NAME = "Audio RTP activity";
    public static String VIDEO_ACTIVITY_NAME = "Video RTP activity";

    private String streamId;

    public RtpActivityTimerTask(String streamId) {
        this.streamId = streamId;
    }

    public abstract boolean isRtpReceived();
    public abstract void setActivityFlag(boolean activity);
    public abstract SdpDirection getSdpState();
    public abstract MediaSession getSession();
    public abstract boolean isEnabled();
    public abstract void cancelTimer();

    private boolean isHeld(MediaSession session) {
        return session.isHolded();
    }

    @Override
    public void run() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Rtp activity check isEnabled " + isEnabled() +
                " sdpState " + getSdpState());
        }

        // Only directions in which the remote side sends media to us are checked; sendonly and
        // inactive return early.
        if (!isEnabled() ||
            (!SdpDirection.sendrecv.equals(getSdpState()) && !SdpDirection.recvonly.equals(getSdpState()))) {
            return;
        }
        MediaSession session = getSession();
        // A held session counts as active, so no event is raised while on hold.
        if (!isRtpReceived() && !isHeld(session)) {
            LOG.warn("RTP ACTIVITY EVENT DETECTED!");
            for (SessionListener listener: session.getSessionEventListeners()) {
                try {
                    listener.onNoRtpActivity(streamId);
                } catch(Exception e) {
                    //a failing listener would fail again on every run, so the timer is cancelled
                    LOG.error("Error onNoRtpActivity. rtpActivityTimer will be cancelled", e);
                    // Listeners after the failing one are not called on this run.
                    cancelTimer();
                    return;
                }
            }
        } else {
            // Reached both when RTP arrived and when the session is on hold.
            setActivityFlag(false);
        }
    }
}
