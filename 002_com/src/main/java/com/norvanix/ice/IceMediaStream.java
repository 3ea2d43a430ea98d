/*
 * Keeps this stream's components in its own map keyed by component ID, in insertion order. Every
 * getter locks that map and returns a copy, so callers can iterate the copy while components are
 * added. createComponent, which IceAgent.createComponent calls, assigns the next ID, builds the
 * component with its socket, and stores it under that ID, all under the same lock.
 */
package com.norvanix.ice;

import com.norvanix.sdk.client.MediaClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ice4j.Transport;
import org.ice4j.ice.Agent;
import org.ice4j.ice.KeepAliveStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IceMediaStream extends org.ice4j.ice.IceMediaStream {
    private static final String LOGGER_NAME = "_com.norvanix.ice.IceMediaStream";//параметры логирования
    private static final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);

    /**
     * The components of this stream. The served ice4j keeps its own map private, so the stream keeps
     * the components it creates here and answers the component getters from it.
     */
    private final Map<Integer, org.ice4j.ice.Component> components = new LinkedHashMap<>();
    /**
     * IDs start at 1 and are incremented before construction, so a failed construction still uses
     * up an ID: if the first component succeeds and the second throws, the next successful one
     * gets 3.
     */
    private int lastComponentID = 0;

    public IceMediaStream(Agent agent, String name) {
        super(agent, name);
    }

    @Override
    public org.ice4j.ice.Component getComponent(int id) {
        synchronized (components) {
            return components.get(id);
        }
    }

    @Override
    public List<org.ice4j.ice.Component> getComponents() {
        synchronized (components) {
            return new ArrayList<>(components.values());
        }
    }

    @Override
    public int getComponentCount() {
        synchronized (components) {
            return components.size();
        }
    }

    @Override
    public List<Integer> getComponentIDs() {
        synchronized (components) {
            return new ArrayList<>(components.keySet());
        }
    }

    public Component createComponent(KeepAliveStrategy keepAliveStrategy, int port, MediaClient mediaClient, Transport proto) {
        synchronized (components) {
            try {

                Component component =
                        new Component(++lastComponentID, this, keepAliveStrategy, port, mediaClient, proto);
                // The component's ID is the one passed to its constructor, so the key matches
                // lastComponentID.
                components.put(component.getComponentID(), component);
                return component;
            } catch (Exception ex){
                mediaClient.getWCSClient().getLogger(LOGGER_NAME).error("Can not create com.norvanix.ice.Component " + ex.getMessage(), ex);
                mainLog.error("Can not create com.norvanix.ice.Component ", ex);
                return null;
            }
        }
    }
}
