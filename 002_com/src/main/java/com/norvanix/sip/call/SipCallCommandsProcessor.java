/*
 * Turns commands on a SIP call into SIP messages on that call's dialog: DTMF, answer, video
 * upgrade, media change, transfer, hold and hangup. Every method works on the SipCallImpl given to
 * the constructor, reading its dialog, user agent, media sessions and original INVITE. The
 * in-dialog commands follow one pattern: build a request from the dialog, open a client
 * transaction, add User-Agent and Contact headers, set SDP through call.setContent, point the call
 * at the transaction's dialog, then send. Hangup picks BYE, a busy response or CANCEL from the
 * dialog state and whether an INVITE came in. Failures reach the caller as ResponseException.
 */
package com.norvanix.sip.call;

import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.MediaSession;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.util.LogUtils;
import com.norvanix.server.commons.rmi.data.impl.DTMFType;
import com.norvanix.sip.call.error.RequestException;
import com.norvanix.sip.call.error.ResponseException;
import com.norvanix.sip.auth.SipBaseException;

import gov.nist.javax.sip.header.Reason;
import gov.nist.javax.sip.stack.exception.CouldNotFindOriginalTxToCancelException;

import java.text.ParseException;

import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;

public class SipCallCommandsProcessor extends SipCallProcessor {

	private final static String LOGGER_NAME = "_com.norvanix.sip.call.SipCallCommandsProcessor";
	private Logger logger;
	private Logger sipMessageLogger;
	/**
	 * This value is written as the Duration line of every dtmf-relay body.
	 */
	private static final int DTMF_DURATION = 100;
	private static final String CRLF = "\r\n";
	/**
	 * Static, so it is read once at class load and shared by all instances; sendDtmf takes its own
	 * dtmfType parameter, which shadows this field inside that method.
	 */
	protected static DTMFType dtmfType;

	static {
		try {
			// The setting is upper-cased so that a lower-case name still matches the enum
			// constant. A missing setting (NullPointerException) or an unknown name
			// (IllegalArgumentException) falls back to RFC2833.
			dtmfType = DTMFType.valueOf(Settings.DTMF.getValue().toUpperCase());
		} catch (IllegalArgumentException | NullPointerException e) {
			dtmfType = DTMFType.RFC2833;
		}
	}

	/**
	 * The loggers come from the call's RTMP client, so the call must already have one when this
	 * processor is built.
	 */
	public SipCallCommandsProcessor(SipCallImpl call) {
		this.call = call;
		logger = call.getRtmpClient().getLogger(LOGGER_NAME);
		sipMessageLogger = call.getRtmpClient().getLogger("sipMessages");
	}

