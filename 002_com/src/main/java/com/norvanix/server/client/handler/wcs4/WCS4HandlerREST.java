/*
 * Looks up a client in the client registry by its client id and reads calls from that client's
 * softphone. One method returns a single call by id, converted with AmfConverter. The other
 * returns the softphone's current call as is.
 */
package com.norvanix.server.client.handler.wcs4;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.sip.call.SipCall;
import com.norvanix.util.AmfConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WCS4HandlerREST extends WCS4Handler {
	
	private static Logger log = LoggerFactory.getLogger("WCS4HandlerREST");

	/**
	 * Returns null when the softphone has no call with that id or the call is marked fake. Any
	 * exception thrown during lookup or conversion is logged and also yields null.
	 */
	public Call findCallById(IClient client, String callId) {
		WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
		log.info("findCallById callId: " + callId + " client: " + wcsClient);
		try {
			ISoftphoneCall call;
			call = wcsClient.getSoftphone().getCall(callId);
			if (call == null || call.isFake()) {
				return null;
			}
			return AmfConverter.toCall(call);
		} catch (Exception e) {
			log.error("Can not hangup call", e);
		}
		return null;
	}

	
	/**
	 * Checks for a missing registry entry and returns null before touching the softphone.
	 */
	public SipCall getCurrentCall(IClient client) {
		log.info("getCalls " + client.getClientId());
		WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
		if (wcsClient == null) {
			return null;
		}
		return wcsClient.getSoftphone().getCurrentCall();
	}
}
