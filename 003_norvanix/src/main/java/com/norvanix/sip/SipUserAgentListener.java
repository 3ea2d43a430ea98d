/*
 * Routes SIP stack events to the SipUserAgent that owns the SipProvider each event came from, then
 * on to that agent's calls, pager-mode client or callback handler. The provider map is filled
 * through put and read on every event. Requests are filtered against a fixed method set, OPTIONS
 * is answered here, and the rest are routed by Call-ID to a real or fake call. Responses go to
 * authentication, MESSAGE, FORBIDDEN and REGISTER handling before being routed by Call-ID. A
 * successful REGISTER schedules a re-registration on one shared timer, and each agent's pending
 * task is tracked so an unregister can cancel it.
 */
package com.norvanix.sip;

import com.norvanix.context.LogContext;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.PortsBusyException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.auth.SipBaseException;
import com.norvanix.sip.call.FakeSoftphoneCall;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.call.error.ConfigException;

import gov.nist.javax.sip.header.Accept;
import gov.nist.javax.sip.header.AcceptLanguage;
import gov.nist.javax.sip.header.Allow;
import gov.nist.javax.sip.header.ContentLength;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.AcceptHeader;
import javax.sip.header.AcceptLanguageHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.Header;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The sip listener interface for processing sip events.
 */
public class SipUserAgentListener implements SipListener {
	
	/**
	 * Read in notifyRegistered for the name of the balance header; obtained once in the
	 * constructor from the Config singleton.
	 */
	private Config config;
	
	/**
	 * Requests whose method is not in this set are logged and dropped by processRequest with no
	 * response sent; the set also fills the Allow header of OPTIONS replies.
	 */
	private static Set<String> SUPPORTED_METHODS = new HashSet<String>();
	static {
		SUPPORTED_METHODS.add(Request.INVITE);
		SUPPORTED_METHODS.add(Request.BYE);
		SUPPORTED_METHODS.add(Request.REFER);
		SUPPORTED_METHODS.add(Request.NOTIFY);
		SUPPORTED_METHODS.add(Request.CANCEL);
		SUPPORTED_METHODS.add(Request.OPTIONS);
		SUPPORTED_METHODS.add(Request.ACK);
		SUPPORTED_METHODS.add(Request.INFO);
		SUPPORTED_METHODS.add(Request.MESSAGE);
	}
	
	/**
	 * Comma-joined form of SUPPORTED_METHODS built by the static block below; its order follows
	 * HashSet iteration, not the order of the add calls above.
	 */
	private static String SUPPORTED_METHODS_STRING;
		
	static {
		StringBuffer str = new StringBuffer();
		for (String method : SUPPORTED_METHODS) {
			str.append(method);
			str.append(",");
		}
		SUPPORTED_METHODS_STRING = str.toString();
		// Drops the trailing comma left by the loop, e.g. "INVITE,BYE," becomes "INVITE,BYE"; the
		// set is filled before this block runs, so the string is never empty here.
		SUPPORTED_METHODS_STRING = SUPPORTED_METHODS_STRING.substring(0, SUPPORTED_METHODS_STRING.length() - 1);
	}

	/**
	 * One timer serves every user agent of this listener; it is created lazily in
	 * scheduleRegistrationRefresh and set back to null when cancelled.
	 */
	private Timer registrationRefreshTimer;
	
	/**
	 * Holds the latest scheduled refresh task per user agent, so an unregister can cancel that
	 * agent's task and tell whether any agent still needs the shared timer.
	 */
	private Map<SipUserAgent,TimerTask> registrationRefreshTasks = Collections.synchronizedMap(new HashMap<SipUserAgent,TimerTask>());
	
	/**
	 * One entrance of SIP stack for all SIP clients is {@link SipProvider}.
	 * We have to know what SipProvider is used, to determine which SipUserAgent or SipCall should process request or response
	 */
	private Map<SipProvider,SipUserAgent> sipUserAgents = Collections.synchronizedMap(new HashMap<SipProvider,SipUserAgent>());
	
	/**
	 * Set to true once a 401/407 challenge has been answered, and reset to false when a later
	 * response gets through to the Call-ID routing in processResponse.
	 */
	private boolean requestedAuthentication = false;

	public SipUserAgentListener() {
		super();
		
		config = Config.getInstance();
	}
	