	/**
	 * Only INFO and INFO_RELAY produce a message; any other type, RFC2833 included, throws inside
	 * the try, and the catch rewraps it as "Can not create DTMF message".
	 */
	public void sendDtmf(String dtmf, DTMFType dtmfType) throws ResponseException {
		if (logger.isDebugEnabled()) logger.info("sendDtmf: dtmf=" + dtmf);

		Request infoRequest = null;
		ClientTransaction infoTransaction = null;

		try {
			infoRequest = call.getDialog().createRequest(Request.INFO);

			// The Via header the dialog put on the request is replaced with a fresh one from the
			// user agent.
			ViaHeader viaHeader = call.sipUserAgent.newViaHeader();
			infoRequest.setHeader(viaHeader);

			UserAgentHeader userAgentHeader = call.sipUserAgent.getUserAgentHeader(call.getMediaProvider());
			infoRequest.addHeader(userAgentHeader);

			ContactHeader contactHeader = call.sipUserAgent.getContactHeader();
			infoRequest.setHeader(contactHeader);

			String subType;
			byte[] body;
			int bodyLength;
			// In INFO mode the body is the digits and CRLF: for "5" it is 3 bytes.
			if (dtmfType.equals(DTMFType.INFO)) {
				subType = "dtmf";
				body = (dtmf + CRLF).getBytes("UTF-8");
				bodyLength = body.length;
			} else if (dtmfType.equals(DTMFType.INFO_RELAY)) {
				subType = "dtmf-relay";
				StringBuffer sb = new StringBuffer();
				sb.append("Signal=");
				sb.append(dtmf);
				sb.append(CRLF);
				sb.append("Duration=");
				sb.append(DTMF_DURATION);
				sb.append(CRLF);
				// The dtmf-relay body for "5" is "Signal=5\r\nDuration=100\r\n", 24 bytes.
				body = sb.toString().getBytes("UTF-8");
				bodyLength = body.length;
			} else {
				throw new ResponseException("Unknown dtmf type: " + dtmfType);
			}
			ContentTypeHeader contentTypeHeader = call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentTypeHeader(SipCall.CONTENT_TYPE_APPLICATION,
					subType);
			// The length is the byte count of the UTF-8 body, so it is exact even if the digits
			// were not ASCII.
			ContentLengthHeader contentLength = call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(bodyLength);
			infoRequest.setContent(body, contentTypeHeader);
			infoRequest.setHeader(contentLength);

			infoTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(infoRequest);
		} catch (Exception e) {
			throw new ResponseException("Can not create DTMF message", e);
		}
		
		logger.info(LogUtils.formatSipMessage(infoRequest, true));
		try {
			// The INFO goes through the dialog, so it carries the dialog's identifiers and
			// sequence number.
			call.getDialog().sendRequest(infoTransaction);
		} catch (SipException e) {
			throw new ResponseException("Can not send DTMF message", e);
		}
	}

	/**
	 * Answers a pending incoming INVITE. The WebRTC SDP goes into the client media session, and a
	 * local SDP answer is built from it and sent in a 200 OK on the INVITE server transaction. The
	 * method returns silently when there is no original INVITE or the call has already ended.
	 */
	public void answer(Boolean isVideoCall, String sdp, String[] extensions) throws ResponseException {
		if (logger.isDebugEnabled()) logger.info("answer: isVideoCall=" + isVideoCall);

		if (call.originalRequest == null || call.isTerminated()) {
			return;
		} else {
			call.setVideoCall(isVideoCall);
		}
		
		Response response = null;
		try {
			// A failure here is only logged and the method returns; later failures throw instead.
			response = call.sipUserAgent.createOkResponse(call.originalRequest, call.mediaProvider);
		} catch (Exception e) {
			logger.error("Can't create OK response", e);
			return;
		}

		try {
			ContentTypeHeader contentTypeHeader = call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentTypeHeader(SipCall.CONTENT_TYPE_APPLICATION,
					SipCall.CONTENT_TYPE_SDP);

			MediaSession clientMediaSession = call.rtmpClient.getClientMediaSession(call.getId());
			sipMessageLogger.debug("Remote SDP for client session; id - " + call.getId() + "; setRemoteSDP - " + sdp);
			try {
				Object originalRequestSdp = call.originalRequest.getRequest().getContent();
				if (logger.isDebugEnabled()) logger.debug("originalRequestSdp: " + originalRequestSdp);
				// The second argument is true only when the original INVITE carried a body.
				clientMediaSession.setRemoteSDP(sdp, originalRequestSdp != null, false);
			} catch (Exception e) {
				// This exception is caught by the outer catch and reaches the caller as "Can not
				// set content to message body".
				throw new SipBaseException("Can not setRemoteSDP from WebRTC", e);
			}
			
			SdpDirection audioState = SdpDirection.sendrecv;
			SdpDirection videoState = SdpDirection.sendrecv;
			// An initialized SIP media session keeps its current directions. Otherwise audio is
			// sendrecv, and video is sendrecv for a video answer or else mirrors the client's
			// remote video direction.
			if (call.sipMediaSession.isInitialized()) {
				audioState = call.sipMediaSession.getAudioSession().getSdpState();
				videoState = call.sipMediaSession.getVideoSession().getSdpState();
			} else {
				if (isVideoCall) {
					videoState = SdpDirection.sendrecv;
				} else {
					videoState = clientMediaSession.getVideoSession().getRemoteSdpState();
				}
			}
			
			AnswerDescriptionConfig answerAudionConfig = new AnswerDescriptionConfig(false, audioState);
			MediaDescriptionConfig answerVideoConfig = new MediaDescriptionConfig(false, videoState);

			answerAudionConfig.setSession(clientMediaSession.getAudioSession());
			answerVideoConfig.setSession(clientMediaSession.getVideoSession());

			// A null raw body means the INVITE carried no SDP, and only then are both configs
			// marked controlling.
			if (call.originalRequest.getRequest().getRawContent() == null) {
				logger.debug("There was no SDP in initial INVITE, setting iscontrolling to true");
				answerAudionConfig.setControlling(true);
				answerVideoConfig.setControlling(true);
			}

			SessionDescription localSdp = call.sipMediaSession.createLocalSdp(answerAudionConfig, answerVideoConfig, null);

			String sdpResult = localSdp.toString();

			// Extensions are appended after the SDP has been turned into text.
			sdpResult = call.appendSdpParams(sdpResult, extensions);

			logger.debug("Created SDP: " + sdpResult);
			
			response.setContent(sdpResult, contentTypeHeader);
		} catch (Exception e) {
			throw new ResponseException("Can not set content to message body", e);
		}
		
		try {
			response.setHeader(call.sipUserAgent.getContactHeader());
		} catch (Exception e) {
			throw new ResponseException("Can not set contact header", e);
		}
		
		if (logger.isDebugEnabled()) logger.info(LogUtils.formatSipMessage(response, true));
		
		try {
			call.inviteServerTransaction.sendResponse(response);
		} catch (Exception e) {
			throw new ResponseException("Can not send OK response", e);
		}
		
		// The call adopts the server transaction's dialog only after the 200 OK has been sent, and
		// the generators are scheduled last.
		call.setDialog(call.inviteServerTransaction.getDialog());
		scheduleGenerators();
	}
	
