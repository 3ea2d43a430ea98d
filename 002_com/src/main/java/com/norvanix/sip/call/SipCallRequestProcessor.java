/*
 * Handles SIP requests that arrive for one call and turns them into SIP responses, media-session
 * updates and callbacks to the client side. process picks INVITE or another method and dispatches
 * it. An initial INVITE is screened by the rate limit, busy check and incoming-call callback, then
 * answered with 180. A re-INVITE inside a confirmed dialog is answered with a 200 carrying local
 * SDP. BYE, CANCEL, REFER, NOTIFY, INFO, UPDATE and ACK each get their own branch. All state lives
 * on the shared call object, whose original request and INVITE server transaction are set by
 * saveInitialInvite and reused by every later INVITE response.
 */
package com.norvanix.sip.call;

import com.norvanix.media.error2.MediaException;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sdk.util.LogUtils;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;
import com.norvanix.server.commons.rmi.data.impl.TransferStatus;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.error.ConfigException;
import com.norvanix.sip.call.error.TransportException;
import com.google.common.base.Strings;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;
import gov.nist.javax.sip.header.Reason;
import gov.nist.javax.sip.header.To;

import java.text.ParseException;

import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.SipException;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ReferToHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.ice4j.ice.sdp.IceSdpCandidates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipCallRequestProcessor extends SipCallProcessor {

    private static Logger log = LoggerFactory.getLogger(SipCallRequestProcessor.class.getSimpleName());
    /**
     * The request this processor was built for; all handlers read headers and the server
     * transaction from it.
     */
    protected RequestEvent event;
    /**
     * Status used for busy rejections; it starts at 486 and may be replaced once, at class load,
     * by the BUSY_STATE setting.
     */
    private static int busyStatusCode = 486;

    static {
        // A value of "603" makes busyStatusCode 603; a null or non-numeric value makes parseInt
        // throw, the catch swallows it, and 486 stays.
        String busyStateStatusCode = Settings.BUSY_STATE.getValue();
        try {
            busyStatusCode = Integer.parseInt(busyStateStatusCode);
        } catch (Exception e) {
            // keep the default busy code
        }
    }

    /**
     * One processor is built per incoming request event; it holds no state of its own beyond that
     * event and the call it acts on.
     */
    public SipCallRequestProcessor(SipCallImpl sipCall, RequestEvent event) {
        this.call = sipCall;
        this.event = event;
    }

    public void process() throws ConfigException {
        if (log.isDebugEnabled()) {
            log.info("SipCallRequestProcessor process " + event.getRequest().getMethod());
        }
        // The dialog of an incoming request replaces the call's dialog before dispatch; requests
        // sent outside a dialog keep the call's current dialog.
        if (event.getDialog() != null) {
            // Replacing the call's dialog here means every handler below, such as processAck's
            // state check and the To tag taken in sendOkResponseOnCancel, sees the dialog of this
            // request.
            call.setDialog(event.getDialog());
        }
        if (Request.INVITE.equals(event.getRequest().getMethod())) {
            processInvite();
        } else {
            processNonInviteRequest();
        }
    }

    /**
     * Dispatches by method name; any method without a branch here, such as OPTIONS, gets no
     * response and no action from this class.
     */
    private void processNonInviteRequest() throws ConfigException {
        if (log.isDebugEnabled()) {
            log.info("SipCallRequestProcessor processNonInviteRequest");
        }
        if (Request.ACK.equals(event.getRequest().getMethod())) {
            processAck();
        } else if (Request.BYE.equals(event.getRequest().getMethod())) {
            try {
                // The 200 is sent through the BYE's own server transaction; terminate runs in
                // finally, so the call is torn down even when the response fails and the
                // ConfigException is thrown.
                sendOkResponseOnBye();
            } catch (Exception e) {
                throw new ConfigException("Can not send OK RESPONSE on BYE", e);
            } finally {
                terminate();
            }
        } else if (Request.CANCEL.equals(event.getRequest().getMethod())) {
            try {
                // Answers both the CANCEL and the pending INVITE; as with BYE, terminate runs
                // whether or not the responses go out.
                sendOkResponseOnCancel();
            } catch (Exception e) {
                throw new ConfigException("Can not send OK RESPONSE on CANCEL", e);
            } finally {
                terminate();
            }
        } else if (Request.REFER.equals(event.getRequest().getMethod())) {
            try {
                // A REFER without a Refer-To header throws a NullPointerException here, which the
                // outer catch wraps as a ConfigException.
                ReferToHeader referToHeader = (ReferToHeader) event.getRequest().getHeader(ReferToHeader.NAME);
                call.referTarget = referToHeader.getAddress().getURI().toString();
                try {
                    // The client is asked first; a RestResponseException from the callback means
                    // refusal, so the REFER gets 406 and no acceptance is reported.
                    call.rtmpClient.getCallbackHandler().notifyTransferRequest(call, TransferStatus.PENDING.toString());
                } catch (RestResponseException e) {
                    sendResponse2(406, event);
                    return;
                }
                // Only an established or held call can be transferred; in any other state, such as
                // RING, the REFER is rejected with 406 after the PENDING callback has already gone
                // out.
                if (call.getState() == SoftphoneCallState.ESTABLISHED || call.getState() == SoftphoneCallState.HOLD) {
                    // The 202 is sent before the ACCEPTED callback and sendNotify, so the referrer
                    // sees the acceptance first.
                    sendResponse2(Response.ACCEPTED, event);
                    call.rtmpClient.getCallbackHandler().notifyTransferRequest(call, TransferStatus.ACCEPTED.toString());
                    sendNotify(100, "Active");
                } else {
                    sendResponse2(406, event);
                }
            } catch (Exception e) {
                throw new ConfigException("Can not send process REFER request", e);
            }
        } else if (Request.NOTIFY.equals(event.getRequest().getMethod())) {
            processNotify();
        } else if (Request.INFO.equals(event.getRequest().getMethod())) {
            try {
                // For INFO, forwarding and the 200 share one try, so a forwarding failure also
                // suppresses the 200; errors are only logged and never thrown.
                forwardRequest(event);
                sendResponse2(Response.OK, event);
            } catch (Exception e) {
                log.error("Can not send OK response on INFO request", e);
            }
        } else if (Request.UPDATE.equals(event.getRequest().getMethod())) {
            // For UPDATE, forwarding runs outside the try, so only a failure of the OK response is
            // caught and logged.
            forwardRequest(event);
            try {
                sendOkResponseOnUpdate(event);
            } catch (Exception e) {
                log.error("Can not send OK response on UPDATE request");
            }

        }
    }

    /**
     * An ACK only matters once the dialog is confirmed; with no dialog the state stays null,
     * equals returns false and the ACK is ignored.
     */
    private void processAck() {
        DialogState dialogState = null;
        if (call.getDialog() != null) {
            dialogState = call.getDialog().getState();
        }
        if (log.isDebugEnabled()) {
            log.info("SipCallRequestProcessor processAskRequest check if dialog confirmed");
        }
        if (DialogState.CONFIRMED.equals(dialogState)) {
            try {
                // The ACK may carry the SDP answer for an INVITE that had no body, so remote SDP
                // is applied before the call state is updated and the client notified.
                processRemoteSdp(event.getRequest());
                updateCallState();
                notifyCall(new SipMessageObject(event.getRequest()));
            } catch (TransportException e) {
                log.error("Can not process remote SDP", e);
            }
        } else {
            log.info("ignore ack");
        }
    }

    /**
     * The 200 goes out before the event type is inspected, so every NOTIFY is acknowledged even
     * when its event is unsupported; if that response fails, the event is not processed at all.
     */
    protected void processNotify() throws ConfigException {
        try {
            sendResponse2(Response.OK, event);
        } catch (Exception e) {
            throw new ConfigException("Can not send OK RESPONSE on NOTIFY", e);
        }
        try {
            // A NOTIFY without an Event header makes getEventType throw a NullPointerException,
            // which the catch below turns into a ConfigException.
            EventHeader eventHeader = (EventHeader) event.getRequest().getHeader(EventHeader.NAME);
            log.debug("NOTIFY event: " + eventHeader);
            if (eventHeader.getEventType().equals("refer")) {
                processReferNotify(event);
            } else if (eventHeader.getEventType().equals("reg") || eventHeader.getEventType().equals("presence")) {
                forwardToSubscribeClient(event);
            } else {
                log.warn("NOTIFY event " + eventHeader.getEventType() + " is unsupported and will not be processed");
            }
        } catch (Exception e) {
            throw new ConfigException("Can not process event", e);
        }
    }

    /**
     * NOTIFYs for the "reg" and "presence" event packages belong to subscriptions rather than to
     * this call, so they are handed to the user agent's subscribe client.
     */
    private void forwardToSubscribeClient(RequestEvent event) throws ConfigException {
        call.getSipUserAgent().getSubscribeClient().processRequest(event);
    }

    /**
     * Handles progress reports for a transfer this call started; the body is read as text with the
     * platform default charset.
     */
    private void processReferNotify(RequestEvent event) throws ConfigException {
        SubscriptionStateHeader subscriptionStateHeader = (SubscriptionStateHeader) event.getRequest().getHeader(SubscriptionStateHeader.NAME);
        String message = new String(event.getRequest().getRawContent());
        String subcriptionState = subscriptionStateHeader.getState();
        if (log.isDebugEnabled()) {
            log.info("SipCallRequestProcessor processNotifyRequest - subcriptionState - " + subcriptionState);
        }
        // The client always gets the report body before any decision below, whatever the
        // subscription state.
        call.rtmpClient.getCallbackHandler().notifyTransferResponse(message, call, new SipMessageObject(event.getRequest()));
        // Only a final report is acted on. The success test is a plain substring match, so a body
        // such as "SIP/2.0 200 OK" counts as success and leads to a BYE, while "SIP/2.0 603
        // Decline" does not.
        if (subcriptionState.equalsIgnoreCase(SubscriptionStateHeader.DEACTIVATED) || subcriptionState.equalsIgnoreCase(SubscriptionStateHeader.TERMINATED)) {
            if (message.contains("200")) {
                sendBye();
            } else {
                try {
                    // After a failed transfer a call still in HOLD gets hold(false, false), so
                    // that it does not stay held.
                    if (call.getState().equals(SoftphoneCallState.HOLD)) {
                        call.hold(false, false);
                    }
                } catch (SoftphoneCallException e) {
                    log.error("Can not hold call on notify request", e);
                }
            }
        } else if (subcriptionState.equals(SubscriptionStateHeader.ACTIVE)) {
        }

    }

    /**
     * Serves both a first INVITE and a re-INVITE; whether the dialog is already confirmed decides
     * which path runs.
     */
    private void processInvite() throws ConfigException {
        assert call.getCodecs() != null;

        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor processInviteRequest callid " + call.id);

        try {
            // Saving the event and its server transaction must come first: rawContent below is
            // read from call.originalRequest, and every INVITE response is sent on
            // call.inviteServerTransaction.
            saveInitialInvite();
        } catch (Exception e) {
            throw new ConfigException("Can not send initial invite request, callid " + call.id, e);
        }

        if (call.getDialog() != null) {
            if (log.isDebugEnabled()) log.info("STATE ------------- " + call.getDialog().getState());
        }

        // A null dialog counts as unconfirmed, so a first INVITE always takes the new-call path.
        boolean dialogConfirmed = call.getDialog() != null && DialogState.CONFIRMED.equals(call.getDialog().getState());
        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor process dialogConfirmed=" + dialogConfirmed);

        if (!dialogConfirmed) {
            FromHeader from = (FromHeader) event.getRequest().getHeader(FromHeader.NAME);
            ToHeader to = (ToHeader) event.getRequest().getHeader(ToHeader.NAME);
            // Caller and callee are taken from the From and To headers only for a new call; a
            // re-INVITE keeps the parties already stored.
            extractParties(from, to);
            String pAssertedIdentity = call.getSipUserAgent().parsePAssertedIdentity(event.getRequest());

            call.setPAssertedIdentity(pAssertedIdentity);

            // When FETCH_CALLER_FROM_PAI is on, a non-empty P-Asserted-Identity wins. If it is
            // empty, the caller comes either from From (display name, else user part) or is set to
            // "Unknown/Anonymous", depending on FETCH_CALLER_FROM_PAI_SET_FROM_IF_EMPTY.
            if (Settings.FETCH_CALLER_FROM_PAI.getValue()) {
                if (Strings.isNullOrEmpty(pAssertedIdentity)) {
                    if (Settings.FETCH_CALLER_FROM_PAI_SET_FROM_IF_EMPTY.getValue()) {
                        final String displayName = from.getAddress().getDisplayName();
                        if (Strings.isNullOrEmpty(displayName)) {
                            call.caller = extractCallerName(from.getAddress().toString());
                        } else {
                            call.caller = displayName;
                        }
                    } else {
                        call.caller = "Unknown/Anonymous";
                    }
                } else {
                    call.caller = pAssertedIdentity;
                }
                if (log.isDebugEnabled()) log.debug("processInviteRequest() - sipCall.caller = " + call.caller);
            }
        } else {
            boolean allowReInviteInHoldState = Settings.ALLOW_REINVITE_IN_HOLD_STATE.getValue();
            // A re-INVITE reaching a call held on our side (audio sendonly) is answered with the
            // current local SDP and returns early. The remote offer is not applied, so the call
            // stays held, unless ALLOW_REINVITE_IN_HOLD_STATE permits renegotiation.
            if (call.getState().equals(SoftphoneCallState.HOLD) && call.sipMediaSession.getAudioSession().getSdpState().equals(SdpDirection.sendonly) && !allowReInviteInHoldState) {
                log.info("Call is in HOLD state, send last 200OK response");
                try {
                    sendOkResponseOnReInviteInHold();
                } catch (Exception e) {
                    throw new ConfigException("Can not send OK RESPONSE on INVITE while in HOLD state", e);
                }
                return;
            }
        }

        // call.originalRequest was just set to this event, so this is the body of the INVITE being
        // handled, not of the first INVITE of the call.
        byte[] rawContent = call.originalRequest.getRequest().getRawContent();
        if (rawContent != null) {
            try {
                // Media errors mean the offer cannot be used: the INVITE gets 488 and the call is
                // terminated even if that response fails. Other failures escape as ConfigException
                // from applyRemoteSdp.
                applyRemoteSdp(rawContent, dialogConfirmed);
            } catch (MediaException e) {
                try {
                    sendNotAcceptableHere();
                } catch (Exception ex) {
                    throw new ConfigException("Can not send NOT_ACCEPTABLE_HERE RESPONSE", ex);
                } finally {
                    terminate();
                }
                return;
            }
        } else {
            // An INVITE without SDP is reported to the client with an empty remote SDP string.
            call.rtmpClient.getCallbackHandler().setRemoteSDP(call.getId(), "", false, new SipMessageObject(event.getRequest()));
            if (log.isDebugEnabled()) log.debug("processInviteRequest():2 - sipCall.caller = " + call.caller);
        }

        // A re-INVITE with SDP gets an answer based on the applied offer. Without SDP, the 200
        // must carry our own offer, built as sendrecv by sendOkResponseOnReInvite.
        if (dialogConfirmed) {
            try {
                if (rawContent != null) {
                    sendOkResponseOnInvite();
                } else {
                    sendOkResponseOnReInvite();
                }
            } catch (Exception e) {
                throw new ConfigException("Can not send OK RESPONSE on INVITE", e);
            }
        } else {
            sendNotificationOnInvite();
            if (log.isDebugEnabled())
                log.debug("processInviteRequest() after sendNotificationOnInvite - sipCall.caller = " + call.caller);
        }
    }

    /**
     * Takes the text between the first ':' and the first '@'. For "<sip:1001@host>", ':' is at 4
     * and '@' at 9, giving substring(5, 9) = "1001". The address must contain an '@' after the
     * ':'.
     */
    private String extractCallerName(String from) {
        return from.substring(from.indexOf(":") + 1, from.indexOf("@"));
    }

    /**
     * Screens a new incoming call in a fixed order: rate limit, then busy check, then the client's
     * acceptance. Only a call that passes all three gets balance data and a 180.
     */
    private void sendNotificationOnInvite() throws ConfigException {
        // When the per-client calls-per-second limit is hit, the INVITE gets 480 with a Reason of
        // "cps exceeded", and the call is ended through terminateCall(false) whether or not the
        // response was sent.
        if (!CpsLimit.getInstance().isAllowed(call.getRtmpClient().getClient().getClientId())) {
            try {
                Reason reason = new Reason();
                reason.setText("cps exceeded");
                sendResponseOnInvite(Response.TEMPORARILY_UNAVAILABLE, reason);
            } catch (Exception e) {
                log.error("Can not send temporarily unavailable response on INVITE");
            } finally {
                terminateCall(false);
            }
            return;
        }

        boolean sendBusyWhenOnCall = call.getRtmpClient().getClientConfig().getBooleanProperty("send_busy_when_on_call", true);
        int sizeOfCalls = call.sipUserAgent.getCalls().size();
        log.info("send_busy_when_on_call: {}, getSizeOfCalls: {}", sendBusyWhenOnCall, sizeOfCalls);
        // The size counts every call the user agent holds; with send_busy_when_on_call left at its
        // default true, a second concurrent call (size 2) is rejected with busyStatusCode.
        if (sendBusyWhenOnCall && sizeOfCalls > 1) {
            if (log.isDebugEnabled()) {
                log.debug("sendNotificationsOnInvite(), calls > 1 - sipCall.caller = " + call.caller);
            }
            try {
                sendBusyResponse();
            } catch (Exception e) {
                log.error("Can not send busy response on INVITE");
            } finally {
                terminateCall(false);
            }
            return;
        }
        try {
            if (log.isDebugEnabled())
                log.debug("sendNotificationsOnInvite():2 - sipCall.caller = " + call.caller);
            // A RestResponseException from the client's incomingCall callback means the call is
            // refused: the INVITE gets 403 and the call is terminated.
            call.rtmpClient.getCallbackHandler().incomingCall(call);
        } catch (RestResponseException e) {
            log.warn("Can't process incoming call due to RestResponseException with status code " + e.getValue());
            try {
                sendResponseOnInvite(Response.FORBIDDEN, (Reason) null);
            } catch (Exception ex) {
                log.error("Can not send forbidden response on INVITE");
            } finally {
                terminate();
            }
            return;
        }
        try {
            // Balance and cost are stored and reported before the 180 is sent; a failure in either
            // step stops the ringing and becomes a ConfigException.
            updateBalanceAndCost();
            sendRingingResponse();
        } catch (Exception e) {
            throw new ConfigException("Can not send 180 RINGING RESPONSE on INVITE", e);
        }
    }

    /**
     * Applies the remote offer to the SIP-side media session and, while the client-side session
     * has no negotiation in progress, builds a matching SDP to send to the client. MediaException
     * is rethrown unchanged so processInvite can tell a media refusal (488) from other failures.
     */
    private void applyRemoteSdp(byte[] rawSdp, boolean dialogConfirmed) throws ConfigException, MediaException {
        // ICE candidate lines are added to the SDP text before it is used; the same modified text
        // is later passed to createStream.
        String sdp = IceSdpCandidates.addIceCandidate(new String(rawSdp));
        try {
            call.sipMediaSession.setRemoteSDP(sdp, false, dialogConfirmed);
        } catch (MediaException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigException("Can not initialize media session by remote SDP", e);
        }
        MediaSession clientMediaSession = call.rtmpClient.getClientMediaSession(call.getId());

        if (log.isDebugEnabled()) {
            log.debug("!rtcMediaSession.isInProgress(): " + !clientMediaSession.isInProgress());
        }

        // The client-side SDP is built from the directions the remote peer asked for on the SIP
        // side, for both audio and video, and sent to the client as its remote SDP; with a
        // negotiation already in progress this step is skipped.
        if (!clientMediaSession.isInProgress()) {
            AnswerDescriptionConfig answerDescriptionConfig = new AnswerDescriptionConfig(true, call.sipMediaSession.getAudioSession().getRemoteSdpState());
            answerDescriptionConfig.setSession(call.sipMediaSession.getAudioSession());
            final MediaDescriptionConfig videoDescConfig = new MediaDescriptionConfig(true, call.sipMediaSession.getVideoSession().getRemoteSdpState());
            videoDescConfig.setSession(call.sipMediaSession.getVideoSession());
            SessionDescription sdescr;
            try {
                sdescr = clientMediaSession.createLocalSdp(answerDescriptionConfig, videoDescConfig, null);
            } catch (Exception e) {
                throw new ConfigException("Can not create local SDP for rtcMediaSession", e);
            }
            call.rtmpClient.getCallbackHandler().setRemoteSDP(call.getId(), sdescr.toString(), false, new SipMessageObject(event.getRequest()));
        }
        createStream(sdp);
    }

    /**
     * Per SIP, a CANCEL gets its own 200 on its own transaction, followed by 487 on the pending
     * INVITE transaction. Both responses carry the dialog's local tag in To so they match the same
     * dialog.
     */
    private void sendOkResponseOnCancel() throws ParseException, InvalidArgumentException, InterruptedException, SipException {
        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor sendOkResponseOnCancel");
        Response response = call.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(Response.OK, event.getRequest());
        To toHeader = ((To) response.getHeader(ToHeader.NAME));
        toHeader.setTag(call.dialog.getLocalTag());
        response.setHeader(toHeader);
        event.getServerTransaction().sendResponse(response);
        // Pauses 100 ms between the two responses; an interrupt propagates as InterruptedException
        // and the caller wraps it in a ConfigException.
        Thread.sleep(100);
        // Response to initial invite
        response = call.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(Response.REQUEST_TERMINATED, call.originalRequest.getRequest());
        if (log.isDebugEnabled())
            log.info(LogUtils.formatSipMessage(response, true));
        toHeader = ((To) response.getHeader(ToHeader.NAME));
        toHeader.setTag(call.dialog.getLocalTag());
        response.setHeader(toHeader);
        call.inviteServerTransaction.sendResponse(response);
    }

    /**
     * The 200 for BYE is built by the user agent, given our Contact header, and sent on the BYE's
     * own server transaction, not the INVITE one.
     */
    private void sendOkResponseOnBye() throws ParseException, InvalidArgumentException, SipException {
        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor sendOkResponseOnBye");
        Response response = call.sipUserAgent.createOkResponse(event, call.mediaProvider);
        response.setHeader(call.sipUserAgent.getContactHeader());
        if (log.isDebugEnabled())
            log.info(LogUtils.formatSipMessage(response, true));
        event.getServerTransaction().sendResponse(response);
    }

    /**
     * Returns the stored local session description unchanged, so the peer keeps seeing our current
     * (held) directions instead of a new negotiation.
     */
    private void sendOkResponseOnReInviteInHold() throws ParseException, SipException, InvalidArgumentException {
        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor sendOkResponseOnReInviteWithoutSdp");
        Response response = call.sipUserAgent.createOkResponse(event, call.mediaProvider);
        response.setHeader(call.sipUserAgent.getContactHeader());
        ContentTypeHeader contentTypeHeader = call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentTypeHeader("application", "sdp");
        try {
            response.setContent(call.sipMediaSession.getLocalSessionDescription(), contentTypeHeader);
        } catch (Exception e) {
            throw new SipException("Can not get local Sdp", e);
        }
        if (log.isDebugEnabled())
            log.info(LogUtils.formatSipMessage(response, true));
        call.inviteServerTransaction.sendResponse(response);
    }

    /**
     * Used for a re-INVITE without a body: the 200 must hold an offer, built with sendrecv for
     * both audio and video. When a client media session exists, its audio and video sessions are
     * attached to the description configs.
     */
    private void sendOkResponseOnReInvite() throws ParseException, InvalidArgumentException, SipException {
        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor sendOkResponseOnReInviteWithoutSdp");
        Response response = call.sipUserAgent.createOkResponse(event, call.mediaProvider);
        response.setHeader(call.sipUserAgent.getContactHeader());
        ContentTypeHeader contentTypeHeader = call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentTypeHeader("application", "sdp");
        AnswerDescriptionConfig answerDescriptionConfig = new AnswerDescriptionConfig(true, SdpDirection.sendrecv);
        SessionDescription sdescr;

        final MediaDescriptionConfig videoDescConfig = new MediaDescriptionConfig(true, SdpDirection.sendrecv);

        MediaSession clientMediaSession = call.rtmpClient.getClientMediaSession(call.getId());
        if (clientMediaSession != null) {
            answerDescriptionConfig.setSession(clientMediaSession.getAudioSession());
            videoDescConfig.setSession(clientMediaSession.getVideoSession());
        }
        try {
            sdescr = call.sipMediaSession.createLocalSdp(answerDescriptionConfig, videoDescConfig, null);
            response.setContent(sdescr.toString(), contentTypeHeader);
        } catch (Exception e) {
            throw new SipException("Can not create local Sdp", e);
        }
        if (log.isDebugEnabled())
            log.info(LogUtils.formatSipMessage(response, true));
        call.inviteServerTransaction.sendResponse(response);
    }

    /**
     * Answers a re-INVITE that carried SDP. The directions come from the SIP media session's
     * current audio and video state after applyRemoteSdp, and the client media session's streams
     * are attached when one exists.
     */
    private void sendOkResponseOnInvite() throws ParseException, InvalidArgumentException, SipException {
        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor sendOkResponseOnInvite");
        Response response = call.sipUserAgent.createOkResponse(event, call.mediaProvider);
        response.setHeader(call.sipUserAgent.getContactHeader());
        ContentTypeHeader contentTypeHeader = call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentTypeHeader("application", "sdp");
        AnswerDescriptionConfig answerDescriptionConfig = new AnswerDescriptionConfig(false, call.sipMediaSession.getAudioSession().getSdpState());
        SessionDescription sdescr;

        final MediaDescriptionConfig videoDescConfig = new MediaDescriptionConfig(false, call.sipMediaSession.getVideoSession().getSdpState());

        MediaSession clientMediaSession = call.rtmpClient.getClientMediaSession(call.getId());
        if (clientMediaSession != null) {
            answerDescriptionConfig.setSession(clientMediaSession.getAudioSession());
            videoDescConfig.setSession(clientMediaSession.getVideoSession());
        }
        try {
            sdescr = call.sipMediaSession.createLocalSdp(answerDescriptionConfig, videoDescConfig, null);
            response.setContent(sdescr.toString(), contentTypeHeader);
        } catch (Exception e) {
            throw new SipException("Can not create local SDP", e);
        }
        if (log.isDebugEnabled())
            log.info(LogUtils.formatSipMessage(response, true));
        call.inviteServerTransaction.sendResponse(response);
    }

    private void sendRingingResponse() throws ParseException, InvalidArgumentException, SipException {
        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor sendRingingResponse");
        // Only the null-event case returns early; otherwise the 180 is built from this request.
        if (event == null)
            return;
        Response response = call.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(Response.RINGING, event.getRequest());
        response.addHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(0));
        response.setHeader(call.sipUserAgent.getContactHeader());
        ToHeader toHeader = (ToHeader) event.getRequest().getHeader(ToHeader.NAME);
        // A fresh tag is set on the request's To header and that header is placed in the 180. The
        // tag fixes our side of the early dialog, and later responses such as the CANCEL pair
        // reuse it through the dialog's local tag.
        toHeader.setTag(Utils.getInstance().generateTag());
        response.setHeader(toHeader);
        if (log.isDebugEnabled()) {
            log.info("SipCallRequestProcessor sendRingingResponse toHeader tag: " + toHeader.getTag());
            log.info(LogUtils.formatSipMessage(response, true));
        }
        call.inviteServerTransaction.sendResponse(response);
        // The dialog is read from the transaction only after the 180 has gone out, since the
        // tagged provisional response is what gives the server transaction its dialog; the call
        // then moves to RING.
        Dialog dialog = call.inviteServerTransaction.getDialog();
        call.setDialog(dialog);
        call.setState(SoftphoneCallState.RING);
        notifyCall(new SipMessageObject(event.getRequest()));
    }

    /**
     * Reads balance and cost from custom headers. A missing balance is reported as "0", while a
     * missing cost leaves call.cost unchanged. Both headers are expected to parse as extension
     * headers, as the casts assume.
     */
    private void updateBalanceAndCost() {
        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor updateBalanceAndCost");
        Header balance = event.getRequest().getHeader(SipUserAgent.BALANCE_HEADER);
        Header cost = event.getRequest().getHeader(SipUserAgent.COST_HEADER);
        String sBalance = "0";
        if (balance == null) {
            balance = event.getRequest().getHeader(SipUserAgent.BALANCE_HEADER);
        }
        if (balance != null) {
            sBalance = ((ExtensionHeaderImpl) balance).getHeaderValue();
        }
        if (cost != null) {
            call.cost = ((ExtensionHeaderImpl) cost).getHeaderValue();
        }
        call.rtmpClient.getCallbackHandler().notifyBalance(sBalance, new SipMessageObject(event.getRequest()));
        notifyCall(new SipMessageObject(event.getRequest()));
    }

    private void sendNotAcceptableHere() throws InvalidArgumentException, ParseException, SipException {
        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor sendNotAcceptableHere");
        // 488 tells the caller the offered SDP could not be used; no Reason header is added.
        sendResponseOnInvite(Response.NOT_ACCEPTABLE_HERE, (Reason) null);
    }

    private void sendBusyResponse() throws InvalidArgumentException, ParseException, SipException {
        if (log.isDebugEnabled())
            log.info("SipCallRequestProcessor busy");
        // Uses the status read at class load, 486 unless BUSY_STATE overrides it.
        sendResponseOnInvite(busyStatusCode, (Reason) null);
    }

    /**
     * Handles a special case when self invite is received.
     */
    public void rejectSelfCall() {
        log.info("Self call detected. Rejecting the call using 486 busy...");

        // The INVITE has to be saved first so that sendResponseOnInvite has a server transaction
        // to answer on; failures are only logged and the call is not terminated here.
        try {
            saveInitialInvite();
        } catch (Exception e) {
            log.error("Can not save initial invite", e);
        }
        try {
            sendBusyResponse();
        } catch (Exception e) {
            log.error("Can not send busy on self invite", e);
        }
    }

    /**
     * Stores this event as the call's original request and keeps an INVITE server transaction for
     * it: the stack's own when it supplied one, otherwise a new one created from the provider,
     * with failure wrapped together with the call id.
     */
    private void saveInitialInvite() throws Exception {
        call.originalRequest = event;
        if(event.getServerTransaction() == null) {
            try {
                call.inviteServerTransaction = call.getSipUserAgent().getSipProvider().getNewServerTransaction(event.getRequest());
            } catch (Exception e) {
                throw new Exception("Can not create new server transaction, callid " + call.id, e);
            }
        } else {
            call.inviteServerTransaction = event.getServerTransaction();
        }
    }


}
