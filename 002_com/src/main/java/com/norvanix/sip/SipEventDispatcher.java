/*
 * Routes every event from the NIST SIP stack (requests, responses, timeouts, I/O errors and
 * terminations) to the SipUserAgent it belongs to, and from there to a call, the pager or
 * subscribe client, or registration handling. Agents sit in a concurrent map keyed by URI string.
 * A missed lookup falls back to the trunk registry, which can create the client on demand.
 * Requests and responses are wrapped in RequestTask or ResponseTask and run on the calling stack
 * thread while holding the agent's monitor, so one agent handles its events one at a time.
 * Timeouts and I/O errors are handled directly, with failover, hangup or shutdown.
 */
package com.norvanix.sip;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.PortsBusyException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sdk.util.LogUtils;
import com.norvanix.server.Server;
import com.norvanix.sip.auth.SipBaseException;
import com.norvanix.sip.call.FakeSoftphoneCall;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.call.SipCallRequestProcessor;
import com.norvanix.sip.call.error.ConfigException;
import com.norvanix.sip.call.error.TransportException;
import com.norvanix.sip.trunk.SipTrunk;
import com.norvanix.sip.trunk.SipTrunkRegistry;
import com.google.common.base.Strings;

import gov.nist.javax.sip.SipProviderImpl;
import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.header.Accept;
import gov.nist.javax.sip.header.AcceptLanguage;
import gov.nist.javax.sip.header.Allow;
import gov.nist.javax.sip.header.Contact;
import gov.nist.javax.sip.header.ContentLength;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.message.SIPResponse;
import gov.nist.javax.sip.stack.SIPDialog;
import gov.nist.javax.sip.stack.SIPTransaction;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.URI;
import javax.sip.header.AcceptHeader;
import javax.sip.header.AcceptLanguageHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Serves as the single SipListener for the stack. Incoming requests are matched to an agent by
 * request URI and listening port. Responses and client timeouts are matched through the Contact
 * header of the request this side sent.
 */
public class SipEventDispatcher implements SipListener {

	/**
	 * The logger has a fixed name rather than this class's name, so logging configuration must
	 * refer to that string.
	 */
	private static Logger log = LoggerFactory.getLogger("_com.norvanix.sip.SipUserAgentListener");

	/**
	 * Only this logger's debug level is checked here, to decide whether the agent's login is
	 * placed in the MDC before a task runs.
	 */
	private static Logger contextLog = LoggerFactory.getLogger("contextLog");

	/**
	 * Acts as the gate in RequestTask: a request whose method is not in this set is logged and
	 * dropped, and no response is sent. The same set feeds the Allow header of OPTIONS replies.
	 */
	private static Set<String> supportedMethods = new HashSet<>();

	public AtomicInteger totalCalls = new AtomicInteger(0);

	public static String SUPPORTED_METHODS_STRING = "";

	public static final long AUDIT_SIP_STACK_INTERVAL = 30000;

	private ConcurrentHashMap<String, SipUserAgent> userAgents = new ConcurrentHashMap<String, SipUserAgent>();

	/**
	 * Counts every request and response task that enters its synchronized block, including
	 * requests later dropped for an unsupported method.
	 */
	private AtomicLong eventCount = new AtomicLong();

	/**
	 * Gives each created task the next number in sequence, starting at zero.
	 */
	private AtomicLong taskCounter = new AtomicLong();

	static {
		// Holds ten method names, so the joined string below always ends with one trailing comma
		// to strip.
		supportedMethods.add("INVITE");
		supportedMethods.add("BYE");
		supportedMethods.add("REFER");
		supportedMethods.add("NOTIFY");
		supportedMethods.add("CANCEL");
		supportedMethods.add("OPTIONS");
		supportedMethods.add("ACK");
		supportedMethods.add("INFO");
		supportedMethods.add("MESSAGE");
		supportedMethods.add("UPDATE");
		// HashSet iteration order is unspecified, so the order of names in
		// SUPPORTED_METHODS_STRING, and in the Allow header, is not fixed.
		StringBuffer buffer = new StringBuffer();
		for (String method : supportedMethods) {
			buffer.append(method);
			buffer.append(",");
		}
		SUPPORTED_METHODS_STRING = buffer.toString();
		// Drops the final comma, turning for example "INVITE,BYE," into "INVITE,BYE".
		SUPPORTED_METHODS_STRING = SUPPORTED_METHODS_STRING.substring(0, SUPPORTED_METHODS_STRING.length() - 1);
	}

	/**
	 * Reads the license activation data only so it can be logged. If that read throws, the error
	 * is logged, construction goes on, and "null" is printed as the details.
	 */
	public SipEventDispatcher() {
		String licenseDetails = null;
		try {
			licenseDetails = Server.licenseManager.getActivationData().toString();
		} catch (Exception e) {
			log.error("Can't print license details", e);
		}
		initialize();
		log.info("License details\n" + licenseDetails);
	}

	private void initialize() {
	}

	/**
	 * A second put with a URI of the same string replaces the earlier agent.
	 */
	public void put(URI localUri, SipUserAgent sipUserAgent) {
		log.info("Put by uri " + localUri + " SipUserAgent " + sipUserAgent);
		userAgents.put(localUri.toString(), sipUserAgent);
	}

	/**
	 * The URI must produce the same toString form used in put, or nothing is removed.
	 */
	public void remove(URI uri) {
		log.info("Remove by uri " + uri);
		userAgents.remove(uri.toString());
	}

