/*
 * Receives agent state changes: it is called on registration with the current state and after each
 * change, on the thread that made the change.
 */
package com.norvanix.media.vod.agent;

@Deprecated
public interface StateListener {
    void onStateChanged(AbstractVodAgent agent, AgentState state);
}