	/**
	 * Must run before the stack delivers events from this provider; until then getSipUserAgent
	 * returns null for them.
	 */
	public void put(SipProvider sipProvider, SipUserAgent sipUserAgent) {
		synchronized (sipUserAgents) {
			sipUserAgents.put(sipProvider, sipUserAgent);
		}
	}
	
	public void remove(SipProvider sipProvider) {
		synchronized (sipUserAgents) {
			sipUserAgents.remove(sipProvider);
		}
	}	
	
	/**
	 * Entry point for every incoming request: find the owning agent, set the log context, log the
	 * raw request, filter by method, then route by Call-ID.
	 */
	public void processRequest(RequestEvent requestEvent) {

		SipUserAgent sipUserAgent = getSipUserAgent(requestEvent);

		LogContext.putSipUserAgent(sipUserAgent);
		
		Logger.logger.sipLog("REQUEST <<< ", requestEvent.getRequest().getMethod(), ((Object)requestEvent.getRequest()).toString());
		
		String requestMethod = requestEvent.getRequest().getMethod();
		if(!SUPPORTED_METHODS.contains(requestMethod)) {
			Logger.logger.error("REQUEST method not supported: " + requestMethod);
			return;
		}
		
		// OPTIONS gets its 200 OK here and still goes on to the Call-ID routing below, like any
		// other supported method.
		if(Request.OPTIONS.equals(requestMethod)) {
			sendOkResponseOnOption(requestEvent, sipUserAgent);
		}

		CallIdHeader callIdHeader = (CallIdHeader)requestEvent.getRequest().getHeader(CallIdHeader.NAME);
		// A request without a Call-ID header gets no further handling.
		if(callIdHeader != null) {
			processRequest(requestEvent, callIdHeader.getCallId(), sipUserAgent);
		}
	}
	
	/**
	 * Replies 200 OK with Allow, an Accept of application/sdp, an English Accept-Language and a
	 * zero Content-Length; any failure is only logged.
	 */
	private void sendOkResponseOnOption(RequestEvent requestEvent,SipUserAgent sipUserAgent) {
		Logger.logger.info(4, "OPTIONS request recieved");
		try {
			
			Response response = sipUserAgent.createOkResponse(requestEvent, null);

			Allow allow = new Allow(SUPPORTED_METHODS_STRING);
			response.setHeader(allow);
			
			AcceptHeader acceptHeader = new Accept();
			acceptHeader.setContentType("application");
			acceptHeader.setContentSubType("sdp");
			response.addHeader(acceptHeader);
			
			AcceptLanguageHeader acceptLanguageHeader = new AcceptLanguage();
			acceptLanguageHeader.setAcceptLanguage(Locale.ENGLISH);
			response.addHeader(acceptLanguageHeader);
			
			ContentLength contentLength = new ContentLength(0);
			response.setContentLength(contentLength);
			
			ServerTransaction serverTransaction = requestEvent.getServerTransaction();
			// A request that arrived outside a transaction gets a new server transaction here, so
			// the reply can be sent through one.
			if(serverTransaction == null) {
				serverTransaction = sipUserAgent.getSipProvider().getNewServerTransaction(requestEvent.getRequest());
			}
			serverTransaction.sendResponse(response);
		} catch (Exception e) {
			Logger.logger.error("Can not create resonse for OPTIONS request", e);
		}
	}