	/**
	 * Precondition: uri must be a SipUri, because the cast is unconditional. On a map miss it asks
	 * loadAgent, which may create the agent through its trunk. The result can still be null, and
	 * every caller must handle that.
	 */
	public SipUserAgent get(URI uri) {
		SipUri sipUri = (SipUri) uri;
		// Leaves out URI parameters and headers, so request URIs that differ only in parameters
		// resolve to the same agent.
		String key = sipUri.getScheme() + ":" + sipUri.getAuthority().toString();
		SipUserAgent sipUserAgent = userAgents.get(key);
		if (sipUserAgent == null) {
			sipUserAgent = loadAgent(uri, key);
		}
		log.info("Requested by uri " + uri + " SipUserAgent " + sipUserAgent);
		return sipUserAgent;
	}

    /**
     * Picks the trunk by the URI's port and asks it to create a client for the URI. It then
     * re-reads the map under the same key, so it returns an agent only if that creation led to put
     * with a matching URI string.
     */
    private SipUserAgent loadAgent(URI uri, String key) {
        SipTrunkRegistry registry = SipTrunkRegistry.getInstance();
        int port = ((SipUri) uri).getAuthority().getPort();
        SipTrunk trunk = registry.getTrunk(port);
        if (trunk != null) {
            // Whatever createClient returns is ignored; the result comes only from the map lookup
            // on the next line.
            trunk.createClient((SipUri) uri);
            return userAgents.get(key);
        }
        return null;
    }

    /**
     * Fallback for incoming requests whose URI did not resolve to an agent. It returns the trunk's
     * agent for the port the request arrived on.
     */
    private SipUserAgent findAgentForRequest(RequestEvent requestEvent) {
        int port = ((SipUri) requestEvent.getRequest().getRequestURI()).getAuthority().getPort();
        // A request URI without a usable port gives a non-positive value. In that case the port of
        // the listening point of the provider that delivered the event is used instead.
        if (port <= 0 && requestEvent.getSource() instanceof SipProviderImpl) {
            port = ((SipProviderImpl) requestEvent.getSource()).getListeningPoint().getPort();
        }
        SipTrunkRegistry registry = SipTrunkRegistry.getInstance();
        SipTrunk trunk = registry.getTrunk(port);
        if (trunk != null) {
            return trunk.getSipUserAgent2();
        }
        return null;
    }

    /**
     * Resolves the agent in two steps: first by request URI through get, including trunk-based
     * creation, then by receiving port. Dispatch happens only when one is found.
     */
    public void processRequest(RequestEvent requestEvent) {
        SipUserAgent sipUserAgent = get(requestEvent.getRequest().getRequestURI());
        // The second lookup uses only the port, so it can find an agent even when the request URI
        // names a user or host that no agent was registered under.
        if (sipUserAgent == null) {
            sipUserAgent = findAgentForRequest(requestEvent);
        }
        if (sipUserAgent != null) {
            if (contextLog.isDebugEnabled()) {
                MDC.put("login", sipUserAgent.getWCSClient().getClientConfig().getLogin());
            }

            if (log.isDebugEnabled()) {
                log.info(LogUtils.formatSipMessage(requestEvent.getRequest(), true));
            }
            // The task is run directly, not handed to an executor, so the stack thread blocks
            // until the request is fully processed and holds the agent's monitor meanwhile.
            RequestTask requestTask = new RequestTask(requestEvent, sipUserAgent, taskCounter.getAndIncrement());
            requestTask.run();
        } else {
            // Despite the message text, nothing is sent here; the request is only logged, and the
            // stack is left to deal with it.
            log.info("SipUserAgent not found for incoming request (Send 404 to server)- " + requestEvent.getRequest());
            return;
        }
    }

    /**
     * Answers OPTIONS in one of two ways. The first is to forward it to the client callback when
     * the OPTIONS2FLASH_DELEGATE setting equals the string "true". The second is to answer it at
     * once with a 200 listing the supported methods, SDP as the accepted body type, English as the
     * language and an empty body.
     */
    private void handleOptions(final RequestEvent requestEvent, final SipUserAgent sipUserAgent) {

        if (log.isDebugEnabled()) {
            log.info("OPTIONS request recieved");
        }

        // The comparison is on the exact string "true", so any other value, including "TRUE" or a
        // missing value, takes the immediate-reply branch.
        if ("true".equals(Settings.OPTIONS2FLASH_DELEGATE.getValue())) {

            if (log.isDebugEnabled()) {
                log.info("Delegate OPTIONS request to flash");
            }
            SipMessageObject sipMessageObject = new SipMessageObject(requestEvent.getRequest());
            sipUserAgent.getWCSClient().getCallbackHandler().notifyOptions(sipMessageObject);

        } else {

			if (log.isDebugEnabled()) {
				log.info("Process OPTIONS request immediately");
			}

			try {
				// Any failure while building or sending the reply, such as the provider rejecting
				// a new server transaction, is caught below and only logged, so the OPTIONS goes
				// unanswered.
				Response response = sipUserAgent.createOkResponse(requestEvent, null);
				response.setHeader(new Allow(SUPPORTED_METHODS_STRING));
				AcceptHeader accept = new Accept();
				accept.setContentType("application");
				accept.setContentSubType("sdp");
				response.addHeader(accept);
				AcceptLanguageHeader acceptLanguage = new AcceptLanguage();
				acceptLanguage.setAcceptLanguage(Locale.ENGLISH);
				response.addHeader(acceptLanguage);
				response.setContentLength(new ContentLength(0));
				// The stack does not always attach a server transaction to an out-of-dialog
				// request. One is then created from the agent's provider so the response can be
				// sent statefully.
				ServerTransaction st = requestEvent.getServerTransaction();
				if (st == null) {
					log.debug("st is NULL");
					st = sipUserAgent.getSipProvider().getNewServerTransaction(requestEvent.getRequest());
				}
				st.sendResponse(response);
			} catch (Exception e) {
				log.error("Can not create resonse for OPTIONS request", e);
			}

		}

	}

