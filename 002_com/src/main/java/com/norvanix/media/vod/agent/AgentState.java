/*
 * Agent lifecycle: NEW, then READY after open, RUNNING after play, and finally STOPPED or FAILED.
 */
package com.norvanix.media.vod.agent;

@Deprecated
public enum AgentState {
    NEW, READY, RUNNING, STOPPED, FAILED;
}
