/*
 * Resolves stream routes by asking a controller and caching the node it returns.
 * calculateBestRoute first checks the cache. On a miss it sends a request through the controller
 * and blocks until the response handle notifies it or the timeout passes. onTranscoderState evicts
 * cached routes whose node has gone to a non-serving state. Both methods are synchronized on the
 * facility, so only one route request waits at a time.
 */
package com.norvanix.cdn.routing.remote;

import com.norvanix.cdn.exception.ControllerUnavailableException;
import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.cdn.message.ISynchronizedMessageHandle;
import com.norvanix.cdn.message.RouteCalculationResponse;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.node.ICDNControllerHandle;
import com.norvanix.cdn.profile.Profile;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteRoutingFacility implements IRemoteRoutingFacility {

	private static final Logger log = LoggerFactory.getLogger(RemoteRoutingFacility.class);

	/**
	 * Milliseconds passed to Object.wait, where 0 means waiting with no timeout.
	 */
	private final int controllerRequestTimeout;
	
	/**
	 * Maps stream name to the node id chosen for it. An entry expires when it has gone unread for
	 * the configured time.
	 */
	private final Cache<String, String> cache;

	public RemoteRoutingFacility(int controllerRequestTimeout, int expireAfterAccessMillis) {
		cache = CacheBuilder.newBuilder().expireAfterAccess(expireAfterAccessMillis, TimeUnit.MILLISECONDS).build();
		this.controllerRequestTimeout = controllerRequestTimeout;
	}
	
	@Override
	public synchronized void onTranscoderState(String nodeId, CDNNodeState state) {
		// Only these three states evict routes. Every other state leaves the cache as it is.
		switch (state) {
			case PASSIVE:
			case CONNECTIONS_ALLOWED:
			case GROUP_CONNECTIONS_ALLOWED:
				// we need to remove node from routes
				// it is perfectly safe to pass here -
				// in this case we only possibly have cache miss
				// and full route recalculation
				cache.asMap().values().removeIf(node -> node.equals(nodeId));
				break;
			default:
		}
	}

	@Override
	public synchronized String calculateBestRoute(String streamName, Profile profile, ICDNControllerHandle controller) throws ControllerUnavailableException {
		String existingRoute = cache.getIfPresent(streamName);

		// A cache hit skips the controller entirely and also refreshes the entry's access-based
		// expiry.
		if (existingRoute != null) return existingRoute;
		
		// A fresh lock object for each request, so one request's notify never wakes another
		// request's wait.
		final CombinedResultLock combinedResultLock = new CombinedResultLock();

		// build message handle
		ISynchronizedMessageHandle handle = new ISynchronizedMessageHandle<CDNMessage>() {
			@Override
			public void resolve(CDNMessage message) {
				RouteCalculationResponse response = ((RouteCalculationResponse) message);
				if (log.isDebugEnabled()) log.debug("Response from controller " + response);
				// The result is written before notifyAll. Because the field is volatile, the
				// waiting thread sees it after waking.
				combinedResultLock.result = response.getNode();
				synchronized (combinedResultLock) {
					combinedResultLock.notifyAll();
				}
			}

			@Override
			public String getId() {
				return combinedResultLock.id;
			}
		};

		// request node to controller
		synchronized (combinedResultLock) {
			// The request is sent while holding the lock. A notify from another thread then can
			// only run once wait has released the lock, so it cannot slip in before the wait
			// starts.
			if (!controller.requestRouteCalculation(handle, streamName, profile))
				throw new ControllerUnavailableException("Failed to send request, no controller");
			else {
				try {
					// Returns on notify or after the timeout; on timeout the result is still null
					// and the null is returned without being cached.
					combinedResultLock.wait(controllerRequestTimeout);
				} catch (InterruptedException e) {
					throw new ControllerUnavailableException("Thread interrupted while waiting for controller response", e);
				}
			}
		}
		
		String result = combinedResultLock.result;
		if (result != null) cache.put(streamName, result);
		
		return result;
	}

	private static class CombinedResultLock {

		/**
		 * A random id per request, exposed through the handle's getId.
		 */
		final String id = UUID.randomUUID().toString();

		volatile String result = null;

	}

}