	/**
	 * Handles a request that carries a Call-ID. Requests are dropped when the client is offline.
	 * An unknown Call-ID comes back as a fake call, which either creates a real call (for INVITE)
	 * or lets the fake call, the pager client or nothing handle the request. For a known call,
	 * unconfirmed INVITEs are filtered before the rest goes to the call itself.
	 */
	private void processCallRequest(RequestEvent requestEvent, String callId, SipUserAgent sipUserAgent) {
		if (log.isDebugEnabled()) {
			log.info("processRequest callId=" + callId);
		}

		// With no connected client there is nobody to deliver the call to, so the request is
		// dropped without a response.
		if (!isClientOnline(sipUserAgent)) {
			return;
		}

		// Check existence of call
		ISoftphoneCall sipCall = sipUserAgent.getCall(callId);

		String method = requestEvent.getRequest().getMethod();
		// A fake call stands for a Call-ID the agent does not know. Each method below ends with a
		// return, except an INVITE that produced a real SipCallImpl.
		if (sipCall.isFake()) { // undefined sipCall, try to create sipCall here

			if (log.isDebugEnabled()) {
				log.info("sipCall.isFake true");
			}

			((FakeSoftphoneCall) sipCall).sipUserAgent = sipUserAgent;

			// Only an INVITE may start a new call. INFO, BYE and NOTIFY outside a call go to the
			// fake call, MESSAGE goes to the pager client, and other methods are ignored.
			if ("INVITE".equals(method)) {// undefined sipCall, try to create sipCall here

				// When enabled, an INVITE whose request URI user differs from the configured login
				// is handed to the fake call instead of ringing. For example, login "1001" and
				// request URI sip:1002@host means the call is not created. An empty user part
				// skips the check.
				if (Settings.IGNORE_INCOMING_CALL_IF_SIP_LOGIN_PORT_DOES_NOT_MATCH_REQUEST_URI.getValue()) {
					URI requestUri = requestEvent.getRequest().getRequestURI();
					if (requestUri.isSipURI()) {
						SipUri sipUri = (SipUri)requestUri;
						if (!Strings.isNullOrEmpty(sipUri.getUser())) {
							String loginFromConfig = sipUserAgent.getWCSClient().getClientConfig().getLogin();
							// loginFromConfig is dereferenced without a null check, so the setting
							// assumes a login is configured.
							if (!loginFromConfig.equals(sipUri.getUser())) {
								log.warn("Drop incmoming call with wrong user in request uri");
								try {
									((FakeSoftphoneCall) sipCall).processRequest(requestEvent);
								} catch (Exception e) {
									log.error("Error during process SipCallFake REQUEST", e);
									sipUserAgent.fail("INTERNAL_SIP_ERROR");
								}
								return;
							}
						}
					}
				}

				// Creating SipCallImpl can throw LicenseRestictionException or PortsBusyException.
				// In both cases the fake call processes the INVITE instead, and for busy ports the
				// client is also notified with MEDIA_PORTS_BUSY.
				try {
					String remoteUserAgent = sipUserAgent.getRemoteUserAgent(requestEvent.getRequest());
					CallParams callParams = sipUserAgent.getWCSClient().getSoftphone().getDefaultCallParams();
					// Set only when default call params exist and name a non-empty stream. For
					// example, params with streamName "" give false.
					boolean defaultCallParamsSupported = callParams != null && !Strings.isNullOrEmpty(callParams.getStreamName());
					sipCall = new SipCallImpl(callId, sipUserAgent, false, remoteUserAgent, null, null, null,
							defaultCallParamsSupported);
					// Default call params are applied whenever present, even when
					// defaultCallParamsSupported is false because the stream name is empty.
					if (callParams != null) {
						((SipCallImpl) sipCall).applyCallParams(callParams);
					}
				} catch (LicenseRestictionException e) {
					log.info(e.getMessage());
					try {
						((FakeSoftphoneCall) sipCall).processRequest(requestEvent);
					} catch (Exception e1) {
						log.error("Error during process SipCallFake REQUEST", e1);
						sipUserAgent.fail("INTERNAL_SIP_ERROR");
					}
					return;
				} catch (PortsBusyException e) {
					log.error("All local media ports is busy!");
					sipUserAgent.fail("MEDIA_PORTS_BUSY");
					try {
						((FakeSoftphoneCall) sipCall).processRequest(requestEvent);
					} catch (Exception e1) {
						log.error("Error during process SipCallFake REQUEST", e1);
						sipUserAgent.fail("INTERNAL_SIP_ERROR");
					}
					return;
				} catch (Exception e) {
					// Other creation errors are only logged, and control then continues to the
					// shared processing step below.
					log.error("Can not create SipCall", e);
				}
			} else if ("INFO".equals(method)) {
				// An INFO outside any call is passed to the fake call. A ConfigException is
				// logged, and the request is not processed further.
				if (log.isDebugEnabled()) {
					log.info("INFO is out of SIP call");
				}
				try {
					((FakeSoftphoneCall) sipCall).processRequest(requestEvent);
				} catch (ConfigException e) {
					log.error("Can not process INFO request", e);
				}
				return;
			} else if ("MESSAGE".equals(method)) {
				// A MESSAGE outside any call belongs to instant messaging, not to a call, so it is
				// handed to the agent's pager mode client.
				try {
					sipUserAgent.getPagerModeClient().processRequest(requestEvent);
				} catch (ConfigException e) {
					log.error("Can not process message by PagerModeClient", e);
				}
				return;
			} else if ("BYE".equals(method)) {
				if (log.isDebugEnabled()) {
					log.info("BYE is out of SIP call");
				}
				try {
					((FakeSoftphoneCall) sipCall).processRequest(requestEvent);
				} catch (ConfigException e) {
					log.error("Can not process BYE request", e);
				}
				return;
			} else if ("NOTIFY".equals(method)) {
				log.info("NOTIFY is out of SIP call");
				try {
					((FakeSoftphoneCall) sipCall).processRequest(requestEvent);
				} catch (ConfigException e) {
					log.error("Can not process NOTIFY request", e);
				}
				return;
			} else {
				// Other methods with an unknown Call-ID, such as OPTIONS already answered in
				// handleOptions, end here with no further action.
				return;
			}
		} else { // sipCall already exists

			// For a known Call-ID, getCall returned a real call here, so the cast assumes every
			// non-fake call is a SipCallImpl.
			SipCallImpl call = (SipCallImpl) sipCall;
			// An INVITE on a call whose dialog exists but is not yet CONFIRMED is either a self
			// call or a retransmission. It must not reach processRequest as a new offer. An INVITE
			// on a confirmed dialog, or with no dialog yet, falls through to the call.
			if ("INVITE".equals(method) && call.getDialog() != null && call.getDialog().getState() != DialogState.CONFIRMED) {// NOT ACK request

				FromHeader fromHeader = (FromHeader) requestEvent.getRequest().getHeader("From");
				ToHeader toHeader = (ToHeader) requestEvent.getRequest().getHeader("To");
				// Identical From and To addresses mean the caller is calling itself. The request
				// is rejected with 486 Busy on a clone, so the original call object's state is not
				// touched by the rejection.
				if (fromHeader.getAddress().equals(toHeader.getAddress())) {
					SipCallImpl clonedCall = null;
					try {
						clonedCall = (SipCallImpl) call.clone();
					} catch (CloneNotSupportedException e) {
						log.error("Can not clone sipCall", e);
						return;
					}
					log.info("Self call detected. Rejecting the call using 486 busy...");
					new SipCallRequestProcessor(clonedCall, requestEvent).rejectSelfCall();
				} else {
					// Any other INVITE in this state is treated as a retransmission of one already
					// being handled and is ignored.
					log.info("Retransmission INVITE of call " + call.getId());
				}
				return;
			}

		}

		// Shared exit for requests that reach a real call: any exception marks the agent failed
		// with INTERNAL_SIP_ERROR and hangs the call up. A hangup failure is only logged.
		try {
			((SipCallImpl) sipCall).processRequest(requestEvent);
		} catch (Exception e) {
			// Both the agent failure and the hangup happen in this path, so a single bad request
			// ends the whole call.
			log.error("Error during process REQUEST", e);
			sipUserAgent.fail("INTERNAL_SIP_ERROR");
			try {
				sipCall.hangup("Failed by error");
			} catch (SoftphoneCallException e1) {
				log.error("Error during hangup call", e1);
			}
		}

	}