	/**
	 * Looks the Call-ID up on the agent. A fake call stands for a Call-ID with no real call and is
	 * sent to the branches below by method; real calls go straight to the dispatch at the end.
	 */
	private void processRequest(RequestEvent requestEvent,String callId, SipUserAgent sipUserAgent) {
		Logger.logger.info(4, "SipUserAgentListener processRequest callId=" + callId);
		
		ISoftphoneCall softphoneCall = sipUserAgent.getCall(callId);
	
		if(softphoneCall.isFake()) {
			String method = requestEvent.getRequest().getMethod();
			
			((FakeSoftphoneCall)softphoneCall).sipUserAgent = sipUserAgent;
					
			if(Request.INVITE.equals(method)) {				
				try {
					// An INVITE for an unknown Call-ID creates a new SipCallImpl from the
					// request's remote user agent; on success, control drops to the final
					// dispatch, so the new call processes this INVITE.
					softphoneCall = new SipCallImpl(callId, sipUserAgent, false, sipUserAgent.getRemoteUserAgent(requestEvent.getRequest()), null, null, null, false);
				} catch (LicenseRestictionException e) {
					// When the license forbids the call, the fake call processes the INVITE
					// instead; if that also fails, the handler receives INTERNAL_SIP_ERROR.
					Logger.logger.info(4, e.getMessage());
					try {
						((FakeSoftphoneCall)softphoneCall).processRequest(requestEvent);
					} catch (Exception e1) {
						Logger.logger.error("Error during process SipCallFake REQUEST", e1);							
						sipUserAgent.getWCSClient().getCallbackHandler().fail("INTERNAL_SIP_ERROR", new SipMessageObject(requestEvent.getRequest()));
					}
					
					return;
				} catch (PortsBusyException e) {
					Logger.logger.error("All local media ports is busy!");
					
					// With every media port busy, the handler is told MEDIA_PORTS_BUSY first, and
					// then the fake call processes the INVITE.
					sipUserAgent.getWCSClient().getCallbackHandler().fail("MEDIA_PORTS_BUSY", new SipMessageObject(requestEvent.getRequest()));
					
					try {
						((FakeSoftphoneCall)softphoneCall).processRequest(requestEvent);
					} catch (Exception e1) {
						Logger.logger.error("Error during process SipCallFake REQUEST", e1);							
						sipUserAgent.getWCSClient().getCallbackHandler().fail("INTERNAL_SIP_ERROR", new SipMessageObject(requestEvent.getRequest()));
					}
					
					return;
				} catch (Exception e) {
					// Any other failure to create the call is only logged; control then falls
					// through to the final dispatch with softphoneCall unchanged.
					Logger.logger.error("Can not create SipCall", e);
				}
			} else if (Request.INFO.equals(method)) {
				Logger.logger.info("INFO is out of SIP call");
				
				try {
					((FakeSoftphoneCall)softphoneCall).processRequest(requestEvent);
				} catch (ConfigException e) {
					Logger.logger.error("Can not process INFO request", e);
				}
				
				return;
			} if (Request.MESSAGE.equals(method)) {
				try {
					sipUserAgent.getPagerModeClient().processRequest(requestEvent);
				} catch (ConfigException e) {
					Logger.logger.error("Can not handle MESSAGE request", e);
				}
				
				return;
			} else if (Request.BYE.equals(method)) {
				Logger.logger.info("BYE is out of SIP call");
				
				try {
					((FakeSoftphoneCall)softphoneCall).processRequest(requestEvent);
				} catch (ConfigException e) {
					Logger.logger.error("Can not process BYE request", e);
				}
				
				return;
			}
		}
		
		// Reached by real calls and by fake calls whose method matched no branch above, such as
		// ACK, CANCEL, NOTIFY, REFER or OPTIONS. Any exception is reported to the handler as
		// INTERNAL_SIP_ERROR.
		try {
			((SipCall)softphoneCall).processRequest(requestEvent);
		} catch (Exception e) {
			Logger.logger.error("Error during process REQUEST", e);
			
			sipUserAgent.getWCSClient().getCallbackHandler().fail("INTERNAL_SIP_ERROR", new SipMessageObject(requestEvent.getRequest()));
		}		
	}
	
	
	
