/*
 * Records the outcome of one AgentFactory.play request for a test thread that waits on this
 * object's monitor. Failure callbacks set the failed flag and then notify. onReadyToPlay stores
 * the agent, wakes waiters and only then starts playback. onShutdown wakes waiters without marking
 * failure.
 */
package com.norvanix.directpublish.test;

import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentListener;

public class PlayListener implements AgentListener {

    private boolean failed;
    private Agent player;

    public PlayListener() {
        failed = false;
    }

    @Override
    public void onReadyToPlay(Agent agent, String alias) {
        this.player = agent;

        notifyWaiters();

        agent.play();
    }

    @Override
    public void onNotFound(String alias) {
        failed = true;
        notifyWaiters();
    }

    @Override
    public void onConnectionFailed() {
        failed = true;
        notifyWaiters();
    }

    @Override
    public void onPlayFailed(String info) {
        failed = true;
        notifyWaiters();
    }

    @Override
    public void onShutdown() {
        // Leaves failed unchanged, so a waiter woken here sees success unless a failure callback
        // came first.
        notifyWaiters();
    }

    private void notifyWaiters() {
        synchronized (this) {
            this.notifyAll();
        }
    }

    public boolean isFailed() {
        return failed;
    }

    public Agent getPlayer() {
        return player;
    }
}
