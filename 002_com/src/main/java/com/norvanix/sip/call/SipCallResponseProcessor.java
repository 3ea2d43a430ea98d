/*
 * Handles one SIP response for an outgoing call. process() reads the status code and the CSeq
 * method, updates the shared SipCallImpl (dialog, last status, state, disposition, hangup reason)
 * and picks one branch per status. Provisional responses drive the ringing and progress states and
 * SDP handling. A 200 OK is split by CSeq method into ACK and media setup, refresh scheduling,
 * termination, or starting a transfer call. Final failures notify any parent call and terminate.
 * Every step works on the single ResponseEvent given to the constructor, so an instance serves
 * exactly one response.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.sdk.util.LogUtils;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;
import com.norvanix.server.commons.rmi.data.impl.TransferStatus;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.error.TransportException;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;
import gov.nist.javax.sip.header.extensions.SessionExpires;

import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipCallResponseProcessor extends SipCallProcessor {

	/**
	 * The logger name is the class name with a leading underscore, so logging settings must use
	 * that prefixed name.
	 */
	private static Logger logger = LoggerFactory.getLogger("_" + SipCallResponseProcessor.class.getName());
	private ResponseEvent responseEvent;
	/**
	 * Bounds of the catch-all failure branch in process(): a status from 300 to 606 that no
	 * earlier branch matched, e.g. 503, ends the call there.
	 */
	static final int redirectMinStatus = 300;
	static final int serverErrorStatus = 500;
	static final int globalFailureStatus = 606;

	/**
	 * Binds the call to update (the call field inherited from SipCallProcessor) and the response
	 * being handled.
	 */
	public SipCallResponseProcessor(SipCallImpl sipCall, ResponseEvent responseEvent) {
		this.call = sipCall;
		this.responseEvent = responseEvent;
	}

	public void process() throws TransportException {
		int statusCode = responseEvent.getResponse().getStatusCode();
		// The remote user-agent string is read from this response and handed to call.disableRtcAta
		// before any status handling.
		String ua = call.getSipUserAgent().getRemoteUserAgent(responseEvent.getResponse());
		call.disableRtcAta(ua);

        if (logger.isDebugEnabled()) {
            logger.info("process: " + statusCode);
        }

		// Dialog and last status code are recorded for every response. A code no branch handles,
		// such as 181, changes nothing beyond these two.
		call.setDialog(responseEvent.getDialog());
		call.setLastResponseStatusCode(statusCode);
		CSeqHeader cseqHeader = (CSeqHeader) responseEvent.getResponse().getHeader(CSeqHeader.NAME);

		// Balance and cost are refreshed for 100, 180, 183 and 200 only, and always before the
		// per-status branch runs.
		if (statusCode == Response.RINGING || statusCode == Response.SESSION_PROGRESS || statusCode == Response.OK || statusCode == Response.TRYING) {
			updateBalanceAndCost();
		}

		if (statusCode == Response.RINGING) {
			// processRemoteSdp reports whether the 180 carried SDP; with SDP the state becomes
			// RING_MEDIA, otherwise RING.
			boolean hasSdp = processRemoteSdp(responseEvent.getResponse());
			if (logger.isDebugEnabled()) {
				logger.debug("RINGING hasSdp " + hasSdp);
			}

			processRinging(cseqHeader);

			if (hasSdp) {
				call.setState(SoftphoneCallState.RING_MEDIA);
			} else {
				call.setState(SoftphoneCallState.RING);
			}

			notifyCall(new SipMessageObject(responseEvent.getResponse()));

		} else if (statusCode == Response.TRYING) {
			// For 100 Trying, parties and dialog are captured only while the media session is not
			// yet initialized.
			if (!call.sipMediaSession.isInitialized()) {
				processRinging(cseqHeader);
			}

			// USE_TRYING_NOTIFICATION picks the state reported for 100: TRYING when set, otherwise
			// RING. The response is notified in both cases.
			if (Settings.USE_TRYING_NOTIFICATION.getValue()) {
				call.setState(SoftphoneCallState.TRYING);
				notifyCall(new SipMessageObject(responseEvent.getResponse()));
			} else {
				call.setState(SoftphoneCallState.RING);
				notifyCall(new SipMessageObject(responseEvent.getResponse()));
			}

		}

		else if (statusCode == Response.SESSION_PROGRESS) {
			processSessionProgress();

		} else if (statusCode == Response.OK) {
			processOkResponse(cseqHeader);

		} else if (statusCode == Response.NOT_IMPLEMENTED) {
			logger.warn("Method '" + cseqHeader.getMethod() + "' not implemented (501 response)");

		} else if (statusCode == Response.ACCEPTED) {
			call.setDialog(responseEvent.getDialog());
			processAcceptedResponse(cseqHeader);

		} else if (statusCode == Response.REQUEST_TERMINATED) {
			// 487 marks the call NO_ANSWER and terminates it with the response.
			call.setSipCallDisposition(CallDisposition.NO_ANSWER);
			call.setCallHangupReason(responseEvent.getResponse().getReasonPhrase());

			terminateWithMessage(responseEvent.getResponse());

		} else if (statusCode == Response.NOT_ACCEPTABLE && cseqHeader.getMethod().equals(Request.REFER)) {
			if (call.getState() == SoftphoneCallState.HOLD) {
				try {
					call.hold(false, false);
				} catch (SoftphoneCallException e) {
					logger.error("Cannot unhold on NOT_ACCEPTABLE in REFER\n" + e);
				}
			}

		} else if (statusCode == Response.NOT_ACCEPTABLE_HERE) {
			// The parent call, if any, is told "Deactivated" with this status and then cleared, so
			// a later response cannot notify it twice.
			if (call.parentCall != null) {
				call.parentCall.notify(statusCode, "Deactivated");
				call.parentCall = null;
			}
			call.setCallHangupReason(responseEvent.getResponse().getReasonPhrase());

			call.setSipCallDisposition(CallDisposition.NO_ANSWER);
			terminateWithMessage(responseEvent.getResponse());

		} else if (statusCode == Response.BUSY_HERE || statusCode == Response.BUSY_EVERYWHERE) {
			if (call.parentCall != null) {
				call.parentCall.notify(statusCode, "Deactivated");
				call.parentCall = null;
			}
			call.setCallHangupReason(responseEvent.getResponse().getReasonPhrase());

			// Busy (486 or 600) first reports the BUSY state with the response, then sets
			// disposition BUSY and terminates.
			call.setState(SoftphoneCallState.BUSY);
			notifyCall(new SipMessageObject(responseEvent.getResponse()));

			call.setSipCallDisposition(CallDisposition.BUSY);
			terminateWithMessage(responseEvent.getResponse());

		} else if (statusCode == Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST || statusCode == Response.REQUEST_TIMEOUT) {
			// 481 and 408 only record the hangup reason and terminate; the disposition is left as
			// it was.
			call.setCallHangupReason(responseEvent.getResponse().getReasonPhrase());

			terminateWithMessage(responseEvent.getResponse());

		} else if (statusCode == Response.TEMPORARILY_UNAVAILABLE) {
			if (call.parentCall != null) {
				// For 480 the parent is told 486 Busy Here rather than 480, and the call shows
				// BUSY while its disposition is NO_ANSWER.
				call.parentCall.notify(Response.BUSY_HERE, "Deactivated");
				call.parentCall = null;
			}
			call.setCallHangupReason(responseEvent.getResponse().getReasonPhrase());

			call.setState(SoftphoneCallState.BUSY);
			notifyCall(new SipMessageObject(responseEvent.getResponse()));

			// The user agent is failed with USER_NOT_AVAILABLE before the call is terminated.
			call.sipUserAgent.fail("USER_NOT_AVAILABLE");
			call.setSipCallDisposition(CallDisposition.NO_ANSWER);

			terminateWithMessage(responseEvent.getResponse());

		} else if (statusCode == Response.NOT_FOUND) {
			// 404 fails the user agent the same way as 480 but sets no state or disposition.
			call.sipUserAgent.fail("USER_NOT_AVAILABLE");

			call.setCallHangupReason(responseEvent.getResponse().getReasonPhrase());
			if (call.parentCall != null) {
				call.parentCall.notify(statusCode, "Deactivated");
				call.parentCall = null;
			}
			terminateWithMessage(responseEvent.getResponse());

		} else if (statusCode == Response.REQUEST_PENDING) {
			// request pending: nothing to do

		} else if (redirectMinStatus <= statusCode && statusCode <= globalFailureStatus) {
			// Catch-all for the remaining 3xx–6xx codes. 402 is reported as PAYMENT_REQUIRED and
			// any other code, e.g. 302 or 503, as INTERNAL_SIP_ERROR, through the client callback
			// handler before terminating.
			String reason = "INTERNAL_SIP_ERROR";
			if (statusCode == 402) {
				reason = "PAYMENT_REQUIRED";
			}

			call.setCallHangupReason(responseEvent.getResponse().getReasonPhrase());

			call.sipUserAgent.getWCSClient().getCallbackHandler().fail(reason, new SipMessageObject(responseEvent.getResponse()));
			terminateWithMessage(responseEvent.getResponse());
		}
	}

	/**
	 * Handles 183: applies any SDP, reports SESSION_PROGRESS, then replaces the dialog set at the
	 * start of process() with the client transaction's dialog.
	 */
	private void processSessionProgress() throws TransportException {
		processRemoteSdp(responseEvent.getResponse());
		call.setState(SoftphoneCallState.SESSION_PROGRESS);
		notifyCall(new SipMessageObject(responseEvent.getResponse()));
		call.setDialog(responseEvent.getClientTransaction().getDialog());
	}

	/**
	 * Only a response to INVITE updates anything: From and To go to extractParties, and the dialog
	 * is taken from the client transaction.
	 */
	private void processRinging(CSeqHeader cseqHeader) {
		if (logger.isDebugEnabled())
			logger.info("ringing");

		if (cseqHeader.getMethod().equals(Request.INVITE)) {
			FromHeader fromHeader = (FromHeader) responseEvent.getResponse().getHeader(FromHeader.NAME);
			ToHeader toHeader = (ToHeader) responseEvent.getResponse().getHeader(ToHeader.NAME);

			extractParties(fromHeader, toHeader);
			call.setDialog(responseEvent.getClientTransaction().getDialog());
		}
	}

	/**
	 * Balance defaults to an empty string when its header is absent and is always sent to
	 * notifyBalance. Cost is stored on the call only when its header is present, so an earlier
	 * cost survives a response without one. Both headers are read as ExtensionHeaderImpl values.
	 */
	private void updateBalanceAndCost() {
		if (logger.isDebugEnabled())
			logger.info("updateBalanceAndCost");

		Header balanceHeader = responseEvent.getResponse().getHeader(SipUserAgent.BALANCE_HEADER);
		Header costHeader = responseEvent.getResponse().getHeader(SipUserAgent.COST_HEADER);
		String balance = "";
		if (balanceHeader == null) {
			balanceHeader = responseEvent.getResponse().getHeader(SipUserAgent.BALANCE_HEADER);
		}
		if (balanceHeader != null) {
			balance = ((ExtensionHeaderImpl) balanceHeader).getHeaderValue();
		}
		if (costHeader != null) {
			call.cost = ((ExtensionHeaderImpl) costHeader).getHeaderValue();
		}

		call.rtmpClient.getCallbackHandler().notifyBalance(balance, new SipMessageObject(responseEvent.getResponse()));
	}

	private void processAcceptedResponse(CSeqHeader cseqHeader) {
		if (logger.isDebugEnabled())
			logger.debug("processAcceptedResponse");

		// A 202 is passed to the callback handler with its CSeq method, e.g. REFER, the call and
		// the response; nothing else changes.
		call.rtmpClient.getCallbackHandler().notifyAcceptedResponse(cseqHeader.getMethod(), call, new SipMessageObject(responseEvent.getResponse()));
	}

	/**
	 * Dispatches a 200 by CSeq method. Methods other than INVITE, UPDATE, BYE, CANCEL and NOTIFY
	 * change nothing further, and NOTIFY acts only while call.stateNotify is 100.
	 */
	private void processOkResponse(CSeqHeader cseqHeader) throws TransportException {
		if (logger.isDebugEnabled())
			logger.info("processOkResponse");

		// For a 200 response to INVITE the order is: send ACK and apply SDP, finish any transfer,
		// schedule the refresh, then start the generators (as an answered INVITE does).
		if (cseqHeader.getMethod().equals(Request.INVITE)) {

			// Send ack on 200OK response
			sendAckOnFinalOkResponse();

			// An answered INVITE completes a transfer: the parent is notified with 200 and the
			// callback gets COMPLETED for the parent, both before the reference is cleared.
			if (call.parentCall != null) {
				call.parentCall.notify(Response.OK, "Deactivated");
				call.rtmpClient.getCallbackHandler().notifyTransferRequest(call.parentCall, TransferStatus.COMPLETED.toString());
				call.parentCall = null;
			}

			scheduleSessionRefresh();

			scheduleGenerators();

		} else if (cseqHeader.getMethod().equals(Request.UPDATE)) {
			// An answered UPDATE only rearms the session refresh from its own Session-Expires
			// header.
			scheduleSessionRefresh();

		} else if (cseqHeader.getMethod().equals(Request.BYE)) {
			// A 200 to BYE ends the call with this response.
			terminateWithMessage(responseEvent.getResponse());

		} else if (cseqHeader.getMethod().equals(Request.CANCEL)) {
			// A 200 to CANCEL notifies the parent with 487 and ends the call through
			// terminateOnCancel rather than terminateWithMessage.
			if (call.parentCall != null) {
				call.parentCall.notify(Response.REQUEST_TERMINATED, "Deactivated");
				call.parentCall = null;
			}
			terminateOnCancel(responseEvent.getResponse());

		} else if (cseqHeader.getMethod().equals(Request.NOTIFY) && call.stateNotify == 100) {
			// Starts the transfer target call. The callback first hears TRYING. Then a new call is
			// placed to call.referTarget with the client login as caller and visible name, this
			// call's video flag and media provider, a freshly generated Call-ID, and this call as
			// parent.
			call.rtmpClient.getCallbackHandler().notifyTransferRequest(call, TransferStatus.TRYING.toString());
			try {
				CallParams callParams = new CallParams();
				callParams.setCaller(call.rtmpClient.getClientConfig().getLogin());
				callParams.setCallee(call.referTarget);
				callParams.setVisibleName(call.rtmpClient.getClientConfig().getLogin());
				callParams.setHasVideo(call.isVideoCall);
				callParams.setMediaProvider(call.mediaProvider);
				callParams.setCallId(Utils.getInstance().generateCallIdentifier(SoftphoneFactory.getIpForCallId()));
				callParams.setParentCall(call);

				SipCallImpl sipCall = (SipCallImpl) call.sipUserAgent.getWCSClient().getSoftphone().call(callParams);
				// The new call is handed to the callback handler as an incoming call so the client
				// learns of it.
				call.rtmpClient.getCallbackHandler().incomingCall(sipCall);

			} catch (LicenseRestictionException e1) {
				logger.info(e1.getMessage());
			} catch (SoftphoneException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Schedules a session refresh when the response carries a Session-Expires
	 * header with refresher=uac.
	 */
	private void scheduleSessionRefresh() {
		logger.info("scheduleSessionRefresh");

		SessionExpires sessionExpiresHeader = (SessionExpires) responseEvent.getResponse().getHeader(SessionExpires.NAME);

		if (sessionExpiresHeader != null) {
			// The expires value comes from Settings.SIP_FORCE_SESSION_EXPIRES, which is given the
			// header's own expires.
			int expires = Settings.SIP_FORCE_SESSION_EXPIRES.getValue(sessionExpiresHeader.getExpires());
			String sessionRefresher = sessionExpiresHeader.getParameter("refresher");
			logger.info("sessionExpiresHeader detected: expires={} refresher={}", expires, sessionRefresher);
			// Only the exact lowercase refresher "uac" schedules a refresh; with expires 1800 the
			// delay is 1800 * 0.8 * 1000 = 1,440,000 ms. Any other refresher schedules nothing.
			if (sessionRefresher != null && sessionRefresher.equals("uac")) {
				call.scheduleSessionRefresh((int) (expires * 0.8 * 1000)); // refresh at 80% of expires, in millis
			}
		}
	}

	/**
	 * The ACK goes out before the remote SDP is applied and the call notified; a
	 * TransportException from sendAck2 skips both later steps.
	 */
	private void sendAckOnFinalOkResponse() throws TransportException {
		if (logger.isDebugEnabled())
			logger.info("sendAckOnFinalOkResponse");

		if (logger.isDebugEnabled())
			logger.info(LogUtils.formatSipMessage(responseEvent.getResponse(), false));

		if (logger.isDebugEnabled()) {
			logger.debug("sipCall=" + call);
			logger.debug("responseEvent.getClientTransaction()=" + responseEvent.getClientTransaction());
			logger.debug("\n");
			logger.debug("responseEvent.getResponse()=" + responseEvent.getDialog());
		}

		sendAck2();
		processRemoteSdp(responseEvent.getResponse());
		notifyCall(new SipMessageObject(responseEvent.getResponse()));
	}

	/**
	 * Builds the ACK from the current dialog, adds authentication and User-Agent headers, then
	 * sends it on the same dialog. Any failure while building, and a SipException while sending,
	 * surface as TransportException.
	 */
	private void sendAck2() throws TransportException {
		if (logger.isDebugEnabled())
			logger.info("sendAck");
		Request ack;
		CSeqHeader cseq = (CSeqHeader) responseEvent.getResponse().getHeader(CSeqHeader.NAME);

		try {
			// createAck takes the sequence number from this response's CSeq header, which
			// identifies the INVITE being acknowledged.
			ack = call.getDialog().createAck(cseq.getSeqNumber());
			call.sipUserAgent.injectAuthenticationHeaders(ack);
			call.sipUserAgent.injectUserAgentHeader(ack, call.getMediaProvider());

		} catch (Exception e) {
			throw new TransportException("Can't create ACK REQUEST", e);
		}
		if (logger.isDebugEnabled())
			logger.info(LogUtils.formatSipMessage(ack, true));

		try {
			call.getDialog().sendAck(ack);
		} catch (SipException e) {
			throw new TransportException("Can not send ACK REQUEST", e);
		}
	}
}
