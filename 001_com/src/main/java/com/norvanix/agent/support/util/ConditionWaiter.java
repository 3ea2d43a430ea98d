/*
 * Every waiter builds a BooleanSupplier and hands it to waitFor, which owns the polling loop and
 * the deadline. The supplier reads the current state again on each call, from the CdnService or
 * SessionManager singleton or from the given recorder. No state is kept between calls, so tests
 * can call the methods in any order. Paired methods such as waitForRoute and waitForNoRoutes test
 * opposite conditions over the same data.
 */
package com.norvanix.agent.support.util;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.node.NodeState;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.session.SessionManager;
import com.norvanix.server.CdnService;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Waits in tests for a state of the local server (CDN nodes, routes and access lists, media
 * sessions, recordings). Each method polls until the condition holds or the timeout in milliseconds
 * passes, and tells which came first.
 */
public class ConditionWaiter {
    /**
     * Pause between checks, so a condition that turns true is seen up to about this long late,
     * plus the time one check takes.
     */
    private static final long POLL_INTERVAL_MS = 50;

    /**
     * The condition is checked before the deadline, so it runs at least once even with a timeout
     * of zero or less, and once more after the deadline is reached. With timeoutMs 100, checks run
     * at about 0, 50 and 100 ms, and a condition that turns true only at the 100 ms check still
     * returns true. An exception thrown by the condition is not caught here.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // A timeout such as Long.MAX_VALUE overflows this sum to a negative deadline, so the
        // method returns false right after the first failed check.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so that callers further up still see it, and
                // reports false as if the timeout had passed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Waits until the local node knows a node with this id, role and states.
     */
    public static boolean waitForNode(ICDNNodeInfo node, long timeoutMs) {
        return waitFor(() -> {
            for (ICDNNodeInfo known : CdnService.getInstance().getNodes()) {
                // All four fields must be equal. Objects.equals counts two nulls as equal, so a
                // node given with a null state matches a known node whose state is also null.
                if (Objects.equals(node.getId(), known.getId())
                        && Objects.equals(node.getRole(), known.getRole())
                        && Objects.equals(node.getGlobalState(), known.getGlobalState())
                        && Objects.equals(node.getProcessingState(), known.getProcessingState())) {
                    return true;
                }
            }
            return false;
        }, timeoutMs);
    }

    /**
     * Waits until the local node knows an active origin, edge and transcoder.
     */
    public static boolean waitForCluster(long timeoutMs) {
        return waitFor(() -> {
            // Roles are collected afresh on every poll, so a node that leaves ACTIVE no longer
            // counts at the next check.
            Set<CDNRole> roles = EnumSet.noneOf(CDNRole.class);
            List<ICDNNodeInfo> nodes = CdnService.getInstance().getNodes();
            for (ICDNNodeInfo known : nodes) {
                // The global state is compared as text with the enum constant's name.
                // CDNRole.valueOf throws for role text that is not a CDNRole constant, and that
                // exception is not caught by waitFor.
                if (NodeState.ACTIVE.name().equals(known.getGlobalState())) {
                    roles.add(CDNRole.valueOf(known.getRole()));
                }
            }
            // Other roles may be present as well; only these three must each have at least one
            // active node.
            return roles.containsAll(EnumSet.of(CDNRole.ORIGIN, CDNRole.EDGE, CDNRole.TRANSCODER));
        }, timeoutMs);
    }

    public static boolean waitForRoute(long timeoutMs) {
        return waitFor(() -> !CdnService.getInstance().getRoutes().isEmpty(), timeoutMs);
    }

    public static boolean waitForNoRoutes(long timeoutMs) {
        return waitFor(() -> CdnService.getInstance().getRoutes().isEmpty(), timeoutMs);
    }

    public static boolean waitForAcl(String streamName, long timeoutMs) {
        // A null entry set means the stream has no access list; an empty set still counts as
        // present.
        return waitFor(() -> CdnService.getInstance().getAclEntries(streamName) != null, timeoutMs);
    }

    public static boolean waitForAclRemoval(String streamName, long timeoutMs) {
        return waitFor(() -> CdnService.getInstance().getAclEntries(streamName) == null, timeoutMs);
    }

    public static boolean waitForAclKey(String streamName, String key, long timeoutMs) {
        return waitFor(() -> {
            Set<String> entries = CdnService.getInstance().getAclEntries(streamName);
            return entries != null && entries.contains(key);
        }, timeoutMs);
    }

    public static boolean waitForAclKeyRemoval(String streamName, String key, long timeoutMs) {
        return waitFor(() -> {
            Set<String> entries = CdnService.getInstance().getAclEntries(streamName);
            // Also true when the whole list is gone, so removing the stream's list counts as
            // removing the key.
            return entries == null || !entries.contains(key);
        }, timeoutMs);
    }

    /**
     * Waits until a published stream with this name is on the server.
     */
    public static boolean waitForStream(String streamName, long timeoutMs) {
        return waitFor(() -> SessionManager.getInstance().findPublishedByStreamName(streamName) != null, timeoutMs);
    }

    public static boolean waitForSessionClosed(String mediaSessionId, long timeoutMs) {
        // Also true at once for an id the SessionManager never knew.
        return waitFor(() -> SessionManager.getInstance().getSession(mediaSessionId) == null, timeoutMs);
    }

    public static boolean waitForRecordingStarted(FileRecorder recorder, long timeoutMs) {
        return waitFor(recorder::isRecording, timeoutMs);
    }

    public static boolean waitForRecordingStopped(FileRecorder recorder, long timeoutMs) {
        return waitFor(() -> !recorder.isRecording(), timeoutMs);
    }
}