	/**
	 * Checks run in this order: auth challenge, MESSAGE, 403, REGISTER 200; only responses that
	 * reach the end are routed to a call by Call-ID.
	 */
	@Override
	public void processResponse(ResponseEvent responseEvent) {
		SipUserAgent sipUserAgent = getSipUserAgent(responseEvent);
		
		LogContext.putSipUserAgent(sipUserAgent);
		LogContext.timestamp();
		
		int statusCode = responseEvent.getResponse().getStatusCode();
		Logger.logger.info(4, "SipUserAgentListener processResponse statusCode=" + statusCode);

		Logger.logger.sipLog("RESPONSE <<< ", ((CSeqHeader)responseEvent.getResponse().getHeader(CSeqHeader.NAME)).getMethod(), ((Object)responseEvent.getResponse()).toString());
		
		CSeqHeader cSeqHeader = (CSeqHeader)responseEvent.getResponse().getHeader(CSeqHeader.NAME);
		// On a 401 or 407 the agent answers the challenge. If that throws SipBaseException, the
		// handler gets AUTHENTICATION_FAIL and the agent shuts down. Either way the response goes
		// no further.
		if (statusCode == Response.UNAUTHORIZED || statusCode == Response.PROXY_AUTHENTICATION_REQUIRED) {

			try {
				sipUserAgent.authenticate(responseEvent);
			} catch (SipBaseException e) {
				Logger.logger.error("SipUserAgentListener processResponse error during authentication ");
				
				sipUserAgent.getWCSClient().getCallbackHandler().fail("AUTHENTICATION_FAIL", new SipMessageObject(responseEvent.getResponse()));
				
				sipUserAgent.shutdown();
				
				return;
			}
			requestedAuthentication = true;
			
			return;
		} else {
			// A response to MESSAGE with any status other than 401/407 goes only to the pager-mode
			// client and is never routed to a call.
			if(cSeqHeader.getMethod().equals(Request.MESSAGE)) {
				try {
					sipUserAgent.getPagerModeClient().processResponse(responseEvent);
				} catch (Exception e) {
					Logger.logger.error("Can not serve response on MESSAGE", e);
				}
				
				return;
			} else if(statusCode == Response.FORBIDDEN) {

			// A 403 on any method other than MESSAGE counts as an authentication failure and shuts
			// the whole agent down.
			Logger.logger.error("SipUserAgentListener processResponse Request FORBIDDEN");
			sipUserAgent.getWCSClient().getCallbackHandler().fail("AUTHENTICATION_FAIL", new SipMessageObject(responseEvent.getResponse()));	
			sipUserAgent.shutdown();
			
			return;
			
		} else if(statusCode == Response.OK && cSeqHeader.getMethod().equals(Request.REGISTER)) {
			Logger.logger.info(4, "SipUserAgentListener processResponse REGISTER REQUEST");
			
			// We have to distinct UN-REGISTER REQUEST and other REQUEST
			ExpiresHeader expiresHeader = responseEvent.getClientTransaction().getRequest().getExpires();
			
			// An Expires of 0 on the REGISTER we sent marks an unregister. All calls are cleared,
			// the stack is audited, and the agent shuts down. Its pending refresh is cancelled,
			// and the shared timer stops once no agent has one left.
			if(expiresHeader != null && expiresHeader.getExpires() == 0) {
				Logger.logger.info(4, "SipUserAgentListener processResponse REGISTER REQUEST expires==0, process UNREGISTER");
				
				// Here we must to disconnect all active calls
				try {
					sipUserAgent.getCalls().clearCalls(null);
				} catch (Exception e) {
					Logger.logger.error("SipUserAgentListener processResponse can not clear calls", e);
				}
				
				sipUserAgent.auditSipStack();
				sipUserAgent.shutdown();
				TimerTask pendingRefresh = registrationRefreshTasks.remove(sipUserAgent);
				if(pendingRefresh != null) {
					pendingRefresh.cancel();
				}
				if(registrationRefreshTasks.isEmpty()) {
					cancelRegistrationRefreshTimer();
				}
				
			}  else {
				// if expires not defined in response we use register request expires else default value is set
				int expires = 3600;
				ExpiresHeader expires2 = responseEvent.getResponse().getExpires();
				if(expires2 == null) {
					if(expiresHeader!=null) {
						//use expires header from request
						expires = expiresHeader.getExpires();
					}
				} else {
					// use expires header from response
					expires = expires2.getExpires();
				}
				Logger.logger.info("SipUserAgentListener scheduleRegistrationRefresh " + expires2);
				scheduleRegistrationRefresh(expires, sipUserAgent);
				
				// Every P-Associated-URI header of the 200 OK is stored on the client config, in the
				// order the response lists them.
				ListIterator<Header> associatedUriHeadersList = responseEvent.getResponse().getHeaders("P-Associated-URI");
				// The P-Associated-URI value stored on the client config comes from
				// parsePHeaderList on the response.
				if(associatedUriHeadersList != null) {
					List<Header> headerList = new ArrayList<Header>();
					while(associatedUriHeadersList.hasNext()) {
						headerList.add(associatedUriHeadersList.next());
					}
					sipUserAgent.getWCSClient().getClientConfig().setPAssociatedUri(sipUserAgent.parsePHeaderList(responseEvent.getResponse(), "P-Associated-URI"));
				}
				
				// Runs on every REGISTER 200 that is not an unregister, including each refresh.
				notifyRegistered(responseEvent.getResponse(), sipUserAgent);
			}
		}
		
		// Reached by REGISTER 200 responses and by any status not handled above, such as 180 or
		// 200 to INVITE, so these still reach their call.
		requestedAuthentication = false;
		
		CallIdHeader callIdHeader = (CallIdHeader)responseEvent.getResponse().getHeader(CallIdHeader.NAME);
		String callId = callIdHeader != null ? callIdHeader.getCallId() : null;
		if(callId != null) {
			processResponse(responseEvent, callId, sipUserAgent);
		}
		}
	}

