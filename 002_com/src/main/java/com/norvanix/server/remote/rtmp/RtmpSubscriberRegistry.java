/*
 * Keeps one process-wide map from stream name to RTMP connection and starts a keepalive timer when
 * that single instance is first created. checkKeepalives removes each connection whose last
 * keepalive is more than 60 seconds old and then tells that connection it failed.
 */
package com.norvanix.server.remote.rtmp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmpSubscriberRegistry {
	private static Logger log = LoggerFactory.getLogger("RTMP-Subscribers");
	private static Logger keepaliveLog = LoggerFactory.getLogger("keepalive.RTMP-Subscribers");
	private final Map<String, RtmpConnection> subscribers = new HashMap<String, RtmpConnection>();
	private static RtmpSubscriberRegistry instance;
	private KeepaliveTimer keepaliveTimer = new KeepaliveTimer();
	
	/**
	 * Synchronized so two first calls cannot create two instances and start two timers.
	 */
	public static synchronized RtmpSubscriberRegistry getInstance() {
		if (instance == null) {
			instance = new RtmpSubscriberRegistry();
		}
			
		return instance;
	}
	
	private RtmpSubscriberRegistry() 
	{
		keepaliveTimer.start();
	}
	
	public void removeSubscriber(RtmpConnection subscriber)
	{
		// Removal goes by value through the values view, so only one entry holding this connection
		// is dropped.
		subscribers.values().remove(subscriber);
	}
	
	public boolean hasSubscriber(String streamName) 
	{
		return (subscribers.get(streamName) != null);
	}
	
	public void checkKeepalives() throws InterruptedException
	{
		if (keepaliveLog.isDebugEnabled()) {
			keepaliveLog.debug("keepalive subscribers count "+subscribers.size());
			keepaliveLog.debug("keepalive subscribers: "+subscribers);
		}
		long now = System.currentTimeMillis();
		for (Iterator<RtmpConnection> it = subscribers.values().iterator(); it.hasNext();) {
			RtmpConnection subscriber = it.next();
			long keepaliveReceived = subscriber.lastKeepaliveReceived();
			// A value of -1 means no keepalive recorded yet, and that connection is never evicted;
			// otherwise one last seen at 0 ms is kept at now = 60000 and evicted at 60001.
			if (keepaliveReceived!=-1 && (now - keepaliveReceived) > 60000L) {
				// Removing through the iterator avoids a ConcurrentModificationException, and
				// doing it before keepaliveFailed leaves the entry gone even if that call throws.
				it.remove();
				log.warn("Keepalive failed, disconnect publisher " + subscriber.getOptions().getDisplayName());
				subscriber.keepaliveFailed();
			}
		}
	}
}
