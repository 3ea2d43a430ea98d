package com.norvanix.agent.support.util;

import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.media.session.SessionManager;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.agent.AgentRegistry;
import com.norvanix.server.remote.rtsp.RtspAgentManager;
import com.norvanix.server.remote.transcoder.TranscoderAgentManager;
import com.norvanix.server.remote.vod.VodAgentManager;

/**
 * Waits in agent tests for agents, streams and media resources of the local server to appear or go
 * away. Each method polls until the condition holds or the timeout in milliseconds passes, and
 * tells which came first.
 */
public class WaitUtils {

    /**
     * Waits until an agent matching the filter is registered in the storage of its URI scheme.
     */
    public static boolean waitForAgent(AgentFilter filter, long timeoutMs) {
        return ConditionWaiter.waitFor(() -> AgentFactory.isRegistered(filter), timeoutMs);
    }

    public static boolean waitForRemoval(AgentFilter filter, long timeoutMs) {
        return ConditionWaiter.waitFor(() -> !AgentFactory.isRegistered(filter), timeoutMs);
    }

    /**
     * Waits until no mixer, RTSP, transcoder or VOD agent is left.
     */
    public static boolean waitForAllRemoved(long timeoutMs) {
        // All four agent stores must be empty in the same poll.
        return ConditionWaiter.waitFor(() -> AgentRegistry.getInstance().getAgents().isEmpty()
                && RtspAgentManager.getInstance().getAgents().isEmpty()
                && TranscoderAgentManager.getInstance().getAgents().isEmpty()
                && VodAgentManager.getInstance().getAgents().isEmpty(), timeoutMs);
    }

    public static boolean waitForUriRemoval(String uri, long timeoutMs) {
        // Only RTSP agents are searched by URI.
        return ConditionWaiter.waitFor(() -> RtspAgentManager.getInstance().findFirstByUri(uri) == null, timeoutMs);
    }

    /**
     * Polls every 50 ms, through ConditionWaiter.
     */
    public static boolean waitForStream(String streamName, long timeoutMs) {
        return ConditionWaiter.waitForStream(streamName, timeoutMs);
    }

    public static boolean waitForSessionRemoval(String mediaSessionId, long timeoutMs) {
        return ConditionWaiter.waitForSessionClosed(mediaSessionId, timeoutMs);
    }

    /**
     * Waits until a media resource whose name contains the given text is in use, checking every
     * pollIntervalMs milliseconds.
     */
    public static boolean waitForContent(String content, int pollIntervalMs, long timeoutMs) {
        // Same loop as ConditionWaiter.waitFor, with a caller-chosen interval. An interrupt
        // returns false with the flag set again.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String name : NativeResourceMonitor.getInstance().describeResources()) {
                // This is a plain substring match, so "cam1" also matches "cam10".
                if (name.contains(content)) {
                    return true;
                }
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