	/**
	 * Sends a re-INVITE that keeps the current audio direction and asks for sendrecv video.
	 */
	public void updateCallToVideo() throws ResponseException {
		if (logger.isDebugEnabled()) logger.info("updateCallToVideo");

		Dialog dialog = call.dialog;

		// A re-INVITE cannot be sent while the dialog is still early, so the command is dropped
		// with a warning.
		if (DialogState._EARLY == dialog.getState().getValue()) {
			logger.warn("Can not execute updateCallToVideo, because dialog in EARLY state");
			return;
		}

		Request reInviteRequest = null;
		ClientTransaction reInviteTransaction = null;
		try {
			reInviteRequest = dialog.createRequest(Request.INVITE);
			reInviteTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(reInviteRequest);

			UserAgentHeader userAgentHeader = call.sipUserAgent.getUserAgentHeader(call.getMediaProvider());
			reInviteRequest.addHeader(userAgentHeader);
			ContactHeader contactHeader = call.sipUserAgent.getContactHeader();
			reInviteRequest.setHeader(contactHeader);
		} catch (Exception e) {
			throw new ResponseException("Can not create re-INVITE REQUEST", e);
		}
		
		try {
			SdpDirection audioDirection = call.sipMediaSession.getAudioSession().getSdpState();
			SdpDirection videoDirection = SdpDirection.sendrecv;
			call.setContent(reInviteRequest, audioDirection, videoDirection, null, null);
			
			// The video flag is set before sending, so it stays true even if sending fails.
			call.setVideoCall(true);
		} catch (RequestException e) {
			throw new ResponseException("Can not set content", e);
		}
		
		// The call's dialog is swapped before sending, while the request still goes out through
		// the dialog read at the start.
		call.setDialog(reInviteTransaction.getDialog());
		if (logger.isDebugEnabled()) logger.info(LogUtils.formatSipMessage(reInviteRequest, true));

		try {
			dialog.sendRequest(reInviteTransaction);
		} catch (SipException e) {
			throw new ResponseException("Can not send re-INVITE request", e);
		}
	}

