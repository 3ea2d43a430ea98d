/*
 * Answers SIP requests that arrive for one call and updates the shared SipCall state to match.
 * process refreshes the dialog and then sends INVITE to processInviteRequest and every other
 * method to processNonInviteRequest, which handles ACK, BYE, CANCEL, REFER, NOTIFY and INFO and
 * ignores the rest without a response. Responses are built through the call's user agent factories
 * and sent either on the request's own server transaction or on the INVITE server transaction
 * stored on the call. An INVITE stores its request and transaction on sipCall, and later CANCEL
 * and re-INVITE handling read them back. Media directions written after a re-INVITE answer decide
 * the TALK or HOLD state set when the ACK arrives.
 */
package com.norvanix.sip.call;

import com.norvanix.media.exception.NoCommonAudioCodecsException;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.call.exception.ProcessRequestException;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;
import gov.nist.javax.sip.header.To;

import java.text.ParseException;

import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ReferToHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * One instance wraps a single request event, and process() is its entry point; the work is
 * delegated to sipCall and the inherited SipCallProcessor helpers.
 */
public class SipCallRequestProcessor extends SipCallProcessor {
	/**
	 * Every handler reads the request, the method and the server transaction from this event.
	 */
	protected RequestEvent requestEvent;

	public SipCallRequestProcessor(SipCall call, RequestEvent requestEvent) {
		super(call);
		this.requestEvent = requestEvent;
	}

	@Override
	public void process() throws ProcessRequestException {
		Logger.logger.info(4, "SipCallRequestProcessor process " + requestEvent.getRequest().getMethod());

		// The dialog is refreshed from every request event before dispatch, so the handlers below
		// read the dialog the request arrived on; a request outside any dialog keeps the call's
		// current dialog.
		if (requestEvent.getDialog() != null) {
			sipCall.setDialog(requestEvent.getDialog());
		}
		if (!Request.INVITE.equals(requestEvent.getRequest().getMethod())) {
			processNonInviteRequest();
		} else {
			processInviteRequest();
		}
	}

	/**
	 * Send failures are wrapped in ProcessRequestException, except for INFO, where they are only
	 * logged.
	 */
	private void processNonInviteRequest() throws ProcessRequestException {
		Logger.logger.info(4, "SipCallRequestProcessor processNonInviteRequest");
		if (Request.ACK.equals(requestEvent.getRequest().getMethod())) {
			processAskRequest();
		} else if (Request.BYE.equals(requestEvent.getRequest().getMethod())) {

			// terminate() runs in finally, so the call is torn down even when the 200 OK cannot be
			// sent, and the wrapped exception still propagates afterwards.
			try {
				sendOkResponseOnBye();
			} catch (Exception e) {
				throw new ProcessRequestException("Can not send OK RESPONSE on BYE", e);
			} finally {
				terminate();
			}

		} else if (Request.CANCEL.equals(requestEvent.getRequest().getMethod())) {
			try {
				sendOkResponseOnCancel();
			} catch (Exception e) {
				throw new ProcessRequestException("Can not send OK RESPONSE on CANCEL", e);
			} finally {
				terminate();
			}

		} else if (Request.REFER.equals(requestEvent.getRequest().getMethod())) {

			try {
				ReferToHeader referToHeader = (ReferToHeader)requestEvent.getRequest().getHeader(ReferToHeader.NAME);
				
				// The target is stored before the state check, so a REFER that is later rejected
				// with 406 still overwrites referTarget.
				sipCall.referTarget = referToHeader.getAddress().getURI().toString();
				
				// A transfer is accepted only while the call is in TALK or HOLD; the 202 is
				// followed by a NOTIFY built by sendNotifyRequest from 100 and Active. Any other
				// state gets 406.
				if(sipCall.state==SoftphoneCallState.TALK || 
						sipCall.state==SoftphoneCallState.HOLD){
					sendResponse(202, requestEvent);
					sendNotifyRequest(100, "Active");
				}else{
					sendResponse(406, requestEvent);
				}		
			} catch (Exception e) {
				throw new ProcessRequestException("Can not send process REFER request", e);
			}

		} else if (Request.NOTIFY.equals(requestEvent.getRequest().getMethod())) {

			try {
				// The NOTIFY is answered 200 before its event is examined, so the sender has a
				// response even if processing the event fails below.
				sendResponse(200, requestEvent);
			} catch (Exception e) {
				throw new ProcessRequestException("Can not send OK RESPONSE on NOTIFY", e);
			}
			try {
				EventHeader eventHeader = (EventHeader) requestEvent.getRequest().getHeader(EventHeader.NAME);
				Logger.logger.info("NOTIFY event: " + eventHeader);
				// Only the event type refer is treated as transfer progress for this call; every
				// other event goes to the user agent's subscribe client.
				if (eventHeader.getEventType().equals("refer"))
					processReferEvent(requestEvent);
				else
					processOtherEvent(requestEvent);
			} catch (Exception e) {
				throw new ProcessRequestException("Can not process event", e);
			}

		} else if (Request.INFO.equals(requestEvent.getRequest().getMethod())) {
			try {
				// Listeners see the INFO before the 200 is sent.
				notifyRequest(requestEvent);
				sendResponse(200, requestEvent);
			} catch (Exception e) {				
				Logger.logger.error("Can not send OK response on INFO request", e);				
			}

		}
	}

