/*
 * Keeps the live SIP calls of one client in a ConcurrentHashMap keyed by call id. getCall never
 * returns null: an unknown id yields the shared FakeSoftphoneCall. clearCalls hangs up each call
 * and then empties the map under a lock. The other methods go straight to the map, and the views
 * they return are read-only but live.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.softphone.exception.SoftphoneCallException;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipCalls {

	private static Logger logger = LoggerFactory.getLogger("_com.norvanix.sip.call.SipCalls");
	private ConcurrentHashMap<String, SipCall> calls = new ConcurrentHashMap<String, SipCall>();
	/**
	 * Only clearCalls takes this lock, so it keeps two clearCalls from overlapping but does not
	 * block add or remove.
	 */
	private Object lock = new Object();

	public SipCall getCall(String id) {
		if (logger.isDebugEnabled())
			logger.debug("synchronized SipCalls.getCall " + id);
		SipCall call = calls.get(id);
		return call != null ? call : FakeSoftphoneCall.instance;
	}

	public void clearCalls(String disconnectInitiator) {
		if (logger.isDebugEnabled())
			logger.debug("SipCalls.clearCalls " + calls.size());
		synchronized (lock) {
			for (SipCall call : calls.values()) {
				try {
					// With no initiator the reason is "Normal call clearing". A failing hangup is
					// logged and the loop goes on to the next call.
					call.hangup(disconnectInitiator != null ? disconnectInitiator : "Normal call clearing");
				} catch (SoftphoneCallException e) {
					logger.error(e.getMessage(), e);
				}
			}
			calls.clear();
		}
	}

	public void removeCall(String callId) {
		if (logger.isDebugEnabled())
			logger.debug("SipCalls.remove call " + callId);
		calls.remove(callId);
	}

	public void addCall(SipCall call) {
		if (logger.isDebugEnabled())
			logger.debug("SipCalls.add call " + call.getId());
		// The key is the id at the time of adding; a second call with the same id replaces the
		// first.
		calls.put(call.getId(), call);
	}

	public Set<String> getCallsId() {
		if (logger.isDebugEnabled())
			logger.debug("getCallsId " + calls.size());
		// The set is read-only but backed by the map, so it shows later adds and removes.
		return Collections.unmodifiableSet(calls.keySet());
	}

	public Collection<SipCall> getCalls() {
		if (logger.isDebugEnabled())
			logger.debug("SipCalls.getCalls " + calls.size());
		return Collections.unmodifiableCollection(calls.values());
	}

	public int size() {
		return calls.size();
	}

}