	/**
	 * Sends a re-INVITE whose directions come from the client media session. A null sdp keeps the
	 * client's current remote SDP.
	 */
	public void changeMedia(String sdp) throws ResponseException {
		if (logger.isDebugEnabled()) logger.info("changeMedia");

		Dialog dialog = call.dialog;

		if (DialogState._EARLY == dialog.getState().getValue()) {
			logger.warn("Can not execute changeMedia, because dialog in EARLY state");
			return;
		}

		Request reInviteRequest = null;
		ClientTransaction reInviteTransaction = null;
		try {
			reInviteRequest = dialog.createRequest(Request.INVITE);
			reInviteTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(reInviteRequest);

			ContactHeader contactHeader = call.sipUserAgent.getContactHeader();
			reInviteRequest.setHeader(contactHeader);
			UserAgentHeader userAgentHeader = call.sipUserAgent.getUserAgentHeader(call.getMediaProvider());
			reInviteRequest.addHeader(userAgentHeader);
		} catch (Exception e) {
			throw new ResponseException("Can not create re-INVITE REQUEST", e);
		}
		
		MediaSession clientMediaSession = call.rtmpClient.getClientMediaSession(call.getId());
		if (sdp != null) {
			try {
				// false here, where answer passes whether the original INVITE had a body.
				clientMediaSession.setRemoteSDP(sdp, false, false);
			} catch (Exception e) {
				throw new ResponseException("Can not setRemoteSDP from WebRTC", e);
			}
		}
		try {
			SdpDirection audioDirection = clientMediaSession.getAudioSession().getSdpState();
			SdpDirection videoDirection = clientMediaSession.getVideoSession().getSdpState();
			call.setContent(reInviteRequest, audioDirection, videoDirection, null, null);
		} catch (RequestException e) {
			throw new ResponseException("Can not setContent", e);
		}

		call.setDialog(reInviteTransaction.getDialog());
		if (logger.isDebugEnabled()) logger.info(LogUtils.formatSipMessage(reInviteRequest, true));
		try {
			dialog.sendRequest(reInviteTransaction);
		} catch (SipException e) {
			throw new ResponseException("Can not send re-INVITE request", e);
		}
	}

	/**
	 * Does nothing without a dialog. A CONFIRMED dialog gets a BYE; any other state goes to
	 * terminateCall.
	 */
	public void hangup() throws ResponseException {
		if (call.getDialog() == null) {
			return;
		}

		DialogState dialogState = call.getDialog().getState();
		if (logger.isDebugEnabled()) logger.info("hangup dialogState: " + dialogState);
		if (DialogState.CONFIRMED.equals(dialogState)) {
			bye();
		} else {
			terminateCall();
		}
	}

	/**
	 * Same choice as hangup, but the BYE carries the given reason.
	 */
	public void hangupWithReason(String reason) throws ResponseException {
		if (call.getDialog() == null) {
			return;
		}

		DialogState dialogState = call.getDialog().getState();
		if (logger.isDebugEnabled()) logger.info("hangup dialogState: " + dialogState);
		if (DialogState.CONFIRMED.equals(dialogState)) {
			byeWithReason(reason);
		} else {
			terminateCall();
		}
	}