	/**
	 * Treats the agent as offline when its client connection object is null. It logs an error if
	 * keep-alive is disabled and an info line otherwise, and returns false either way.
	 */
	private boolean isClientOnline(SipUserAgent sipUserAgent) {
		if (sipUserAgent.getWCSClient().getClient() == null) {
			if (!sipUserAgent.getWCSClient().getClientConfig().isKeepAlive()) {
				log.error("Keep-alive is disabled on client " + sipUserAgent.getWCSClient().getClientConfig().getAuthenticationName());
			} else {
				log.info("Client " + sipUserAgent.getWCSClient().getClientConfig().getAuthenticationName() + " is offline");
			}
			return false;
		} else {
			return true;
		}
	}

    /**
     * A response with no client transaction is stray, for example a late retransmission, and is
     * dropped. Otherwise the agent is found from the Contact header of the request this side sent,
     * since that names the local agent.
     */
    @Override
    public void processResponse(ResponseEvent responseEvent) {
        SipUserAgent sipUserAgent = null;
        final ClientTransaction clientTransaction = responseEvent.getClientTransaction();
        if (clientTransaction == null) {
            log.info("No client transaction for response: " + responseEvent.getResponse());
            return;
        }
        // The response itself is not used for the lookup; its Contact names the remote party,
        // while the original request's Contact names this side.
        final Request request = clientTransaction
                .getRequest();
        ContactHeader contact = (ContactHeader) request
                .getHeader(ContactHeader.NAME);
        // A request without a Contact header leaves sipUserAgent null, and the response is only
        // logged.
        if (contact != null) {
            sipUserAgent = get(contact.getAddress().getURI());
        }

        if (sipUserAgent != null) {
            if (contextLog.isDebugEnabled()) {
                MDC.put("login", sipUserAgent.getWCSClient().getClientConfig().getLogin());
            }

            if (log.isDebugEnabled()) {
                log.info("processResponse statusCode=" + responseEvent.getResponse().getStatusCode());
            }

            if (log.isDebugEnabled()) {
                log.info(LogUtils.formatSipMessage(responseEvent.getResponse(), false));
            }
            ResponseTask responseTask = new ResponseTask(responseEvent, sipUserAgent, taskCounter.getAndIncrement());
            responseTask.run();
        } else {
            log.info("SipUserAgent not found for request: " + request);
        }

    }