	/**
	 * A cancelled java.util.Timer rejects new tasks, so the field is nulled to make the next
	 * schedule build a fresh timer.
	 */
	private void cancelRegistrationRefreshTimer() {
		if(registrationRefreshTimer != null) {
			Logger.logger.info("Cancel registration refresh timer");
			registrationRefreshTimer.cancel();
			registrationRefreshTimer = null;
		}
	}
	private void scheduleRegistrationRefresh(int expires, SipUserAgent sipUserAgent){
		if(registrationRefreshTimer == null) {
			// The timer thread is named with the login of the agent that triggered its creation,
			// even though later agents share it.
			registrationRefreshTimer = new Timer("Norvanix-RegistrationRefreshTimer-" + sipUserAgent.getWCSClient().getClientConfig().getLogin());
		}

		RegistrationRefreshTask registrationRefreshTimerTask = new RegistrationRefreshTask(sipUserAgent);

		// Reregister on 80% of expiration time
		long delay = (long)(expires * 1000 * 0.8);

		registrationRefreshTimer.schedule(registrationRefreshTimerTask, delay);
		// Replaces any earlier entry for this agent, so the map always points at the newest task.
		registrationRefreshTasks.put(sipUserAgent, registrationRefreshTimerTask);

		Logger.logger.info("Schedule registration refresh on: " + delay);
	}

	/**
	 * Sends the balance on every successful registration and sends the registered callback only
	 * when the agent was not yet marked registered. Refreshes therefore repeat the balance but not
	 * the registered event.
	 */
	private void notifyRegistered(Response response, SipUserAgent sipUserAgent) {
		Logger.logger.info(4, "SipUserAgentListener notifyRegistered response " + response.getStatusCode());
		
		Header balanceHeader = response.getHeader(config.getProperty("balance_header"));
		// Used when the response has no header with the configured name.
		String balance = "0";
		if(balanceHeader == null) {
			balanceHeader = response.getHeader(config.getProperty("balance_header"));
		}
		if(balanceHeader != null) {
			// The header value is read through the NIST extension header class, so the configured
			// header must arrive as such an extension header.
			balance = ((ExtensionHeaderImpl)balanceHeader).getHeaderValue();
		}
		
		try {
			sipUserAgent.getWCSClient().getCallbackHandler().notifyBalance(balance, new SipMessageObject(response));
		} catch (Exception e) {
			Logger.logger.error("Can not notifyBalance", e);
		}
		
		if(!sipUserAgent.isRegistered()) {
			sipUserAgent.getWCSClient().getCallbackHandler().registered(new SipMessageObject(response));
		}
		sipUserAgent.setRegistered(true);
	}
	
	/**
	 * Fake calls ignore responses. A real call that throws while processing one causes
	 * INTERNAL_SIP_ERROR to be reported to the handler.
	 */
	private void processResponse(ResponseEvent responseEvent, String callId, SipUserAgent sipUserAgent) {
		Logger.logger.debug("SipUserAgentListener processResponse callId=" + callId);
		
		SipCall sipCall = sipUserAgent.getCalls().getCall(callId);

		if(!sipCall.isFake()) {
			try {
				sipCall.processResponse(responseEvent);
			} catch (Exception e) {
				Logger.logger.error("Error during process RESPONSE", e);

				sipUserAgent.getWCSClient().getCallbackHandler().fail("INTERNAL_SIP_ERROR", new SipMessageObject(responseEvent.getResponse()));
			}
		}		
	}

	/**
	 * Does no more than set the log context for the owning agent.
	 */
	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
		SipUserAgent sipUserAgent = getSipUserAgent(dialogTerminatedEvent);
		
