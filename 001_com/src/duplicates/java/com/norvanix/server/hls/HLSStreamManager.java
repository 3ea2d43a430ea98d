/*
 * Keeps one shared registry of HLS stream providers, keyed by stream name, and of HTTP channel
 * sessions, keyed by Netty channel, and runs as its own thread that sweeps both. getInstance()
 * creates the single instance lazily, and the constructor starts the sweep thread.
 * getOrCreateProvider() and addProvider() fill the provider map, and providers remove themselves
 * with removeProvider() when they close. The provider map is concurrent and needs no lock, while
 * every access to the channel map holds that map's monitor. Idle channels are collected under the
 * lock but closed outside it.
 */
package com.norvanix.server.hls;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HLSStreamManager extends Thread {
    /**
     * The three flags are read once at class load, so changing the settings later does not change
     * which provider type getOrCreateProvider() builds.
     */
    private final static boolean abrEnabled = Settings.HLS_ABR_ENABLED.getValue();
    private final static boolean llEnabled = Settings.HLS_LL_ENABLED.getValue();
    private static final int providerTimeout = Settings.HLS_MANAGER_PROVIDER_TIMEOUT.getValue();

    /**
     * Seconds a channel session may stay untouched before the sweep closes it; 180 s is 180000 ms
     * in the comparison below.
     */
    private final static int channelIdleTimeout = 180;

    private static Logger logger = LoggerFactory.getLogger("HLSStreamManager");

    private static HLSStreamManager instance;

    private final Map<String, HLSStreamProvider> providers = new ConcurrentHashMap<>();

    /**
     * A plain HashMap, so every read and write must hold synchronized(channels).
     */
    private final Map<Channel, HLSChannelSession> channels = new HashMap<>();

    private HLSStreamManager() {
        Utils.setThreadName("HLSStreamProviderKeepaliveThread", this);
        start();
    }

    public static synchronized HLSStreamManager getInstance() {
        if (instance == null) {
            instance = new HLSStreamManager();
        }
        return instance;
    }


    @Override
    public void run() {
        while (true) {
            try {
                // The sweep runs every 20 s, so a provider or channel may outlive its timeout by
                // up to 20 s.
                sleep(20000);
                long now = System.currentTimeMillis();
                for (HLSStreamProvider provider : providers.values()) {
                    if (now - provider.getLastAccessTime() >= providerTimeout * 1000) {
                        // Idle providers are shut down only when HLS_AUTO_START is off; with
                        // auto-start on they stay registered however long they sit idle.
                        if (!Settings.HLS_AUTO_START.getValue()) {
                            logger.info("Closing by timeout HLSStreamProvider, id:" + provider.getClientId());
                            provider.shutdown();
                        }
                    }
                }
                List<Channel> forClose = new ArrayList<>();
                synchronized (channels) {
                    long closeTime = System.currentTimeMillis();
                    for (HLSChannelSession session : channels.values()) {
                        if (closeTime - session.getLastAccess() >= channelIdleTimeout * 1000) {
                            forClose.add(session.getChannel());
                        }
                    }
                }
                // Channels are closed outside the channels lock, so close handlers that call back
                // into closeChannel() or addChannel() cannot block on a lock this thread holds.
                for (Channel channel : forClose) {
                    try {
                        if (channel.isOpen()) channel.close();
                    } catch (Throwable th) {
                        logger.error("Failed to disconnect channel " + channel.getRemoteAddress());
                    }
                }
                synchronized (channels) {
                    for (Channel channel : forClose) {
                        logger.info("Remove hls channel " + channel);
                        channels.remove(channel);
                    }
                }
            } catch (InterruptedException e) {
                logger.error("HLSStreamProviderKeepaliveThread interrupted!, possible hls sessions leak");
                break;
            }
        }
    }

    public HLSStreamProvider getOrCreateProvider(String streamName) throws FormatNotSupportedException {
        // Create provider
        HLSStreamProvider provider = providers.computeIfAbsent(streamName, session -> {
            if (abrEnabled && streamName.contains(HLSStreamProvider.ABR_TOKEN)) {
                return new AbrHLSStreamProvider(streamName);
            } else if (llEnabled) {
                return new LLHLSStreamProvider(streamName);
            } else {
                return new BasicHLSStreamProvider(streamName);
            }
        });
        return provider;
    }

    public List<HLSStreamProvider> getProviders() {
        return new ArrayList<>(providers.values());
    }

    public void addProvider(HLSStreamProvider provider) {
        providers.put(provider.getProviderName(), provider);
        logger.info("Added " + provider + " by stream name " + provider.getProviderName());
    }

    public void removeProvider(HLSStreamProvider provider) {
        HLSStreamProvider removed = providers.remove(provider.getProviderName());
        logger.info("Removed " + removed + " by stream name " + provider.getProviderName());
    }

    public boolean hasProvider(String clientId) {
        return providers.containsKey(clientId);
    }

    /**
     * Releases the session but leaves it in the map; the sweep removes it once its last access is
     * 180 s old.
     */
    public void closeChannel(Channel channel) {
        synchronized (channels) {
            HLSChannelSession session = channels.get(channel);
            if (session != null) session.release();
        }
    }

    public void addChannel(HLSChannelSession channelSession) {
        synchronized (channels) {
            channels.put(channelSession.getChannel(), channelSession);
        }
    }

    public List<HLSChannelSession> getChannels() {
        // This copy is taken while holding the channels lock.
        synchronized (channels) {
            return new ArrayList<>(channels.values());
        }
    }

    public List<HLSStreamProvider> listProviders() {
        return new ArrayList<HLSStreamProvider>(providers.values());
    }
}