    /**
     * The CSeq method tells which request a response answers, because a response carries no method
     * of its own. A REGISTER 200 is recognized this way.
     */
    private String getCSeqMethod(ResponseEvent responseEvent) {
        return ((CSeqHeader) responseEvent.getResponse().getHeader(
                CSeqHeader.NAME)).getMethod();
    }

    /**
     * Reacts only to a 200 whose CSeq method is REGISTER. A request with Expires 0 was an
     * unregister: calls are cleared, the client is told, and the agent shuts down. Any other
     * REGISTER is a registration or refresh: the P-Associated-URI is saved, the next refresh is
     * scheduled, and the client is notified.
     */
    void processOkResponseOnRegister(ResponseEvent responseEvent, SipUserAgent sipUserAgent) {

        // Registration response
        if (getCSeqMethod(responseEvent)
                .equals(Request.REGISTER)) {

            if (log.isDebugEnabled()) {
                log.info("processResponse REGISTER REQUEST");
            }

            ClientTransaction ct = responseEvent.getClientTransaction();
            Request request = ct.getRequest();
            ExpiresHeader requestExpiresHeader = request.getExpires();

            // A request without an Expires header counts as a registration, not an unregister.
            if (requestExpiresHeader != null && requestExpiresHeader.getExpires() == 0) {// there was request to unregister

                if (log.isDebugEnabled()) {
                    log.info("processResponse REGISTER REQUEST expires==0, process UNREGISTER");
                }

                // Calls are cleared before the unregistered notice and shutdown, so no call
                // outlives the agent.
                sipUserAgent.getCalls().clearCalls(null);
                sipUserAgent.unregistered(responseEvent.getResponse());
                sipUserAgent.shutdown();

            } else { // registration refresh request

                if (log.isDebugEnabled()) {
                    log.info("requestExpires is greater than 0 or NULL: " + requestExpiresHeader);
                }

                // P-Associated-URI
                String pAssociatedUri = sipUserAgent.parsePHeaderList(responseEvent.getResponse(), "P-Associated-URI");
                sipUserAgent.getWCSClient().getClientConfig().setPAssociatedUri(pAssociatedUri);

                // Order of precedence: the response Expires header, then the expires of the
                // Contact that matches this agent, then the request Expires, then 3600. For
                // example, no response Expires and a matching contact with expires=600 gives 600.
                int finalExpires = 3600;
                ExpiresHeader expiresHeader = responseEvent.getResponse().getExpires();
                int expiresFromContactHeader = responseExpiresFromContactHeader(responseEvent, sipUserAgent);
                if (expiresHeader == null) {
                    if (expiresFromContactHeader == -1) {
                        if (requestExpiresHeader != null) {
                            finalExpires = requestExpiresHeader.getExpires();
                        }
                    } else {
                        finalExpires = expiresFromContactHeader;
                    }
                } else {
                    finalExpires = expiresHeader.getExpires();
                }

                // A FORCE_EXPIRES value other than -1 overrides all of the above. For example, 120
                // schedules refreshes at 120 whatever the registrar granted.
                int forcedExpires = Settings.FORCE_EXPIRES.getValue();
                if (forcedExpires != -1) {
                    finalExpires = forcedExpires;
                }

                if (log.isDebugEnabled()) {
                    log.info("scheduleRegistrationRefresh " + finalExpires);
                }
                // Scheduling happens before the registered notice, so the refresh is set even if
                // the notification path fails later.
                refreshRegistration(finalExpires, sipUserAgent);

                notifyRegistered(responseEvent.getResponse(), sipUserAgent);
            }
        }

    }

    /**
     * Scans the response's Contact headers and returns the expires of the first one the agent
     * reports as its own. -1 means no match.
     */
    int responseExpiresFromContactHeader(ResponseEvent responseEvent, SipUserAgent sipUserAgent) {

        if (log.isDebugEnabled()) {
			log.debug("responseExpiresFromContactHeader sipUserAgent: " + sipUserAgent.getListeningPort());
		}

		ListIterator<Contact> l =
				(ListIterator<Contact>)responseEvent.getResponse().getHeaders(ContactHeader.NAME);
		while(l.hasNext()){
			Contact contact = l.next();
			if (sipUserAgent.matchesContact(contact)) {
				if (log.isDebugEnabled()) {
					log.debug("The contact matches SipUserAgent: contact " + contact
								+ ". Expires value " + contact.getExpires() + " will be used");
				}
				// Only the first matching contact counts; later contacts for the same agent are
				// ignored.
				return contact.getExpires();
			}
		}

		// The caller treats -1 as "no usable contact expiry" and moves on to the request's Expires
		// header.
		return -1;
	}

	/**
	 * Passes the chosen interval to the agent, which owns the actual refresh timer.
	 */
	private void refreshRegistration(int finalExpires, SipUserAgent sipUserAgent) {
	        sipUserAgent.scheduleRegistrationRefresh(finalExpires);
    }