	/**
	 * Handles ACK, and only on a CONFIRMED dialog. SDP carried in the ACK re-initializes the media
	 * session and re-derives the directions through detectSdpState; if initialization fails, the
	 * method returns before the call state changes. The state then becomes TALK if audio is
	 * sendrecv and HOLD otherwise, so an earlier answer of recvonly yields HOLD.
	 */
	private void processAskRequest() {
		DialogState dialogState = sipCall.getDialog().getState();
		Logger.logger.info(4, "SipCallRequestProcessor processAskRequest check if dialog confirmed");
		if (DialogState.CONFIRMED.equals(dialogState)) {
			Logger.logger.info("processAskRequest for CONFIRMED dialog");
			byte[] rawContent = requestEvent.getRequest().getRawContent();
			if (rawContent != null) {
				Logger.logger.info("processAskRequest SDP is null. Negotiation OK - ACK");
				String sdpData = new String(rawContent);
				try {
					sipCall.mediaSession.initByRemoteSdp(sdpData, true);
				} catch (Exception e) {
					Logger.logger.error("processAskRequest Can not create listRemoteCodecs", e);
					return;
				}
				detectSdpState();
			}
			// send request for call state update
			if (sipCall.sdpStateAudio.equals(SdpState.sendrecv)) {
				sipCall.state = SoftphoneCallState.TALK;
			} else {
				sipCall.state = SoftphoneCallState.HOLD;
			}
			notifyCall(new SipMessageObject(requestEvent.getRequest()));
		}
	}

	private void processOtherEvent(RequestEvent requestEvent) throws ProcessRequestException {
		sipCall.getSipUserAgent().getSubscribeClient().processRequest(requestEvent);
	}

	/**
	 * examples notification body 1. SIP/2.0 100 Trying
	 * 
	 * 2. SIP/2.0 200 OK
	 */
	private void processReferEvent(RequestEvent requestEvent) throws ProcessRequestException {
		// Handles NOTIFY progress for a transfer this call started. When the subscription is
		// deactivated or terminated, a body containing 200 counts as success, and a BYE ends this
		// leg. Any other final body is treated as failure, and a call in HOLD is resumed with
		// hold(false). Example: terminated with body SIP/2.0 603 Declined while in HOLD leads to
		// hold(false).
		SubscriptionStateHeader substateHeader = (SubscriptionStateHeader) requestEvent.getRequest().getHeader(SubscriptionStateHeader.NAME);
		String notifyBody = new String(requestEvent.getRequest().getRawContent());

		String subcriptionState = substateHeader.getState();
		Logger.logger.info(4, "SipCallRequestProcessor processNotifyRequest - subcriptionState - "+subcriptionState);
		
		if (subcriptionState.equalsIgnoreCase("Deactivated") || subcriptionState.equalsIgnoreCase("Terminated")) {
			if (notifyBody.contains("200")) {
				// send BYE and finish call
				sendByeRequest();
			} else {
				// restore call state
				try {
					if(sipCall.state.equals(SoftphoneCallState.HOLD))
						sipCall.hold(false);
				} catch (SoftphoneCallException e) {					
					Logger.logger.error("Can not hold call on notify request", e);
				}
			}			
		} else if (subcriptionState.equals("Active")) {
			
		}
	}