		LogContext.putSipUserAgent(sipUserAgent);
	}

	public void processIOException(IOExceptionEvent exceptionEvent) {
		Logger.logger.info(4, "SipUserAgentListener processIOException");

		Logger.logger.error(exceptionEvent.getTransport() + "://" + exceptionEvent.getHost()+":"+exceptionEvent.getPort());
	}

	/**
	 * A server transaction timeout is only logged. On the client side, a MESSAGE timeout goes to
	 * the pager-mode client, and a timed-out REGISTER with Expires 0 ends the agent just as a
	 * confirmed unregister would: audit, then shutdown.
	 */
	public void processTimeout(TimeoutEvent timeoutEvent) {
		SipUserAgent sipUserAgent = getSipUserAgent(timeoutEvent);
		
		LogContext.putSipUserAgent(sipUserAgent);
		
		Logger.logger.info(4, "SipUserAgentListener processTimeout");

		if (timeoutEvent.isServerTransaction()) {
			ServerTransaction serverTransaction = timeoutEvent.getServerTransaction();
			Logger.logger.info(4, "SipUserAgentListener processTimeout SERVER transaction: " + serverTransaction.getBranchId());
		} else {
			ClientTransaction clientTransaction = timeoutEvent.getClientTransaction();
			Logger.logger.info(4, "SipUserAgentListener processTimeout CLIENT transaction: " + clientTransaction.getBranchId());
			Request timeoutRequest = clientTransaction.getRequest();
			String method = timeoutRequest.getMethod();
			Logger.logger.info(4, "SipUserAgentListener processTimeout CT request method=" + method);
			if(Request.MESSAGE.equals(method)) {
				sipUserAgent.getPagerModeClient().processTimeout(timeoutEvent);
			} else if(Request.REGISTER.equals(method)) {
				ExpiresHeader expiresHeader = timeoutRequest.getExpires();
				if(expiresHeader != null && expiresHeader.getExpires() == 0) {
					Logger.logger.info(4, "SipUserAgentListener processTimeout  REQUEST, expires=" + expiresHeader);
					
					sipUserAgent.auditSipStack();
					sipUserAgent.shutdown();
				}	
			}
		}
	}

	/**
	 * Only client transactions for MESSAGE are passed on, to the pager-mode client; the log
	 * context is set after that dispatch.
	 */
	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
		
		SipUserAgent sipUserAgent = getSipUserAgent(transactionTerminatedEvent);
		if (!transactionTerminatedEvent.isServerTransaction()) {
			ClientTransaction clientTransaction = transactionTerminatedEvent.getClientTransaction();
			
			String clientTransactionMethod = clientTransaction.getRequest().getMethod();
			
			if(clientTransactionMethod.equals(Request.MESSAGE)) {
				sipUserAgent.getPagerModeClient().processTransactionTerminated(transactionTerminatedEvent);
			}
		}
		
		LogContext.putSipUserAgent(sipUserAgent);
	}

	/**
	 * Get SipUserAgent by specified SipProvider
	 * Return null if not found
	 * @param sipProvider 
	 * @return SipUserAgent or null
	 */
	public SipUserAgent getSipUserAgent(SipProvider sipProvider) {
		synchronized (sipUserAgents) {
			Logger.logger.debug("Get SipUserAgent by SipProvider from sipUserAgents map: " + sipUserAgents);
			return sipUserAgents.get(sipProvider);
		}		
	}
	
	/**
	 * Get SipUserAgent by specified EventObject.getSource() as SipProvider.
	 * Return null if not found
	 * @param eventObject 
	 * @return SipUserAgent or null
	 */
	private SipUserAgent getSipUserAgent(EventObject eventObject) {
		// If the source is not a SipProvider, the cast failure is logged and the lookup uses a
		// null key, which returns null unless something was stored under null.
		SipProvider sipProvider = null;
		try {
			sipProvider = (SipProvider)eventObject.getSource();
		} catch (Exception e) {
			Logger.logger.error("Can not cast event source: " + eventObject.getSource() + " to SipProvider", e);
		}
		
		synchronized (sipUserAgents) {
			Logger.logger.debug("Get SipUserAgent by SipProvider from sipUserAgents map: " + sipUserAgents);
			return sipUserAgents.get(sipProvider);
		}
	}

	/**
	 * Returns the union of Call-IDs over every registered agent; an id held by two agents appears
	 * once.
	 */
	public Set<String> getAllCalls() {
		Logger.logger.info(4, "synchronized SipUserAgent.getAllCalls");
		Set<String> allSipCalls = new HashSet<String>();
		for (SipUserAgent sipUserAgent : sipUserAgents.values()) {
			allSipCalls.addAll(sipUserAgent.getCalls().getCallsId());
		}
		
		return allSipCalls;
	}
}
