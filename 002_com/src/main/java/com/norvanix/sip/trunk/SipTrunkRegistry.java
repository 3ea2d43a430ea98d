/*
 * Process-wide singleton that builds one SipTrunk per configuration entry when the class is first
 * loaded and indexes the trunks by local port. Lookups by port, a read-only view of all trunks and
 * a flattened list of their per-user clients are all served from that map.
 */
package com.norvanix.sip.trunk;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.softphone.exception.SoftphoneFactoryException;
import com.norvanix.sip.trunk.config.SipTrunkConfig;
import com.norvanix.sip.trunk.config.SipTrunkConfigEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipTrunkRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(SipTrunkRegistry.class);

    private final static SipTrunkRegistry INSTANCE = new SipTrunkRegistry();

    public static SipTrunkRegistry getInstance() {
        return INSTANCE;
    }

    private final ConcurrentHashMap<Integer, SipTrunk> trunks = new ConcurrentHashMap<>();

    private SipTrunkRegistry() {
        // Each entry key becomes the trunk identifier; a trunk whose softphone cannot be created
        // is logged and skipped, so the registry may hold fewer trunks than entries.
        for (Map.Entry<String, SipTrunkConfigEntry> entry : SipTrunkConfig.getInstance().getConfiguration()) {
            try {
                SipTrunk trunk = new SipTrunk(entry.getValue().getLocalPort(),
                        entry.getValue().getProxyIp(),
                        entry.getValue().getRemotePort(),
                        entry.getValue().getUrl(),
                        entry.getKey(),
                        entry.getValue().getSdp(),
                        entry.getValue().getSdpParams(),
                        entry.getValue().getVisibleName());
                // Keyed by local port: two entries with the same port leave only the later one.
                trunks.put(trunk.getLocalPort(), trunk);
            } catch (SoftphoneFactoryException e) {
                LOG.error("Failed to configure sip trunk " + entry.getKey(), e);
            }
        }
    }

    public SipTrunk getTrunk(int port) {
        // Returns null when no trunk uses that local port.
        return trunks.get(port);
    }

    public Collection<SipTrunk> getTrunks() {
        // A read-only live view; trunks cannot be added or removed through it.
        return Collections.unmodifiableCollection(trunks.values());
    }

    public Collection<WCSClient> getClients() {
        // A fresh list is built on each call from each trunk's per-user clients, so trunk main
        // clients are not included.
        List<WCSClient> clients = new ArrayList<>();
        for (SipTrunk trunk : trunks.values()) {
            clients.addAll(trunk.getClients());
        }
        return clients;
    }
}