	/**
	 * Handles both a new incoming INVITE and a re-INVITE on a confirmed dialog. The request is
	 * kept as originalRequest so that CANCEL handling can later answer it with 487.
	 */
	private void processInviteRequest() throws ProcessRequestException {
		Logger.logger.info(4, "SipCallRequestProcessor processInviteRequest");
		sipCall.originalRequest = requestEvent;

		// When the stack delivered no server transaction, one is created here, because every later
		// INVITE response is sent through sipCall.inviteServerTransaction.
		if (requestEvent.getServerTransaction() == null) {
			try {
				sipCall.inviteServerTransaction = sipCall.getSipUserAgent().getSipProvider().getNewServerTransaction(requestEvent.getRequest());
			} catch (Exception e) {
				throw new ProcessRequestException("Can not create new server transaction", e);
			}
		} else {
			sipCall.inviteServerTransaction = requestEvent.getServerTransaction();
		}

		// rawContent is read once and reused below: null means an INVITE without SDP. From and To
		// are extracted only when SDP is present.
		byte[] rawContent = sipCall.originalRequest.getRequest().getRawContent();
		if (rawContent != null) {
			String sdpData = new String(rawContent);

			extractFromToHeaders((FromHeader) requestEvent.getRequest().getHeader(FromHeader.NAME), (ToHeader) requestEvent.getRequest().getHeader(ToHeader.NAME));

			try {
				sipCall.mediaSession.initByRemoteSdp(sdpData, false);
			} catch (NoCommonAudioCodecsException e) {
				try {
					sendNotAcceptableHere();
				} catch (Exception se) {
					throw new ProcessRequestException("Can not send NOT_ACCEPTABLE_HERE RESPONSE", se);
				} finally {
					terminate();
				}
				return;
			} catch(Exception e){
				throw new ProcessRequestException("Can not initialize media session by remote SDP", e);
			}
		}
		if(sipCall.getDialog()!=null)
			Logger.logger.info(4, "STATE ------------- "+sipCall.getDialog().getState());
		// A confirmed dialog marks a re-INVITE, used for hold, resume or a media update; anything
		// else is treated as a new incoming call.
		boolean dialogConfirmed = (sipCall.getDialog() != null) && (DialogState.CONFIRMED.equals(sipCall.getDialog().getState()));
		
		Logger.logger.info(4, "SipCallRequestProcessor process dialogConfirmed=" + dialogConfirmed);
		if (dialogConfirmed) {
			try {
				// send OK on reInvite
				if (rawContent != null) {
					sendOkResponseOnReInvite();
				} else {
					sendOkResponseOnReInviteWithoutSdp();
				}

			} catch (Exception e) {
				throw new ProcessRequestException("Can not send OK RESPONSE on INVITE", e);
			}

		} else {
			try {
				// For a new call the order is: publish balance and cost, tell the RTMP client
				// about the incoming call, start its stream, and only then send 180. A failure in
				// any of these steps is reported with the RINGING message.
				updateBalanceAndCost();
				sipCall.rtmpClient.incommingCall(sipCall);
				sipCall.rtmpClient.streamStart(sipCall.getId());
				sendRingingResponseOnInvite();
			} catch (Exception e) {
				throw new ProcessRequestException("Can not send 180 RINGING RESPONSE on INVITE", e);
			}
		}
	}

	/**
	 * First answers the CANCEL with 200 on its own transaction. After a 100 ms pause it closes the
	 * pending INVITE with 487 Request Terminated on the stored INVITE transaction. Both To tags
	 * are set to the dialog's local tag so the responses match the tag sent in the 180.
	 */
	private void sendOkResponseOnCancel() throws ParseException, InvalidArgumentException, InterruptedException, SipException {
		Logger.logger.info(4, "SipCallRequestProcessor sendOkResponseOnCancel");
		Response response = sipCall.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(Response.OK, requestEvent.getRequest());
		To toHeader = (To) response.getHeader(To.NAME);
		toHeader.setTag(sipCall.dialog.getLocalTag());
		response.setHeader(toHeader);
		Logger.logger.sipLog("RESPONSE >>>", (requestEvent.getRequest().getMethod()), response.toString());
		requestEvent.getServerTransaction().sendResponse(response);

		Thread.sleep(100);

		Response responseNew = sipCall.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(Response.REQUEST_TERMINATED, sipCall.originalRequest.getRequest());

		To toHeaderNew = (To) responseNew.getHeader(To.NAME);
		toHeaderNew.setTag(sipCall.dialog.getLocalTag());
		responseNew.setHeader(toHeaderNew);

		Logger.logger.sipLog("RESPONSE >>>", (sipCall.originalRequest.getRequest().getMethod()), responseNew.toString());
		sipCall.inviteServerTransaction.sendResponse(responseNew);

	}