	/**
	 * Sends a REFER carrying a Refer-To header built from referTo, with no body; the reInvite
	 * names are used for this REFER.
	 */
	public void transfer(String referTo) throws ResponseException {
		DialogState dialogState = call.getDialog().getState();
		if (logger.isDebugEnabled()) logger.info("transfer dialogState: " + dialogState);

		Dialog dialog = call.dialog;

		if (DialogState._EARLY == dialog.getState().getValue()) {
			logger.warn("Can not execute transfer, because dialog in EARLY state");
			return;
		}

		Request reInviteRequest = null;
		ClientTransaction reInviteTransaction = null;
		try {
			reInviteRequest = dialog.createRequest(Request.REFER);
			reInviteTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(reInviteRequest);

			UserAgentHeader userAgentHeader = call.sipUserAgent.getUserAgentHeader(call.getMediaProvider());
			reInviteRequest.addHeader(userAgentHeader);

			ReferToHeader referToHeader = call.sipUserAgent.getReferToHeader(referTo);
			reInviteRequest.addHeader(referToHeader);
			ContactHeader contactHeader = call.sipUserAgent.getContactHeader();
			reInviteRequest.setHeader(contactHeader);
		} catch (Exception e) {
			throw new ResponseException("Can not create REFER REQUEST", e);
		}
		
		call.setDialog(reInviteTransaction.getDialog());
		if (logger.isDebugEnabled()) logger.info(LogUtils.formatSipMessage(reInviteRequest, true));

		try {
			dialog.sendRequest(reInviteTransaction);
		} catch (SipException e) {
			throw new ResponseException("Can not send re-INVITE request", e);
		}
	}

	/**
	 * Builds a hold or resume re-INVITE.
	 */
	public void hold(Boolean isHold) throws ResponseException {
		if (logger.isDebugEnabled()) logger.info("hold");

		Dialog dialog = call.dialog;

		if (DialogState._EARLY == dialog.getState().getValue()) {
			logger.warn("Can not execute hold, because dialog in EARLY state");
			return;
		}

		Request reInviteRequest = null;
		ClientTransaction reInviteTransaction = null;
		try {
			reInviteRequest = dialog.createRequest(Request.INVITE);
			reInviteTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(reInviteRequest);

			ContactHeader contactHeader = call.sipUserAgent.getContactHeader();
			reInviteRequest.setHeader(contactHeader);
			UserAgentHeader userAgentHeader = call.sipUserAgent.getUserAgentHeader(call.getMediaProvider());
			reInviteRequest.addHeader(userAgentHeader);

		} catch (Exception e) {
			throw new ResponseException("Can not create INVITE REQUEST for HOLD", e);
		}

		SdpDirection audioDirection = SdpDirection.sendrecv;
		SdpDirection videoDirection = SdpDirection.sendrecv;
		// To hold, each stream stops receiving: sendrecv becomes sendonly, recvonly becomes
		// inactive, and sendonly or inactive stay as they are. For example, audio sendrecv and
		// video recvonly become sendonly and inactive.
		if (isHold) {
			if (SdpDirection.sendrecv.equals(call.sipMediaSession.getAudioSession().getSdpState()))
				audioDirection = SdpDirection.sendonly;
			else if (SdpDirection.recvonly.equals(call.sipMediaSession.getAudioSession().getSdpState()))
				audioDirection = SdpDirection.inactive;
			else
				audioDirection = call.sipMediaSession.getAudioSession().getSdpState();

			if (SdpDirection.sendrecv.equals(call.sipMediaSession.getVideoSession().getSdpState()))
				videoDirection = SdpDirection.sendonly;
			else if (SdpDirection.recvonly.equals(call.sipMediaSession.getVideoSession().getSdpState()))
				videoDirection = SdpDirection.inactive;
			else
				videoDirection = call.sipMediaSession.getVideoSession().getSdpState();
		} else {
			// On resume audio is always sendrecv, and video is sendrecv only for a video call,
			// otherwise recvonly.
			audioDirection = SdpDirection.sendrecv;
			if (call.isVideoCall) {
				videoDirection = SdpDirection.sendrecv;
			} else {
				videoDirection = SdpDirection.recvonly;
			}
		}
		try {
			call.setContent(reInviteRequest, audioDirection, videoDirection, null, null);
		} catch (RequestException e) {
			throw new ResponseException("Can not setContent", e);
		}

		call.setDialog(reInviteTransaction.getDialog());
		if (logger.isDebugEnabled()) logger.info(LogUtils.formatSipMessage(reInviteRequest, true));

		try {
			dialog.sendRequest(reInviteTransaction);
		} catch (SipException e) {
			throw new ResponseException("Can not send re-INVITE request", e);
		}
	}

