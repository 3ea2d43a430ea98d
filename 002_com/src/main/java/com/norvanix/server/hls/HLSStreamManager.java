/*
 * Holds one registry of HLS stream providers keyed by stream name and one of tracked HTTP
 * channels. It runs as a background thread that every 20 seconds closes providers idle past the
 * configured timeout, and closes and forgets channels idle for 180 seconds. The single instance is
 * created, and its thread started, on the first getInstance call. The provider map is concurrent;
 * the channel map is a HashMap, and every access to it synchronizes on the map itself.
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

	private static final boolean abrEnabled = Settings.HLS_ABR_ENABLED.getValue();
	private static final boolean llEnabled = Settings.HLS_LL_ENABLED.getValue();
	private static final int providerTimeoutSec = Settings.HLS_MANAGER_PROVIDER_TIMEOUT.getValue();
	/**
	 * The value is multiplied by 1000 below, so a channel counts as idle after 180000 ms, three
	 * minutes.
	 */
	private static final int channelTimeoutMs = 180;
	
	private static Logger log = LoggerFactory.getLogger("HLSStreamManager");
	private static HLSStreamManager instance;

	private final Map<String, HLSStreamProvider> providers = new ConcurrentHashMap<String, HLSStreamProvider>();
	private final Map<Channel, ChannelHolder> channelSessions = new HashMap<>();

	private HLSStreamManager() {
		super();
		Utils.setThreadName("HLSStreamProviderKeepaliveThread", this);
		// The keepalive loop is already running when getInstance first returns.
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
				sleep(20000);
				//Checking providers that have not been accessed for enough time and closing them
				
				long now = System.currentTimeMillis();
				for (HLSStreamProvider provider : providers.values()) {
					// With a timeout of 60, a provider qualifies once 60000 ms have passed since
					// its last touch. Because checks run every 20 s, it may close up to 20 s later
					// than that.
					if (now - provider.getLastAccessTime() >= providerTimeoutSec * 1000) {
						// With auto start on, idle providers are kept open.
						if (!Settings.HLS_AUTO_START.getValue()) {
							log.info("Closing by timeout HLSStreamProvider, id:" + provider.getClientId());
							provider.close();
						}
					}
				}
				
				//Checking idle channels and closing them
				List<Channel> idleChannels = new ArrayList<>();
				// Channels are collected under the lock, closed without it, then removed under it
				// again, so touchChannel and addChannel never wait on a channel close.
				synchronized (channelSessions) {
					now = System.currentTimeMillis();
					for (ChannelHolder s : channelSessions.values()) {
						if (now - s.getLastActivity() >= channelTimeoutMs * 1000) {
							idleChannels.add(s.getChannel());
						}
					}
				}
				
				for (Channel c : idleChannels) {
					try {
						if (c.isOpen()) c.close();
					} catch (Throwable t) {
						log.error("Failed to disconnect channel " + c.getRemoteAddress());
					}	
				}
				
				//then we remove all idle channels from the storage
				synchronized (channelSessions) {
					for (Channel c : idleChannels) {
						log.info("Remove hls channel " + c);
						channelSessions.remove(c);
					}
				}
				
			} catch (InterruptedException e) {
				log.error("HLSStreamProviderKeepaliveThread interrupted!, possible hls sessions leak");
				return;
			}
		}

	}

	public HLSStreamProvider getProvider(String streamName) throws FormatNotSupportedException {
		// computeIfAbsent creates at most one provider per name even when requests arrive
		// together. The ABR test comes first, so a name with the suffix gets a
		// FileHLSStreamProvider even with low latency enabled.
		return providers.computeIfAbsent(streamName, s -> {
			if (abrEnabled && streamName.contains(HLSStreamProvider.abrSuffix)) {
				return new FileHLSStreamProvider(streamName);
			} else if (llEnabled) {
				return new LLHLSStreamProvider(streamName);
			} else {
				return new DefaultHLSStreamProvider(streamName);
			}
		});
	}

	public List<HLSStreamProvider> getProviders() {
		return new ArrayList<>(providers.values());
	}


	public void addProvider(HLSStreamProvider provider) {
		// A provider with the same stream name replaces the one already registered.
		providers.put(provider.getStreamName(), provider);
		log.info("Added " + provider + " by stream name " + provider.getStreamName());
	}

	public void removeProvider(HLSStreamProvider provider) {
		// Removal goes by name, so whatever provider is registered under that name is removed; the
		// log shows null when there was none.
		HLSStreamProvider removedProvider = providers.remove(provider.getStreamName());
		log.info("Removed " + removedProvider + " by stream name " + provider.getStreamName());
	}

	public boolean hasProvider(String streamName) {
		return providers.containsKey(streamName);
	}
	
	public void touchChannel(Channel ch) {
		synchronized (channelSessions) {
			ChannelHolder holder = channelSessions.get(ch);
			if (holder != null) {
				holder.touch();
			}
		}
	}
	
	public void addChannel(ChannelHolder holder) {
		synchronized (channelSessions) {
			channelSessions.put(holder.getChannel(), holder);
		}
	}
	
	public List<ChannelHolder> getChannelSessions() {
		synchronized (channelSessions) {
			// Returns a copy, so callers can iterate without holding the lock.
			return new ArrayList<>(channelSessions.values());
		}
	}

	public List<HLSStreamProvider> listProviders() {
		return new ArrayList<>(providers.values());
	}

}
