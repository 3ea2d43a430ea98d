/*
 * Polling helpers for tests: each waitFor method wraps a check on a server singleton (sessions,
 * clients, RTSP agents, CDN nodes and ACLs, pull agents, native resource counts) in waitUntil,
 * which re-evaluates it every 20 ms until it holds or the time runs out. They return the final
 * result of the check instead of throwing, so callers assert on it. isReceivingVideo and
 * isMediaPlaying are also public for one-shot checks.
 */
package com.norvanix.directpublish.test;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.media.distributor3.Distributor;
import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.rtp.RtpVideoStreamer;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.server.CdnService;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.rtsp.RtspAgentRegistry;
import com.norvanix.sip.call.SipCall;

import java.util.function.Supplier;

public class WaitHelper {
    /**
     * Sleeps 20 ms between checks while the elapsed time is below waitTime and the condition is
     * false, then evaluates the condition once more and returns that value, so a condition that
     * turns true at the deadline still counts. A condition true at once is evaluated twice, and
     * with waitTime 0 or less it is evaluated once. The condition must not return null, since the
     * Boolean is unboxed.
     */
    public static boolean waitUntil(Supplier<Boolean> waitCondition, long waitTime) throws InterruptedException {
        long step = 20;
        long timeout = waitTime;
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeout && !waitCondition.get()) {
            Thread.sleep(step);
        }
        return waitCondition.get();
    }

    public static boolean waitForReceivingVideo(String mediaSessionId, long waitTime) throws InterruptedException {
        return waitUntil(() -> isReceivingVideo(mediaSessionId), waitTime);
    }

    /**
     * Video processing is considered started when frame counter is not negative
     */
    public static boolean isReceivingVideo(String mediaSessionId) {
        // False until a session with this id exists and has a video processor; after that, any
        // last frame time above -1 counts as receiving.
        MediaSession session = SessionManager.getInstance().getSession(mediaSessionId);
        if (session == null) return false;
        if (session.getMediaClient().getVideoProcessor() == null) return false;
        return session.getMediaClient().getVideoProcessor().getLastFrameTime() > -1;
    }

    public static boolean waitForMediaPlaying(String sessionId, long waitTime) throws InterruptedException {
        return waitUntil(() -> isMediaPlaying(sessionId), waitTime);
    }

    /**
     * Sessions with a video processor report through isProcessingMedia. Sessions without one are
     * checked through their RTP video player, and a missing player counts as not playing.
     */
    public static boolean isMediaPlaying(String sessionId) {
        MediaSession m = SessionManager.getInstance().getSession(sessionId);
        if (m == null) {
            return false;
        }
        if (m.getMediaClient().getVideoProcessor() != null) {
            return m.getMediaClient().isProcessingMedia();
        } else {
            if (m.getVideoSession().getRtpVideoPlayer() == null) {
                return false;
            }
            return m.getVideoSession().getRtpVideoPlayer().isPlaying();
        }
    }
    /**
     * True once the session's RTP video streamer has sent at least one packet; a missing session
     * or streamer counts as false.
     */
    public static boolean waitForRtpVideoStreamed(String sessionId, long waitTime) throws InterruptedException {
        return waitUntil(() -> {
            MediaSession s = SessionManager.getInstance().getSession(sessionId);
            if (s == null) {
                return false;
            }
            RtpVideoStreamer streamer = s.getVideoSession().getRtpVideoStreamer();
            if (streamer == null) {
                return false;
            }
            return streamer.getPacketCount() > 0;
        },waitTime);
    }

    public static boolean waitForStreamPresent(String name, long waitTime) throws InterruptedException {
        return waitUntil(() -> SessionManager.getInstance().findPublishedByStreamName(name) != null, waitTime);
    }

    public static boolean waitForNoStreams(long waitTime) throws InterruptedException {
        return waitUntil(() -> SessionManager.getInstance().getSessionCount() == 0, waitTime);
    }

    public static boolean waitForStreamAbsent(String name, long waitTime) throws InterruptedException {
        return waitUntil(() -> SessionManager.getInstance().getSession(name) == null, waitTime);
    }

    /**
     * A null recorder never becomes active, and it counts as done at once.
     */
    public static boolean waitForRecorderActive(FileRecorder recorder, long timeout) throws InterruptedException {
        return waitUntil(() -> recorder != null && !recorder.isDestroyed(), timeout);
    }

    public static boolean waitForRecorderDone(FileRecorder recorder, long timeout) throws InterruptedException {
        return waitUntil(() -> recorder == null || recorder.isDestroyed(), timeout);
    }


    public static boolean waitForClientGone(String clientId, long timeout) throws InterruptedException {
        return waitUntil(() -> WCSClients.getInstance().findByClientId(clientId) == null, timeout);
    }

    public static boolean waitForServerClientGone(String url, long timeout) throws InterruptedException {
        return waitUntil(() -> RtspAgentRegistry.getInstance().findByUri(url) == null, timeout);
    }

    public static boolean waitForCounterZero(Distributor distributor, long waitTime) throws InterruptedException {
        return waitUntil(() -> distributor.getQueueLength() == 0, waitTime);
    }

    public static boolean waitForCallEstablished(SipCall call, long waitTime) throws InterruptedException {
        return waitUntil(() -> SoftphoneCallState.ESTABLISHED.equals(call.getState()), waitTime);
    }

    /**
     * readCount gives 0 for a key that is absent, so with a count of 0 or more an absent key waits
     * the full time and returns false.
     */
    public static boolean waitForCountAbove(String name, int count, long waitTime) throws InterruptedException {
        return waitUntil(() -> readCount(name) > count, waitTime);
    }

    /**
     * Joins all resource description lines, each ending in a newline, finds the first occurrence
     * of key and parses the text from the end of key up to the next newline as an int. For the
     * line frames=12 and the key frames= this gives 12. A key that does not appear gives 0. Text
     * after the key that is not a plain integer, such as a leading space, makes parseInt throw
     * NumberFormatException.
     */
    private static int readCount(String key) {
        StringBuilder builder = new StringBuilder();
        for (String s : NativeResourceMonitor.getInstance().describeResources()) {
            builder.append(s).append("\n");
        }
        if (!builder.toString().contains(key)) {
            return 0;
        }
        return Integer.parseInt(builder.substring(builder.indexOf(key) + key.length(), builder.indexOf("\n", builder.indexOf(key))));
    }

    public static boolean waitForOriginActive(long waitTime) throws InterruptedException {
        return waitUntil(WaitHelper::isOriginActive, waitTime);
    }

    public static boolean waitForOriginInactive(long waitTime) throws InterruptedException {
        return waitUntil(() -> !isOriginActive(), waitTime);
    }

    public static boolean waitForNodeRegistered(ICDNNodeInfo nodeInfo, long waitTime) throws InterruptedException {
        return waitUntil(() -> CdnService.getInstance().getNodes().contains(nodeInfo), waitTime);
    }

    public static boolean waitForNodes(long waitTime) throws InterruptedException {
        return waitUntil(() -> CdnService.getInstance().getRoutes().size() > 0, waitTime);
    }

    public static boolean waitForNoNodes(long waitTime) throws InterruptedException {
        return waitUntil(() -> CdnService.getInstance().getRoutes().size() == 0, waitTime);
    }

