package com.norvanix.cdn.routing;

import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.util.RoundRobbinIterable;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Holds and provides transcoders for creating new connections.
 * <ul>
 * <li>Selects transcoders round robbin</li>
 * <li>Caches stream name to a transcoder to avoid changing transcoders until cache entry expires</li>
 * <li>Transcoder goes down -> corresponding cache entries are invalidated </li>
 * <li>Transcoder goes up -> it gets added to the round robbin selection</li>
 * </ul>
 * <p>
 *
 */
public class TranscodersForNewConnections {

	private final RoundRobbinIterable<String> rr = new RoundRobbinIterable<>();
	private final Cache<String, String> cache;
	private final Iterator<String> rrIt;

	public TranscodersForNewConnections(long waitTimeMillisBeforeNextTranscoder) {
		// The expiry restarts on every access, so a stream keeps its transcoder while it is looked
		// up more often than this interval.
		this.cache = CacheBuilder.newBuilder().expireAfterAccess(waitTimeMillisBeforeNextTranscoder, TimeUnit.MILLISECONDS).build();
		rrIt = rr.iterator();
	}

	/**
	 * @param transcoder id
	 * @param s new state of the transcoder
	 * @return true, if transcoders are depleated
	 */
	public synchronized boolean onTranscoderState(String transcoder, CDNNodeState s) {
		// Any state other than NEW_STREAMS_ALLOWED takes the transcoder out of rotation and drops
		// its cached stream assignments, so later requests pick again.
		switch (s) {
			case PASSIVE:
			case CONNECTIONS_ALLOWED:
			case GROUP_CONNECTIONS_ALLOWED:
				if( rr.contains(transcoder) ) {
					rr.remove(transcoder);
					cache.asMap().values().removeIf( v -> v.equals(transcoder) );
				}
				break;
			case NEW_STREAMS_ALLOWED:
				if( !rr.contains(transcoder) ) {
					rr.add(transcoder);
				}
				break;
		}
		return rr.isEmpty();
	}

	/**
	 * @param streamName stream name
	 * @return transcoder id, if transcoder available. Otherwise throws an exception.
	 * @throws Exception if no transcoders left
	 */
	public synchronized String getNext(String streamName) throws Exception {
		try {
			// The loader runs only on a cache miss; a cached transcoder is returned without
			// advancing the round robin.
			return cache.get( streamName, () -> {
				if( rrIt.hasNext() ) {
					return rrIt.next();
				} else {
					// Thrown inside the loader, so the cache wraps it in ExecutionException and
					// nothing is cached for the stream.
					throw new Exception("No available trancoders left");
				}
			});
		} catch (ExecutionException e) {
			throw new Exception( e );
		}
	}

}