	private void sendOkResponseOnBye() throws ParseException, InvalidArgumentException, SipException {
		Logger.logger.info(4, "SipCallRequestProcessor sendOkResponseOnBye");
		Response response = sipCall.sipUserAgent.createOkResponse(requestEvent);
		response.addHeader(sipCall.sipUserAgent.getContactHeader());

		Logger.logger.sipLog("RESPONSE >>> ", ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod(), response.toString());
		// The BYE is answered on its own transaction, not on the INVITE transaction.
		requestEvent.getServerTransaction().sendResponse(response);
	}

	/**
	 * Used for a re-INVITE without SDP; setContent(response) puts the body into the 200 before it
	 * is sent on the INVITE transaction.
	 */
	private void sendOkResponseOnReInviteWithoutSdp() throws ParseException, InvalidArgumentException, SipException {
		Logger.logger.info(4, "SipCallRequestProcessor sendOkResponseOnReInviteWithoutSdp");
		Response response = sipCall.sipUserAgent.createOkResponse(requestEvent);
		response.addHeader(sipCall.sipUserAgent.getContactHeader());

		sipCall.sipUserAgent.getSipFactoryHelper().getHeaderFactory()
				.createContentTypeHeader("application", "sdp");
		sipCall.setContent(response);

		Logger.logger.sipLog("RESPONSE >>> ", ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod(), response.toString());
		sipCall.inviteServerTransaction.sendResponse(response);
	}

	/**
	 * Builds the 200 answer to a re-INVITE with SDP. Audio mirrors the remote offer: sendonly
	 * becomes recvonly, recvonly becomes sendonly, and inactive stays inactive. Otherwise, a
	 * locally inactive stream becomes sendonly and anything else becomes sendrecv. Example: the
	 * remote side holds the call with sendonly, we answer recvonly, and the ACK then sets HOLD.
	 */
	private void sendOkResponseOnReInvite() throws ParseException, InvalidArgumentException, SipException {
		Logger.logger.info(4, "SipCallRequestProcessor sendOkResponseOnInvite");
		Response response = sipCall.sipUserAgent.createOkResponse(requestEvent);
		response.addHeader(sipCall.sipUserAgent.getContactHeader());

		sipCall.sipUserAgent.getSipFactoryHelper().getHeaderFactory()
				.createContentTypeHeader("application", "sdp");

		SdpState sdp_state_audio = SdpState.sendrecv;
		SdpState sdp_state_video = sipCall.sdpStateVideo;

		if (SdpState.sendonly.equals(sipCall.mediaSession.sdpStateAudioRemote)) {
			sdp_state_audio = SdpState.recvonly;
		} else if (SdpState.recvonly.equals(sipCall.mediaSession.sdpStateAudioRemote)) {
			sdp_state_audio = SdpState.sendonly;
		} else if (SdpState.inactive.equals(sipCall.mediaSession.sdpStateAudioRemote)) {
			sdp_state_audio = SdpState.inactive;
		} else if (SdpState.inactive.equals(sipCall.sdpStateAudio)) {
			sdp_state_audio = SdpState.sendonly;
		} else {
			sdp_state_audio = SdpState.sendrecv;
		}

		// Video is recomputed only when the remote SDP has video; otherwise the current
		// sdpStateVideo is kept. The checks on sipCall.sdpStateAudio here read the value before
		// this answer, because it is updated only after sending.
		if (sipCall.mediaSession.sdpStateVideoRemote != null) {
			if (SdpState.sendonly.equals(sipCall.mediaSession.sdpStateVideoRemote)) {
				sdp_state_video = SdpState.recvonly;
			} else if (SdpState.recvonly.equals(sipCall.mediaSession.sdpStateVideoRemote)) {
				sdp_state_video = SdpState.sendonly;
			} else if (SdpState.inactive.equals(sipCall.mediaSession.sdpStateVideoRemote)) {
				sdp_state_video = SdpState.inactive;
			} else if (SdpState.inactive.equals(sipCall.sdpStateVideo) || SdpState.recvonly.equals(sipCall.sdpStateVideo)) {
				if (SdpState.sendrecv.equals(sipCall.sdpStateAudio) || SdpState.recvonly.equals(sipCall.sdpStateAudio)) {
					sdp_state_video = SdpState.sendrecv;
				} else {
					sdp_state_video = SdpState.sendonly;
				}
			} else {
				sdp_state_video = SdpState.sendrecv;
			}
		}
		sipCall.setContent(response, sdp_state_audio, sdp_state_video, sipCall.sdpStateMessage);

		Logger.logger.sipLog("RESPONSE >>> ", ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod(), response.toString());
		sipCall.inviteServerTransaction.sendResponse(response);

		// The directions are stored only after the response is sent, so a send failure leaves the
		// previous values in place.
		sipCall.sdpStateAudio = sdp_state_audio;

		// Inactive video is stored as recvonly, so on the next re-INVITE the inactive-or-recvonly
		// branch can upgrade it to sendrecv or sendonly.
		if (SdpState.inactive.equals(sdp_state_video)) {
			sipCall.sdpStateVideo = SdpState.recvonly;
		} else {
			sipCall.sdpStateVideo = sdp_state_video;
		}
	}