public static boolean waitForMapping(String streamName, String nodeName, long waitTime) throws InterruptedException {
        return waitUntil(() -> CdnService.getInstance().isAllowedToPlay(streamName, nodeName), waitTime);

    }

    /**
     * A node counts as known while the CDN service returns ACL entries for its name, and as gone
     * once it returns null.
     */
    public static boolean waitForNodeByName(String nodeName, long waitTime) throws InterruptedException {
        return waitUntil(() -> CdnService.getInstance().getAclEntries(nodeName) != null, waitTime);
    }
    public static boolean waitForNodeGone(String nodeName, long waitTime) throws InterruptedException {
        return waitUntil(() -> CdnService.getInstance().getAclEntries(nodeName) == null, waitTime);
    }
    public static boolean waitForNoMapping(String streamName, String nodeName, long waitTime) throws InterruptedException {
        return waitUntil(() -> !CdnService.getInstance().isAllowedToPlay(streamName, nodeName), waitTime);
    }

    public static boolean waitForAgentMatch(AgentFilter filter, long waitTime) throws InterruptedException {
        return waitUntil(() -> AgentFactory.isRegistered(filter), waitTime);
    }
    public static boolean waitForNoAgentMatch(AgentFilter filter, long waitTime) throws InterruptedException {
        return waitUntil(() -> !AgentFactory.isRegistered(filter), waitTime);
    }

    /**
     * Only the first node with role ORIGIN decides, and its global state must be ACTIVE; later
     * ORIGIN nodes are not looked at. With no ORIGIN node the result is false.
     */
    private static boolean isOriginActive() {
        for (ICDNNodeInfo nim : CdnService.getInstance().getNodes()) {
            if ("ORIGIN".equals(nim.getRole())) {
                return "ACTIVE".equals(nim.getGlobalState());
            }
        }
        return false;
    }
}