    /**
     * Reports the account balance from the response, or "0" when the header is absent. The agent's
     * registered callback fires only on the transition from unregistered; later refreshes only set
     * the flag again.
     */
    private void notifyRegistered(Response response, SipUserAgent sipUserAgent) {

        if (log.isDebugEnabled()) {
            log.info("notifyRegistered response " + response.getStatusCode());
		}

		// "0" is sent to the client whenever the registrar adds no balance header, so a balance
		// notice goes out on every successful REGISTER.
		String balance = "0";
		Header balanceHeader = response.getHeader(SipUserAgent.BALANCE_HEADER);
		if (balanceHeader == null) {
			balanceHeader = response.getHeader(SipUserAgent.BALANCE_HEADER);
		}

		if (balanceHeader != null) {
			balance = ((ExtensionHeaderImpl) balanceHeader).getHeaderValue();
		}

		sipUserAgent.notifyBalance(balance);

		// The check comes before the flag is set, so the registered callback fires once per
		// registration cycle, not on every refresh.
		if (!sipUserAgent.isRegistered())
            sipUserAgent.registered(response);
        sipUserAgent.setRegistered(true);
    }

    /**
     * Passes a response to the call with that Call-ID. Fake calls, meaning unknown IDs, ignore it.
     * A TransportException marks the agent failed but leaves the call in place.
     */
    private void processCallResponse(ResponseEvent responseEvent, String callId, SipUserAgent sipUserAgent) {
        log.debug("processResponse callId=" + callId);
        SipCall sipCall = sipUserAgent.getCalls().getCall(callId);
        if (!sipCall.isFake()) {
            try {
                sipCall.processResponse(responseEvent);
            } catch (TransportException e) {
                log.error("Error during process RESPONSE", e);
                sipUserAgent.fail("INTERNAL_SIP_ERROR");
            }
        }
    }