	/**
	 * Sends 180 with an empty body and a Contact header. A freshly generated To tag creates the
	 * early dialog, which is then taken from the INVITE transaction and stored on the call before
	 * the state moves to RING.
	 */
	private void sendRingingResponseOnInvite() throws ParseException, InvalidArgumentException, SipException {
		Logger.logger.info(4, "SipCallRequestProcessor sendRingingResponse");

		if (requestEvent == null) {
			return;
		}

		Response response = sipCall.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(Response.RINGING, requestEvent.getRequest());
		response.addHeader(sipCall.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(0));
		response.addHeader(sipCall.sipUserAgent.getContactHeader());
		ToHeader toHeader = (ToHeader) requestEvent.getRequest().getHeader(ToHeader.NAME);
		toHeader.setTag(Utils.generateTag());
		response.setHeader(toHeader);

		Logger.logger.info(4, "SipCallRequestProcessor sendRingingResponse toHeader tag: " + toHeader.getTag());

		Logger.logger.sipLog("RESPONSE >>> ", ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod(), response.toString());
		sipCall.inviteServerTransaction.sendResponse(response);

		Dialog dialog = sipCall.inviteServerTransaction.getDialog();
		sipCall.setDialog(dialog);

		sipCall.setState(SoftphoneCallState.RING);
		notifyCall(new SipMessageObject());
	}

	private void updateBalanceAndCost() {
		Logger.logger.info(4, "SipCallRequestProcessor updateBalanceAndCost");
		// The balance and cost header names come from the config keys balance_header and
		// cost_header.
		Header headerBalance = requestEvent.getRequest().getHeader(config.getProperty("balance_header"));
		Header headerCost = requestEvent.getRequest().getHeader(config.getProperty("cost_header"));

		// The balance falls back to 0 when the header is absent; cost keeps its previous value
		// when its header is absent.
		String strBalance = "0";
		if (headerBalance == null) {
			headerBalance = requestEvent.getRequest().getHeader(config.getProperty("balance_header"));
		}
		if (headerBalance != null) {
			strBalance = ((ExtensionHeaderImpl) headerBalance).getHeaderValue();
		}

		if (headerCost != null) {
			sipCall.cost = ((ExtensionHeaderImpl) headerCost).getHeaderValue();
		}
		sipCall.rtmpClient.notifyBalance(strBalance, new SipMessageObject(requestEvent.getRequest()));
		notifyCall(new SipMessageObject(requestEvent.getRequest()));
	}

	/**
	 * 488 is sent on the INVITE through the inherited sendResponseOnInvite.
	 */
	private void sendNotAcceptableHere() throws InvalidArgumentException, ParseException, SipException {
		Logger.logger.info(4, "SipCallRequestProcessor sendNotAcceptableHere");
		sendResponseOnInvite(Response.NOT_ACCEPTABLE_HERE);
	}

	/**
	 * Rejects the INVITE with 486 Busy Here through the same inherited helper.
	 */
	private void busy() throws InvalidArgumentException, ParseException, SipException {
		Logger.logger.info(4, "SipCallRequestProcessor busy");
		sendResponseOnInvite(Response.BUSY_HERE);
	}
	

}