	private void bye() throws ResponseException {
		try {
			sendBye();
		} catch (Exception e) {
			throw new ResponseException("Error, during bye", e);
		}
	}

	private void byeWithReason(String reason) throws ResponseException {
		try {
			sendByeWithReason(reason);
		} catch (Exception e) {
			throw new ResponseException("Error, during bye", e);
		}
	}

	/**
	 * A non-null original request means an incoming INVITE is still pending, so it is rejected and
	 * the disposition becomes BUSY. Otherwise this side's own INVITE is cancelled and the
	 * disposition becomes NO_ANSWER. Each disposition is set only after its message was sent.
	 */
	private void terminateCall() throws ResponseException {
		if (call.originalRequest != null) {
			try {
				sendBusy();
				call.setSipCallDisposition(CallDisposition.BUSY);
			} catch (Exception e) {
				throw new ResponseException("Error during busy", e);
			}
		} else {
			try {
				cancel();
				call.setSipCallDisposition(CallDisposition.NO_ANSWER);
			} catch (CouldNotFindOriginalTxToCancelException e) {
				// The missing INVITE transaction means a final response already arrived. If the
				// dialog is confirmed, a BYE is sent; otherwise nothing more is sent.
				logger.info("hangup: final response has been received!");
				// The final response may already have been received,
				// so send BYE only if the dialog is confirmed.
				if (call.getDialog().getState().equals(DialogState.CONFIRMED)) {
					try {
						sendBye();
					} catch (Exception ex) {
						throw new ResponseException("Error during cancel", e);
					}
				}
			}
		}
	}

	/**
	 * The CANCEL is built from the dialog's first transaction, which is cast to a client
	 * transaction, so it must be the outgoing INVITE.
	 */
	private void cancel() throws ResponseException, CouldNotFindOriginalTxToCancelException {
		if (logger.isDebugEnabled()) logger.info("cancel");

		Dialog dialog = call.getDialog();
		ClientTransaction firstTransaction = (ClientTransaction)dialog.getFirstTransaction();

		Request cancelRequest = null;
		ClientTransaction cancelTransaction = null;
		try {
			cancelRequest = firstTransaction.createCancel();
			cancelTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(cancelRequest);
		} catch (Exception e) {
			throw new ResponseException("Can not create CANCEL REQUEST or transaction", e);
		}

		if (logger.isDebugEnabled()) logger.info("SipCall.dialog.remoteTag " + dialog.getRemoteTag());

		try {
			cancelTransaction.sendRequest();
		} catch (SipException e) {
			// the served stack reports a CANCEL without its INVITE transaction by this message
			if (e.getMessage() != null && e.getMessage().startsWith("Could not find original tx to cancel")) {
				// Turning this message into its own exception type lets terminateCall tell
				// "already answered" apart from other send failures.
				throw new CouldNotFindOriginalTxToCancelException(e.getMessage());
			}
			throw new ResponseException("Can not send CANCEL REQUEST", e);
		} catch (Exception e) {
			throw new ResponseException("Can not send CANCEL REQUEST", e);
		}

		if (logger.isDebugEnabled()) logger.info(LogUtils.formatSipMessage(cancelRequest, true));
		// The CANCEL is logged, and the call is notified, only after a successful send.
		notifyCall(new SipMessageObject(cancelRequest));
	}

	/**
	 * The status defaults to 486 (Busy Here in SIP). A parsable HANGUP_INCOMING_CALL_STATE setting
	 * replaces it, so "603" sends 603, while a missing or non-numeric setting keeps 486.
	 */
	private void sendBusy() throws InvalidArgumentException, ParseException, SipException {
		if (logger.isDebugEnabled()) logger.info("busy");
		int state = 486;
		try {
			state = Integer.parseInt(Settings.HANGUP_INCOMING_CALL_STATE.getValue());
		} catch (Exception e) {
		}

		if (logger.isDebugEnabled()) logger.debug("send busy state=" + state);

		sendResponseOnInvite(state, (Reason) null);
	}
}