    /**
     * Dialog termination is only logged; calls are ended through their own request and response
     * handling.
     */
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        if (log.isDebugEnabled()) {
            log.debug("processDialogTerminated: " + dialogTerminatedEvent);
        }

    }

    /**
     * Only logs the failed transport, host and port, and what the stack was doing. No call or
     * agent is torn down here.
     */
    public void processIOException(IOExceptionEvent exceptionEvent) {
        log.error("processIOException: " + exceptionEvent.getTransport() + "://" + exceptionEvent.getHost() + ":" + exceptionEvent.getPort());
        log.error("processIOException source: \n" + describeSource(exceptionEvent.getSource()));
    }

    /**
     * Builds a readable line for a dialog or transaction source, returns "null" for a null source,
     * and returns "null" with a warning for any other type.
     */
    private String describeSource(Object source) {
        String description = "null";
        if (source != null) {
            if (source instanceof SIPDialog) {
                description = "dialog " + ((SIPDialog)source).getDialogId() + " state: " + ((SIPDialog)source).getState() + " method: " + ((SIPDialog)source).getMethod();
            } else if (source instanceof SIPTransaction) {
                description = "transaction " + ((SIPTransaction)source).getTransactionId() + " state: " + ((SIPTransaction)source).getState() + " method: " + ((SIPTransaction)source).getMethod() + " peer: " + ((SIPTransaction)source).getPeerAddress();
            } else {
                log.warn("Unknown source " + source);
            }
        }
        return description;
    }

    /**
     * A server transaction timeout means our response was never acknowledged, so the call is hung
     * up. A client transaction timeout means our request went unanswered; the agent is found from
     * that request's Contact and the reaction depends on the method.
     */
    public void processTimeout(TimeoutEvent timeoutEvent) {
        if (log.isDebugEnabled()) {
            log.info("processTimeout");
        }
        if (timeoutEvent.isServerTransaction()) {
            ServerTransaction serverTransaction = timeoutEvent.getServerTransaction();
            if (log.isDebugEnabled()) {
                log.info("processTimeout SERVER transaction: " + serverTransaction.getBranchId());
            }
            hangupOnTimeout(serverTransaction);
        } else {
            // The agent lookup below is not null-checked, so this path assumes the request's
            // Contact resolves to a known agent.
            ClientTransaction clientTransaction = timeoutEvent.getClientTransaction();
            SIPRequest request = ((SIPRequest) clientTransaction.getRequest());
            ContactHeader contactHeader = request.getContactHeader();

            SipUserAgent sipUserAgent = get(contactHeader.getAddress().getURI());

            if (contextLog.isDebugEnabled()) {
                MDC.put("login", sipUserAgent.getWCSClient().getClientConfig().getLogin());
            }

            if (log.isDebugEnabled()) {
                log.info("processTimeout CLIENT transaction: " + clientTransaction.getBranchId());
            }
            Request currentRequest = clientTransaction.getRequest();
            String method = currentRequest.getMethod();
            if (log.isDebugEnabled()) {
                log.info("processTimeout CT request method=" + method);
            }
            // A timed-out unregister shuts the agent down. Then, with DNS failover enabled, the
            // agent re-registers through failover, and any failure there also shuts it down.
            // Without failover, an ordinary registration timeout only logs a warning.
            if ("REGISTER".equals(method)) {
                log.warn("REGISTER timeout");

                ExpiresHeader requestExpiresHeader = currentRequest.getExpires();
                // Expires 0 marks the timed-out REGISTER as an unregister, so the agent is shut
                // down even though the registrar never confirmed.
                if (requestExpiresHeader != null && requestExpiresHeader.getExpires() == 0) {
                    // there was request to unregister
                    if (log.isDebugEnabled()) {
                        log.info("processTimeout  REQUEST, expires=" + requestExpiresHeader);
                    }
                    sipUserAgent.shutdown();
                }
                if (Settings.SIP_DNS_FAILOVER.getValue()) {
                    try {
                        sipUserAgent.failoverRegister();
                    } catch (Exception e) {
                        log.error("Exception: ", e);
                        sipUserAgent.shutdown();
                    }

                }
            } else if ("MESSAGE".equals(method)) {
                // MESSAGE timeouts belong to the pager client, which tracks its own outgoing
                // messages.
                sipUserAgent.getPagerModeClient().processTimeout(timeoutEvent);
            } else if ("INVITE".equals(method)) {
                // The Call-ID of the unanswered INVITE identifies the call to fail over or hang
                // up.
                String callId = ((SIPRequest) currentRequest).getCallId().getCallId();
                // With failover, the call is retried toward another target and errors are only
                // logged. Without it, the call is hung up. Timeouts of other methods get no action
                // here.
                if (Settings.SIP_DNS_FAILOVER.getValue()) {
                    try {
                        SipCall call = sipUserAgent.getCall(callId);
                        sipUserAgent.failoverCall(call);
                    } catch (Exception e) {
                        log.error("Exception: ", e);

                    }
                } else {
                    log.warn("Hangup call " + callId + " by request timeout");
                    SipCall call = sipUserAgent.getCall(callId);
                    try {
                        call.hangup("Failed by request timeout");
                    } catch (SoftphoneCallException e) {
                        log.error("Exception during hangup call by request timeout ", e);
                    }
                }
            }
        }
    }

    /**
     * Finds the agent through the Contact header of the response this side sent on the timed-out
     * transaction, then the call through the dialog's Call-ID, and hangs that call up.
     */
    private void hangupOnTimeout(ServerTransaction serverTransaction) {
        // Only NIST SIPTransaction exposes the last response sent, so any other implementation is
        // skipped.
        if (!(serverTransaction instanceof SIPTransaction)) {
            return;
        }
        SIPResponse response = (SIPResponse) ((SIPTransaction) serverTransaction).getResponse();
        ContactHeader contactHeader = response.getContactHeader();
        SipUserAgent sipUserAgent = get(contactHeader.getAddress().getURI());
        // Assumes the transaction belongs to a dialog; the Call-ID is read from it without a null
        // check.
        Dialog dialog = serverTransaction.getDialog();
        String callId = dialog.getCallId().getCallId();
        SipCall sipCall = sipUserAgent.getCall(callId);
        // A missing call means it has already gone, so there is nothing to hang up.
        if (sipCall == null) {
            return;
        }
        try {
            sipCall.hangup("Failed by request timeout");
        } catch (SoftphoneCallException e) {
            log.error("Exception during hangup call by request timeout ", e);
        }
    }

    /**
     * Transaction termination is only logged at debug level; no state is released here.
     */
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        if (log.isDebugEnabled()) {
            log.debug("processTransactionTerminated:");
            log.debug("client tx = " + transactionTerminatedEvent.getClientTransaction());
            log.debug("server tx = " + transactionTerminatedEvent.getServerTransaction());
        }
    }

    /**
     * Read-only view over the map's live values, so later put and remove calls show through it.
     */
    public Collection<SipUserAgent> getSipUserAgents() {
        return Collections.unmodifiableCollection(userAgents.values());
    }

    /**
     * Sums the call registry sizes of all agents. The concurrent map allows iteration while agents
     * are added or removed, so the total is a snapshot that may mix states.
     */
    public int getAllCallsCount() {
        int allCalls = 0;
        for (SipUserAgent sipUserAgent : userAgents.values()) {
            allCalls += sipUserAgent.getCalls().size();
        }
        return allCalls;
	}
	
	/**
	 * Collects every agent's calls into one set. Calls equal under equals are kept once, and at
	 * debug level each call's ID and state are logged.
	 */
	public Collection<SipCall> getAllCalls() {
        Collection<SipCall> sipCalls = new HashSet<SipCall>();
        if (log.isDebugEnabled()) {
            log.debug("Total sip user agents " + userAgents.size());
        }
        for (SipUserAgent sipUserAgent : userAgents.values()) {
            sipCalls.addAll(sipUserAgent.getCalls().getCalls());
        }
		if (log.isDebugEnabled()) {
			for (SipCall call : sipCalls) {
				log.debug("call " + call.getId() + " state " + call.getState());
			}
		}

		return sipCalls;
	}

	/**
	 * Union of all agents' call IDs, with the time spent gathering them logged at debug level.
	 */
	public Set<String> getAllCallsId() {
		log.debug("getAllCallsId");
		Set<String> callsId = new HashSet<>();
		long startTime = System.currentTimeMillis();
		for (SipUserAgent sipUserAgent : userAgents.values()) {
			callsId.addAll(sipUserAgent.getCalls().getCallsId());
        }
		long elapsedTime = System.currentTimeMillis() - startTime;
		log.debug("getAllCallsId elapsedTime {} ms", elapsedTime);
		return callsId;
    }

    /**
     * Processes one incoming request under the agent's monitor, so this agent's requests and
     * responses never interleave. The method is checked first, OPTIONS is answered, and then every
     * request carrying a Call-ID goes on to call handling.
     */
    private class RequestTask implements Runnable {

        private RequestEvent requestEvent;
        private final SipUserAgent sipUserAgent;
        private long taskId;

        public RequestTask(RequestEvent requestEvent, SipUserAgent sipUserAgent, long taskId) {
            this.requestEvent = requestEvent;
            this.sipUserAgent = sipUserAgent;
            this.taskId = taskId;
        }

        @Override
        public void run() {

            // Locking on the agent object means any other code that synchronizes on the same agent
            // also waits while this request is processed.
            synchronized (sipUserAgent) { // events of one agent are processed one at a time

                eventCount.incrementAndGet();

                String method = requestEvent.getRequest().getMethod();

                // Unsupported methods such as SUBSCRIBE or PUBLISH are dropped here without any
                // response.
                if (!supportedMethods.contains(method)) {
                    log.error("REQUEST method not supported: " + method);
                    return;
                }

                // There is no return after OPTIONS. It continues to processCallRequest, which
                // ignores it for unknown calls but passes it to an existing call with the same
                // Call-ID.
                if ("OPTIONS".equals(method)) {
                    handleOptions(requestEvent, sipUserAgent);
                }

                // Every SIP request should carry a Call-ID; one without it is silently skipped.
                CallIdHeader callIdHeader = (CallIdHeader) requestEvent.getRequest().getHeader(CallIdHeader.NAME);
                if (callIdHeader != null) {
                    String callId = callIdHeader.getCallId();
                    processCallRequest(requestEvent, callId, sipUserAgent);
                }
            }
        }
    }

    /**
     * Processes one response under the agent's monitor. The checks run in a fixed order:
     * authentication challenges, REGISTER rejections, MESSAGE and SUBSCRIBE routing, REGISTER
     * success, and finally per-call handling.
     */
    private class ResponseTask implements Runnable {

        private ResponseEvent responseEvent;
        private final SipUserAgent sipUserAgent;
        private long taskId;

        public ResponseTask(ResponseEvent responseEvent, SipUserAgent sipUserAgent, long taskId) {
            this.responseEvent = responseEvent;
            this.sipUserAgent = sipUserAgent;
            this.taskId = taskId;
        }

        @Override
        public void run() {

            synchronized (sipUserAgent) { // events of one agent are processed one at a time

                eventCount.incrementAndGet();

                int status = responseEvent.getResponse().getStatusCode();

                String method = getCSeqMethod(responseEvent);
                log.debug("method is: " + method);

                // Process authentication
                if (status == 401 || status == 407) {

                    // Challenges are counted per agent. Starting from 0, the first three 401/407
                    // responses each bump the count and retry. The fourth finds 3, fails with
                    // AUTHENTICATION_FAIL and shuts the agent down.
                    if (sipUserAgent.getFailAuthCount() >= 3) {
                        sipUserAgent.fail("AUTHENTICATION_FAIL");

                        sipUserAgent.shutdown();
                        return;
                    }

                    // The count is raised before authenticate, so a retry that throws still counts
                    // as an attempt.
                    sipUserAgent.incFailAuthCount();

                    try {
                        sipUserAgent.authenticate(responseEvent);
                    } catch (SipBaseException e) {
                        log.error("processResponse error during authentication ");
                        sipUserAgent.fail("AUTHENTICATION_FAIL");
                        sipUserAgent.shutdown();
                    }
                    return;
                }

                // A 403 to REGISTER means the credentials are refused outright, so the agent fails
                // and shuts down. A 403 to other methods goes on to call handling.
                if (status == Response.FORBIDDEN && Request.REGISTER.equals(method)) {
                    log.info("processResponse Request FORBIDDEN");

                    sipUserAgent.fail("AUTHENTICATION_FAIL");
                    sipUserAgent.shutdown();
                	return;
                }

                // Any 5xx to REGISTER ends the agent with INTERNAL_SIP_ERROR. Server errors on
                // call requests are left to the call.
                if (500 <= status && status < 600 && Request.REGISTER.equals(method)) {
                    log.error("processResponse Request 5XX response!");

                    sipUserAgent.fail("INTERNAL_SIP_ERROR");
                    sipUserAgent.shutdown();
                	return;
                }

                // Responses to MESSAGE go only to the pager client. The auth counter is reset
                // because the request got past any challenge.
                if (method.equals(Request.MESSAGE)) {
                    try {
                        sipUserAgent.resetFailAuthCount();
                        sipUserAgent.getPagerModeClient().processResponse(responseEvent);
                    } catch (TransportException e) {
                        log.error("Can not process response by PagerModeClient", e);
                    } finally {
                        return;
                    }
                }

                // Responses to SUBSCRIBE go only to the subscribe client and never reach call
                // handling.
                if (method.equals(Request.SUBSCRIBE)) {
                    try {
                        sipUserAgent.resetFailAuthCount();
                        sipUserAgent.getSubscribeClient().processResponse(responseEvent);
                    } catch (TransportException e) {
                        log.error("Can not process response by SubscribeClient", e);
                    }
                    return;
                }

                // Each 200 is offered to REGISTER handling, which returns at once unless the CSeq
                // method is REGISTER, and processing then continues to the call step.
                if (status == 200) {
                    processOkResponseOnRegister(responseEvent, sipUserAgent);
                }

                // Any response reaching this point ends the challenge sequence, so the next
                // 401/407 starts counting from zero again.
                sipUserAgent.resetFailAuthCount();
                String callId = null;
                CallIdHeader callIdHeader = (CallIdHeader) responseEvent.getResponse().getHeader(CallIdHeader.NAME);
                if (callIdHeader != null)
                    callId = callIdHeader.getCallId();

                if (callId != null) {
                    processCallResponse(responseEvent, callId, sipUserAgent);
                }
            }
        }
    }

}
