/*
 * Answers requests for a FakeSoftphoneCall with fixed outcomes chosen by SIP method. An INVITE is
 * stored on the call and refused with 488 through a server transaction. INFO and BYE get 481,
 * UPDATE is forwarded and then answered 200 OK, and NOTIFY goes to the inherited processNotify.
 * Any other method is left unhandled.
 */
package com.norvanix.sip.call;

import com.norvanix.sip.call.error.ConfigException;

import gov.nist.javax.sip.header.Reason;

import javax.sip.RequestEvent;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipCallFakeRequestProcessor extends SipCallRequestProcessor {
	private static Logger log = LoggerFactory.getLogger("_com.norvanix.sip.call.SipCallFakeRequestProcessor");
	
	public SipCallFakeRequestProcessor(FakeSoftphoneCall call, RequestEvent requestEvent) {
		super(call, requestEvent);
	}

	@Override
	public void process() throws ConfigException {
		if (log.isDebugEnabled()) {
			log.info("SipCallFakeRequestProcessor process");
		}
		
		if ("INVITE".equals(event.getRequest().getMethod())) {
			// Save INVITE RequestEvent
			call.originalRequest = event;
			
			// Prepare new server transaction
			if (event.getServerTransaction() == null) {
				try {
					// A request that arrived outside any transaction has no server transaction, so
					// one is created from the provider and stored on the call before the 488 is
					// sent; if creation fails, processing aborts with a ConfigException.
					call.inviteServerTransaction = call.getSipUserAgent().getSipProvider().getNewServerTransaction(event.getRequest());
				} catch (Exception e) {
					throw new ConfigException("Can not create new server transaction", e);
				}
			} else {
				call.inviteServerTransaction = event.getServerTransaction();
			}
			
			// Send 488 response
			try {
				sendResponseOnInvite(Response.NOT_ACCEPTABLE_HERE, (Reason)null);
			} catch (Exception e) {
				throw new ConfigException("Can not send 488 NOT_ACCEPTABLE_HERE RESPONSE by SipCallFake", e);
			}
			
		} else if ("INFO".equals(event.getRequest().getMethod())) {
			// Respond to INFO with 481
			try {
				sendResponse2(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, event);
			} catch (Exception e) {
				throw new ConfigException("Can not send 481 response on SIP INFO", e);
			}
		} else if ("BYE".equals(event.getRequest().getMethod())) {
			// Send 481 Response
			try {
				sendResponse2(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, event);
			} catch (Exception e) {
				throw new ConfigException("Can not send 481 response on SIP BYE", e);
			}
		} else if ("UPDATE".equals(event.getRequest().getMethod())) {
			// Send 200 OK on UPDATE request
			try {
				// The request is forwarded before the 200 OK is sent. Unlike the other branches, a
				// failure in either step is only logged, and if forwarding throws, no 200 OK is
				// sent from here.
				forwardRequest(event);
				sendOkResponseOnUpdate(event);
			} catch (Exception e) {
				log.error("Can not send OK response on UPDATE request", e);
			}
			
		} else if ("NOTIFY".equals(event.getRequest().getMethod())) {
			this.processNotify();
			
		}
	}
}
