/*
 * Attaches a listener to the agent that matches a filter, creating the agent when storage has
 * none. The lookup and the creation run together under AgentFactory.LOCK. An agent that already
 * existed then receives the listener through addListener outside the lock. connect branches on the
 * outcome: a failure notifies the listener, an existing agent may report that it is ready, and a
 * new agent is initialized with the profile.
 */
package com.norvanix.server.remote;

import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects a listener to a new or existing agent
 */
public class AgentConnector {

    private static final Logger log = LoggerFactory.getLogger(AgentConnector.class);

    private final AgentStorage storage;
    private final AgentFilter filter;
    private final AgentListener listener;
    private final IStreamProfile profile;
    private final AgentRole role;
    private final String key;

    protected AgentConnector(AgentStorage storage, AgentFilter filter, AgentListener listener, IStreamProfile profile, AgentRole role, String key) {
        this.storage = storage;
        this.filter = filter;
        this.listener = listener;
        this.profile = profile;
        this.role = role;
        this.key = key;
    }

    /**
     * Creates or finds an existing agent and connects it
     */
    protected AddListenerResult connect() throws Exception {
        // A newly created agent leaves result null, which routes it to initAgent. An existing
        // agent has result set by addListener. If createAgent returned null, isFailed becomes
        // true.
        AgentHolder holder = acquireAgent();
        if (holder.isFailed()) {
            listener.onConnectionFailed();
            return AddListenerResult.FAILED;
        } else if (holder.hasAgent()) {
            notifyIfReady(holder);
        } else {
            initAgent(holder);
        }
        // For an existing agent this returns the addListener result unchanged; READY_TO_PLAY only
        // additionally fires onReadyToPlay in notifyIfReady.
        return holder.result;
    }

    private AgentHolder acquireAgent() throws Exception {
        AgentHolder holder = new AgentHolder();
        boolean agentCreated = false;
        synchronized (AgentFactory.LOCK) {
            holder.agent = storage.get(filter);
            if (holder.agent == null) {
                // The listener goes into createAgent itself, so a new agent never passes through
                // addListener here.
                holder.agent = storage.createAgent(filter, role, listener, key);
                agentCreated = true;
            }
        }
        // addListener runs outside the lock, so other connectors are not held up while the agent
        // takes its own stateLock.
        if (!agentCreated) {
            holder.result = holder.agent.addListener(listener);
            if (holder.result.equals(AddListenerResult.FAILED)) {
                log.error("Failed to add listener to agent " + holder.agent);
            }
        }
        return holder;
    }

    private void notifyIfReady(AgentHolder holder) {
        switch (holder.result) {
            case READY_TO_PLAY:
                listener.onReadyToPlay(holder.agent, filter.getLocalStreamName());
                break;
            default:
        }
    }

    private void initAgent(AgentHolder holder) {
        try {
            holder.agent.init(profile);
            holder.result = AddListenerResult.ADDED;
        } catch (AgentInitException e) {
            log.warn("Can't init agent " + profile, e);
            listener.onConnectionFailed();
            // Shutting down after a failed init ends the agent; for a BaseAgent this also removes
            // it from storage, so the next connect for the filter creates a fresh one.
            holder.agent.shutdown();
            holder.result = AddListenerResult.FAILED;
        }
    }

    private static final class AgentHolder {
        Agent agent;
        AddListenerResult result;

        /**
         * result stays null for a freshly created agent, so this is true only for an agent that
         * was found and answered addListener.
         */
        boolean hasAgent() {
            return agent != null && result != null;
        }

        boolean isFailed() {
            return agent == null || AddListenerResult.FAILED.equals(result);
        }
    }
}
