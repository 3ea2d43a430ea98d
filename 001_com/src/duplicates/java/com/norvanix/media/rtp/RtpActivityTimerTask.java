/*
 * Periodic check that tells a media session's listeners when media that should be arriving has not
 * been received. Subclasses supply the enabled flag, the received-RTP flag, the negotiated
 * direction, the session and timer cancellation. run reads them in that order and then either
 * notifies the listeners or switches itself off.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.sdp.MediaDirection;
import com.norvanix.media.listener.MediaSessionListener;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RtpActivityTimerTask extends TimerTask {

    private static Logger LOG = LoggerFactory.getLogger("RtpActivityTimerTask");
    public static String AUDIO_ACTIVITY_LABEL = "Audio RTP activity";
    public static String VIDEO_ACTIVITY_LABEL = "Video RTP activity";

    private String activityName;

    /**
     * activityName is passed unchanged to every onNoRtpActivity call, so listeners can tell which
     * check fired.
     */
    public RtpActivityTimerTask(String activityName) {
        this.activityName = activityName;
    }

    /**
     * @return whether the activity check is enabled
     */
    public abstract boolean isEnabled();
    /**
     * @return whether RTP was received
     */
    public abstract boolean isRtpReceived();
    /**
     * @param enabled whether the activity check is enabled
     */
    public abstract void setEnabled(boolean enabled);
    /**
     * @return media direction of the session
     */
    public abstract MediaDirection getSdpState();
    /**
     * @return session
     */
    public abstract MediaSession getSession();
    /**
     * Cancels the activity timer
     */
    public abstract void cancelTimer();

    private boolean isHeld(MediaSession session) {
        return session.isHolded();
    }

    @Override
    public void run() {

        if(LOG.isDebugEnabled()) {
            LOG.debug("Rtp activity check isEnabled " + isEnabled() + " sdpState " + getSdpState());}

        if (!isEnabled()) {
            return;
        }
        // Only sendrecv and recvonly expect inbound media. Any other direction, including null,
        // ends the run and leaves the enabled flag as it is.
        if (!(MediaDirection.sendrecv.equals(getSdpState()) || MediaDirection.recvonly.equals(getSdpState()))) {
            // no need to wait RTP
            return;
        }
        MediaSession session = getSession();
        // A held session is exempt, so silence during hold never raises the event.
        if (!isRtpReceived() && !isHeld(session)) {
            LOG.warn("RTP ACTIVITY EVENT DETECTED!");
            for (MediaSessionListener eventListener : session.getSessionEventListeners()) {
                try {
                    eventListener.onNoRtpActivity(activityName);
                } catch (Exception e) {
                    LOG.error("Error onNoRtpActivity. rtpActivityTimer will be cancelled", e);
                    cancelTimer();
                    break;
                }
            }
        } else {
            // Once RTP has been seen, or the session is held, the check disables itself. Later
            // runs then return at the isEnabled test until something enables it again.
            setEnabled(false);
        }
    }
}
