/*
 * Handles the SIP signalling and media steps for one call held in the call field. It builds and
 * sends responses to incoming requests and to the stored INVITE, sends BYE and refer NOTIFY
 * requests in the call's dialog, and turns the call's state into callback-handler events. Remote
 * SDP from a message goes into the SIP media session, which returns the remote codecs; from there
 * the code may build the RTMP-side local SDP once, flag the call as video, and set ESTABLISHED or
 * HOLD. The termination paths end in terminateSession, which uses a shared lock so that resources
 * are released once, FINISH is set, the caller is notified and one CDR line is written;
 * terminateOnCancel first waits on that same lock.
 */
package com.norvanix.sip.call;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.error2.MediaException;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.util.LogUtils;
import com.norvanix.server.commons.rmi.data.impl.RtmpStreamStatus;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.error.TransportException;
import com.google.common.base.Strings;

import gov.nist.javax.sip.stack.SipStackAccess;
import gov.nist.javax.sip.header.Reason;
import gov.nist.javax.sip.header.Supported;
import gov.nist.javax.sip.header.extensions.MinSE;
import gov.nist.javax.sip.header.extensions.SessionExpires;
import gov.nist.javax.sip.message.SIPResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.ice4j.ice.sdp.IceSdpCandidates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipCallProcessor {

    /**
     * One static logger is shared by all instances; the underscore prefix gives it a name distinct
     * from the plain class name.
     */
    private static Logger log = LoggerFactory.getLogger("_" + SipCallProcessor.class.getName());
    // Call detail records logger
    private static Logger cdrLog = LoggerFactory.getLogger("CDR");
    /**
     * The call this processor acts on. Every method reads it and most change its state, so it must
     * be set before any method is used.
     */
    protected SipCallImpl call;

    /** Sync help object */
    private Object lock = new Object();

    /**
     * Leaves call null, so methods here cannot run until a subclass assigns the protected field.
     */
    public SipCallProcessor() {
    }

    public SipCallProcessor(SipCallImpl call) {
        this.call = call;
    }

    /**
     * Send reponse
     *
     * @param type responseType
     * @throws ParseException
     * @throws InvalidArgumentException
     * @throws SipException
     */
    Response sendResponse2(int type, RequestEvent requestEvent) throws ParseException, InvalidArgumentException, SipException {
        if (log.isDebugEnabled()) {
            log.info("sendResponse responseType=" + type);
        }
        if (log.isDebugEnabled()) {
            log.debug("sipCall: " + call);
            log.debug("sipCall.sipUserAgent: " + call.sipUserAgent);
            log.debug("sipCall.sipUserAgent.getSipFactoryHelper(): " + call.sipUserAgent.getSipFactoryHelper());
            log.debug("sipCall.sipUserAgent.getSipFactoryHelper().getMessageFactory(): " + call.sipUserAgent.getSipFactoryHelper().getMessageFactory());
        }
        // Builds a response with the given status to the request carried by the event. If the
        // factory returns null, nothing is sent and null is returned.
        Response rejectResponse = call.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(type, requestEvent.getRequest());
        if (rejectResponse == null) {
            if (log.isDebugEnabled()) {
                log.info("rejectResponse=NULL");
            }
            return null;
        }
        // Content-Length is 0 because these responses carry no body; setHeader replaces any
        // Contact already copied into the response.
        rejectResponse.addHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(0));
        rejectResponse.setHeader(call.sipUserAgent.getContactHeader());

        // Only a 488 Not Acceptable Here gets the Warning header, with warn code 305 and agent
        // name "Norvanix", to say the media did not match.
        if (type == Response.NOT_ACCEPTABLE_HERE) {
            //attach reason phrase if no common codecs
            rejectResponse.addHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createWarningHeader("Norvanix", 305, "No mommon codecs"));
        }

        if (log.isDebugEnabled()) {
            log.info(LogUtils.formatSipMessage(rejectResponse, true));
        }
        if (log.isDebugEnabled()) {
            log.info("requestEvent.getServerTransaction(): " + requestEvent.getServerTransaction());
        }

        // A request can arrive without a server transaction. In that case one is created from the
        // request so the response is still sent statefully; otherwise the event's transaction is
        // reused.
        if (requestEvent.getServerTransaction() == null) {
            ServerTransaction serverTransaction = call.sipUserAgent.getSipProvider().getNewServerTransaction(requestEvent.getRequest());
            serverTransaction.sendResponse(rejectResponse);
        } else {
            requestEvent.getServerTransaction().sendResponse(rejectResponse);
        }

        return rejectResponse;
    }

    /**
     * Send reponse on invite message
     *
     * @param type responseType
     * @throws ParseException
     * @throws InvalidArgumentException
     * @throws SipException
     */
    Response sendResponseOnInvite(int type, Reason reason) throws ParseException, InvalidArgumentException, SipException {
        if (log.isDebugEnabled()) {
            log.info("sendResponseOnInvite responseType=" + type);
        }
        if (log.isDebugEnabled()) {
            log.debug("Trace NPE:\n");
            log.debug("sipCall: {}", call);
            log.debug("sipCall.sipUserAgent: {}, sipCall.originalRequest: {}", call.sipUserAgent, call.originalRequest);
        }
        // Unlike sendResponse2, this answers the INVITE stored in call.originalRequest, not the
        // current event. The optional Reason header is added first.
        Response rejectResponse = call.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(type, call.originalRequest.getRequest());
        if (rejectResponse == null) {
            log.debug("rejectResponse=NULL");
            return null;
        }
        if (reason != null) {
            rejectResponse.addHeader(reason);
        }
        rejectResponse.addHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(0));
        rejectResponse.setHeader(call.sipUserAgent.getContactHeader());

        if (type == Response.NOT_ACCEPTABLE_HERE) {
            //attach reason phrase if no common codecs
            rejectResponse.addHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createWarningHeader("Norvanix", 305, "No mommon codecs"));
        }

        if (log.isDebugEnabled()) {
            log.info(LogUtils.formatSipMessage(rejectResponse, true));
        }

        // The response is sent only through the stored INVITE server transaction. When that
        // transaction is absent, the method logs and returns null, the same result as a factory
        // failure.
        if (call.inviteServerTransaction == null) {
            log.info("invite transaction not available, callid " + call.id);
            return null;
        }

        call.inviteServerTransaction.sendResponse(rejectResponse);

        return rejectResponse;
    }

    /**
     * Send NOTIFY with a sipfrag status line for the "refer" event
     */
    void sendNotify(int notifyStatus, String subscriptionStatus) {
        // Every failure, including dialog or factory errors, is logged and swallowed, so callers
        // continue even if no NOTIFY goes out.
        try {
            //NOTIFY
            Request notify = call.dialog.createRequest("NOTIFY");
            HeaderFactory headerFactory = call.sipUserAgent.getSipFactoryHelper().getHeaderFactory();
            notify.addHeader(call.sipUserAgent.getUserAgentHeader(call.getMediaProvider()));
            // The subscription state text is passed through as given by the caller, for example
            // active or terminated.
            SubscriptionStateHeader ss = headerFactory.createSubscriptionStateHeader(subscriptionStatus);
            notify.addHeader(ss);
            Header eventSubscriberHeader = headerFactory.createEventHeader("refer");
            notify.addHeader(eventSubscriberHeader);
            // The sipfrag body is a bare status line: notifyStatus 200 gives "SIP/2.0 200 OK".
            // Content-Length uses the string's char count, which matches the byte count for this
            // ASCII line.
            String body = "SIP/2.0 " + notifyStatus + " " + SIPResponse.getReasonPhrase(notifyStatus);
            ContentTypeHeader contentTypeHeader = call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentTypeHeader("message", "sipfrag");
            ContentLengthHeader contentLengthHeader = call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(body.length());
            notify.setHeader(contentLengthHeader);
            notify.setContent(body, contentTypeHeader);
            ClientTransaction notifyTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(notify);

            try {
                // call.stateNotify is updated only after sendRequest returns. A SipException
                // leaves it unchanged and is only logged.
                call.dialog.sendRequest(notifyTransaction);
                call.stateNotify = notifyStatus;
            } catch (SipException e) {
                log.error(e.getMessage(), e);
            }
            if (log.isDebugEnabled()) {
                log.info(LogUtils.formatSipMessage(notify, true));
            }

        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    /** Send BYE */
    void sendBye() {
        try {
            if (log.isDebugEnabled()) {
                log.info("bye");
            }
            // The dialog creates the BYE, so routing and sequence headers come from the
            // established dialog. Any failure is logged, not thrown, so teardown code that calls
            // this keeps going.
            Request byeRequest = call.getDialog().createRequest("BYE");
            byeRequest.addHeader(call.sipUserAgent.getUserAgentHeader(call.getMediaProvider()));
            //sending
            ClientTransaction byeClientTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(byeRequest);
            call.getDialog().sendRequest(byeClientTransaction);

            if (log.isDebugEnabled()) {
                log.info(LogUtils.formatSipMessage(byeRequest, true));
            }

        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Send bye with specified reason
     *
     * @param reason
     */
    void sendByeWithReason(String reason) {
        try {
            if (log.isDebugEnabled()) {
                log.info("bye");
            }
            Request byeRequest = call.getDialog().createRequest("BYE");
            byeRequest.addHeader(call.sipUserAgent.getUserAgentHeader(call.getMediaProvider()));
            // A Reason header is added only for non-empty text, with protocol SIP and cause 200.
            // For example, "No common codecs" produces a Reason carrying SIP, cause 200 and that
            // text.
            if (!com.google.common.base.Strings.isNullOrEmpty(reason)) {
                Reason r = new Reason();
                r.setProtocol("SIP");
                r.setCause(200);
                r.setText(reason);
                byeRequest.addHeader(r);
            }
            //sending
            ClientTransaction byeClientTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(byeRequest);
            call.getDialog().sendRequest(byeClientTransaction);
            if (log.isDebugEnabled()) {
                log.info(LogUtils.formatSipMessage(byeRequest, true));
            }

        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    //=== call control

    /** Extract caller and callee from headers */
    void extractParties(FromHeader fromHeader, ToHeader toHeader) {
        // The user part is taken only from URIs that start with "sip:" and contain "@":
        // "sip:1001@host" gives "1001". Other forms, such as a sips or tel URI or one with no "@",
        // are stored whole.
        String callerSip = fromHeader.getAddress().getURI().toString();

        // The caller's visible name is the display name as is and may be null.
        call.setCallerVisibleName(fromHeader.getAddress().getDisplayName());
        int index = callerSip.indexOf("@");
        if (callerSip.indexOf("sip:") == 0 && -1 != index) {
            call.caller = callerSip.substring(4, index);
        } else {
            call.caller = callerSip;
        }

        String calleeSip = toHeader.getAddress().getURI().toString();
        String displayNameCallee = toHeader.getAddress().getDisplayName();
        // When the callee has no display name, the full To address string is used instead, so the
        // callee's visible name is never null. The caller's name gets no such fallback.
        if (displayNameCallee == null) {
            displayNameCallee = toHeader.getAddress().toString();
        }
        call.setCalleeVisibleName(displayNameCallee);

        index = calleeSip.indexOf("@");
        if (calleeSip.indexOf("sip:") == 0 && -1 != index) {
            call.callee = calleeSip.substring(4, index);
        } else {
            call.callee = calleeSip;
        }
    }

    /**
     * notifyCall Call control, notify to call back handler
     *
     * @param message
     */
    void notifyCall(SipMessageObject message) {
        if (log.isDebugEnabled()) {
            log.info("notifyCall state: " + call.getState());
        }
        // A null message is replaced with an empty object, so every callback receives a non-null
        // message.
        if (message == null) {
            message = new SipMessageObject();
        }

        // Each state is checked separately. RING and RING_MEDIA both map to ring, and any state
        // not listed here raises no callback.
        if (call.getState().equals(SoftphoneCallState.TRYING)) {
            call.rtmpClient.getCallbackHandler().notifyTryingResponse(call, message);
        }
        if (call.getState().equals(SoftphoneCallState.RING)) {
            call.rtmpClient.getCallbackHandler().ring(call, message);
        }
        if (call.getState().equals(SoftphoneCallState.RING_MEDIA)) {
            call.rtmpClient.getCallbackHandler().ring(call, message);
        }
        if (call.getState().equals(SoftphoneCallState.RINGING)) {
            call.rtmpClient.getCallbackHandler().ringing(call, message);
        }
        if (call.getState().equals(SoftphoneCallState.SESSION_PROGRESS)) {
            call.rtmpClient.getCallbackHandler().sessionProgress(call, message);
        }
        if (call.getState().equals(SoftphoneCallState.ESTABLISHED)) {
            // An established call with an RTMP URL is marked RTMP_STREAM_ACTIVE before the talk
            // callback, so the handler already sees the active status.
            if (!Strings.isNullOrEmpty(call.getRtmpUrl())) {
                call.setRtmpStreamStatus(RtmpStreamStatus.RTMP_STREAM_ACTIVE);
            }
            call.rtmpClient.getCallbackHandler().talk(call, message);
        }
        if (call.getState().equals(SoftphoneCallState.HOLD)) {
            call.rtmpClient.getCallbackHandler().notifyHold(call, message);
        }
        if (call.getState().equals(SoftphoneCallState.BUSY)) {
            call.rtmpClient.getCallbackHandler().busy(call, message);
        }
        if (call.getState().equals(SoftphoneCallState.FINISH)) {
            call.rtmpClient.getCallbackHandler().finish(call, message);
        }
    }

    /**
     * forward request to the callback handler
     */
    void forwardRequest(RequestEvent requestEvent) {
        // Passes the raw request event to the callback handler without any SIP processing here.
        call.rtmpClient.getCallbackHandler().notifyRequest(requestEvent);
    }

    /**
     * Release call resources if the call is not terminated yet
     */
    public void cleanup() {
        // The dump process is removed outside the lock, so this runs even if another thread holds
        // the lock.
        log.info("cleanup call: sipCall.id=" + call.getId());
        call.removeDumpProcess();
        synchronized (lock) {
            // Releases resources only. Unlike terminateSession, it does not set FINISH, notify the
            // handler or write a CDR line.
            if (!call.isTerminated()) {
                releaseResources();
            }
            // Wakes one thread waiting in terminateOnCancel, so it can continue before its 500 ms
            // timeout.
            lock.notify();
        }
    }


    /** Disconnect call without Message */
    public void terminate() {
        terminateWithMessage((Message) null);
    }

    /** Disconnect call without Message */
    public void terminateCall(boolean notifyCaller) {
        // With notifyCaller false, the finish callback is skipped, but resources are still
        // released and the CDR line is still written.
        terminateSession(null, notifyCaller);
    }

    /** Disconnect call with message */
    public void terminateWithMessage(Message message) {
        terminateSession(message, true);
    }

    /**
     * The method terminates the active call session. Optionally notifies
     * the caller.
     * @param message
     * @param notifyCaller
     */
    public void terminateSession(Message message, boolean notifyCaller) {
        log.info("terminate: sipCall.id=" + call.getId());
        //remove dump process when call finished
        call.removeDumpProcess();
        synchronized (lock) {  // CANCEL and BYE request synchronization

            // The terminated check and release happen under the lock. When CANCEL and BYE race,
            // the second caller only logs a warning.
            if (call.isTerminated()) {
                log.warn("terminate: call already terminated sipCall.id=" + call.getId());
            } else {
                // call it once to restrict running duplicated process
                if (log.isDebugEnabled()) {
                    log.debug("sipCall.terminated false, proceed terminate");
                }
                // The order matters. releaseResources marks the call terminated first, then FINISH
                // is set, so notifyCall maps it to the finish callback.
                releaseResources();
                call.setState(SoftphoneCallState.FINISH);
                // notify event handler
                if (notifyCaller) {
                    notifyCall(new SipMessageObject(message));
                }
                // write disconnection info into CDR logger
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date now = new Date();
                // The CDR line has ten semicolon-separated fields: caller, callee, id, create
                // time, start time or empty, end time, duration, disposition, hangup reason and
                // RTMP session id. Duration is whole seconds: a start at 10:00:00 and an end at
                // 10:01:30 give 90000 ms divided by 1000, so 90. An unanswered call with no start
                // date logs an empty start time and 0.
                cdrLog.info("{};{};{};{};{};{};{};{};{};{}",
                        call.caller, call.callee, call.id,
                        df.format(call.getCreateDate()),
                        call.getStartDate() != null ? df.format(call.getStartDate()) : "",
                        df.format(now),
                        call.getStartDate() != null ? (now.getTime() - call.getStartDate().getTime()) / 1000 : 0,
                        call.getSipCallDisposition(),
                        call.getCallHangupReason(),
                        call.getRtmpClient().getConnection().getSessionId()
                );
            }

            // Wakes a thread waiting in terminateOnCancel whether or not this call did the
            // termination.
            lock.notify();
        }
    }

    private void releaseResources() {
        if (log.isDebugEnabled()) {
            log.debug("clear call's resources, stop media session");
        }
        // The terminated flag is set before any teardown step. Both callers hold the lock, so a
        // later caller sees it and skips a second release.
        call.setTerminated(true);
        // The RTMP-side media session is removed from the RTMP client by call id and detached from
        // its media client. It is stopped only when that media client has no other use.
        MediaSession rtcMediaSession = call.rtmpClient.removeClientMediaSession(call.getId());
        if (rtcMediaSession != null) {
            MediaClient mediaClient = rtcMediaSession.getMediaClient();
            mediaClient.removeMediaSession(call.sipMediaSession);
            if (!mediaClient.isUsed()) {
                log.info("Stop rtc media session id " + rtcMediaSession.getId() + ", sipCallId " + call.getId());
                rtcMediaSession.stop();
            }
        }
        // The SIP media session is always stopped. The call is then dropped from the user agent's
        // call registry and its session refresh timer is cancelled.
        call.sipMediaSession.stop();
        call.sipUserAgent.getCalls().removeCall(call.getId());

        //stop timer of session refresh
        call.cancelScheduleSessionRefresh();

        // Removes the stream session that createStream registered in SessionManager under the same
        // condition.
        if (call.wrapMediaAsStream()) {
            SessionManager.getInstance().removeSession(call.getSipMediaSession().getId());
        }
    }

    public void terminateOnCancel(Message message) {
        if (log.isDebugEnabled()) {
            log.info("Terminate CANCEL");
        }

        // CANCEL and BYE request synchronization: wait up to 500 ms for a concurrent termination
        try {
            // wait releases the lock while waiting. It returns after a notify from cleanup or
            // terminateSession, or after 500 ms. If the call is already terminated by then,
            // terminateWithMessage only logs a warning.
            synchronized (lock) {
                lock.wait(500);
            }
        } catch (InterruptedException e) {
            // An interrupt is printed and termination proceeds anyway.
            e.printStackTrace();
        }

        terminateWithMessage(message);
    }

    //===
    //=== call control operations (offer, answer)
    //===

    protected void sendOkResponseOnUpdate(RequestEvent requestEvent)
            throws ParseException, InvalidArgumentException, SipException {
        log.info("sendOkResponseOnUpdate");
        SipUserAgent sipUserAgent = call.getSipUserAgent();
        // The response is a 200 OK built by the factory helper, with the user agent header for
        // this call's media provider.
        Response okResponse = sipUserAgent.getSipFactoryHelper().createResponse(requestEvent, sipUserAgent.getUserAgentHeader(call.getMediaProvider()));
        // add session timers headers
        MinSE minSE = new MinSE();
        minSE.setExpires(90);
        Supported supported = new Supported();
        supported.setOptionTag("timer");
        SessionExpires sessionExpires = new SessionExpires();
        sessionExpires.setExpires(1800);
        okResponse.setHeader(minSE);
        okResponse.setHeader(supported);
        okResponse.setHeader(sessionExpires);
        // The event must already carry a server transaction; unlike sendResponse2, no new one is
        // created here.
        requestEvent.getServerTransaction().sendResponse(okResponse);
    }

    /**
     * Init media session, determine video codecs for saving
     *
     * @param message
     * @return false if the message has no SDP
     * @throws TransportException
     */
    protected boolean processRemoteSdp(Message message) throws TransportException {
        if (log.isDebugEnabled()) {
            log.debug("processRemoteSdp");
        }
        // The body is read as a byte array. A message without content returns false and leaves the
        // media session untouched.
        byte[] remoteSdp = (byte[]) message.getContent();
        if (remoteSdp == null) {
            log.info("No remote sdp");
            return false;
        }
        // The bytes are decoded with the platform default charset, then passed through
        // IceSdpCandidates.addIceCandidate. Everything below uses the resulting string.
        String sdp = IceSdpCandidates.addIceCandidate(new String(remoteSdp));
        if (log.isDebugEnabled()) {
            log.debug("WebRTC proxy mode");
        }

        // The stream is created before video detection below, so its video flag reflects
        // isVideoCall as it stood before this SDP.
        createStream(sdp);

        //1. fill list of remote codecs by parsing sdp
        List<Codec> listRemoteCodecs;
        try {
            MediaSession session = call.sipMediaSession;
            // setRemoteSDP receives the SDP, true, and whether the dialog is in a re-INVITE. It
            // returns the remote codecs used in step 2.
            listRemoteCodecs = session.setRemoteSDP(sdp, true, SipStackAccess.isReInvite(call.getDialog()));
        } catch (MediaException e) {
            // Media connection can't be set up due to codecs incompatibility
            try {
                call.hangup("No common codecs");
            } catch(Exception ex) {
                log.error(ex.getMessage(), ex);
            }
            return true;
        } catch (Exception e) {
            throw new TransportException("Can't init media session by remote SDP", e);
        }

        if (log.isDebugEnabled()) {
            log.debug("listRemoteCodecs:\n" + listRemoteCodecs);
        }

        // Process local sdp
        if (log.isDebugEnabled()) {
            log.debug("sipCall.isWebRTCMedia() && sipCall.isUseProxy() == true");
        }
        MediaSession rtmpSession = call.rtmpClient.getClientMediaSession(call.getId());
        // The local SDP for the RTMP side is built only once per media session. Later offers, such
        // as re-INVITEs, reuse the initialized session. An MSRP call has no audio for it.
        if (!rtmpSession.isInitialized() && call.sipMediaSession.getAudioSession() != null) {
            if (log.isDebugEnabled()) {
                log.debug("Init session description");
            }
            // Audio uses an answer config and video a plain media config. Both are built from the
            // SIP session's remote SDP state and bound to the matching SIP media session. The
            // resulting SDP is passed to the callback handler's setRemoteSDP with the call id.
            AnswerDescriptionConfig audioLocalSDPConfig = new AnswerDescriptionConfig(false, call.sipMediaSession.getAudioSession().getRemoteSdpState());
            audioLocalSDPConfig.setSession(call.sipMediaSession.getAudioSession());
            // Create video configuration
            MediaDescriptionConfig videoLocalSDPConfig = new MediaDescriptionConfig(false, call.sipMediaSession.getVideoSession().getRemoteSdpState());
            videoLocalSDPConfig.setSession(call.sipMediaSession.getVideoSession());
            // Create local SDP for RTMP
            SessionDescription localDescription;
            try {
                localDescription = rtmpSession.createLocalSdp(audioLocalSDPConfig, videoLocalSDPConfig, null);
            } catch (Exception e) {
                throw new TransportException("Can not set content", e);
            }
            call.rtmpClient.getCallbackHandler().setRemoteSDP(call.getId(), localDescription.toString(), true, new SipMessageObject(message));
        }

        //2. detect if call supports video
        List<Codec> listLocalCodecs = call.getCodecs().toList();
        if (listLocalCodecs != null) {
            // Video is flagged by the first local codec that is in the remote list, is of type
            // VIDEO, and while the video direction is sendonly or sendrecv. Example: local PCMU
            // and H264 against remote PCMU and H264 with sendrecv: PCMU matches but is audio, then
            // H264 sets the flag. The flag is never cleared here.
            for (Codec adcodec : listLocalCodecs) {
                if (listRemoteCodecs.contains(adcodec)
                        && (SdpDirection.sendonly.equals(call.sipMediaSession.getVideoSession().getSdpState())
                        || SdpDirection.sendrecv.equals(call.sipMediaSession.getVideoSession().getSdpState()))) {
                    if (adcodec.getType().equals(CodecType.VIDEO)) {
                        call.setVideoCall(true);
                        break;
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("videoCodecs: " + listLocalCodecs);
        }
        //3. detect call state: hold or established
        updateCallState();
        return true;
    }

    /**
     * Create media stream, if needed
     *
     * @param sdp
     */
    protected void createStream(String sdp) {
        // Runs only when the call wraps its media as a stream. The stream is published with
        // PUBLISHING status and audio always on. It is keyed to the media session id and the media
        // client's client id, then registered in SessionManager.
        if (call.wrapMediaAsStream()) {
            if (log.isDebugEnabled()) {
                log.debug("Create new stream " + call.getStreamName());
            }
            Stream stream = new Stream();
            stream.setName(call.getStreamName());
            stream.setPublished(true);
            stream.setSdp(sdp);
            stream.setSessionId(call.getSipMediaSession().getMediaClient().getWCSClient().getClient().getClientId());
            stream.setMediaSessionId(call.getSipMediaSession().getId());
            stream.setStatus(StreamStatus.PUBLISHING);
            stream.setHasAudio(true);
            stream.setHasVideo(call.isVideoCall());
            call.getSipMediaSession().setStream(stream);
            SessionManager.getInstance().addSession(call.getSipMediaSession());
        }
    }

    /** Set call's state */
    protected void updateCallState() {
        MediaSession session = call.sipMediaSession;
        AudioSession audioConfig = session.getAudioSession();
        if (log.isDebugEnabled()) {
            log.debug("audioSession: " + audioConfig + " sip call state " + call.getState());
        }
        if (audioConfig != null) {
            // Only sendrecv audio counts as ESTABLISHED. Any other direction, such as sendonly,
            // recvonly or inactive, sets HOLD.
            if (audioConfig.getSdpState().equals(SdpDirection.sendrecv)) {
                call.setState(SoftphoneCallState.ESTABLISHED);
            } else {
                call.setState(SoftphoneCallState.HOLD);
            }
            if (log.isDebugEnabled()) {
                log.debug("Setting state to " + call.getState());
            }
        } else if (call.isMsrp()) {
            call.setState(SoftphoneCallState.ESTABLISHED);
            log.info("Setting state of msrp call to " + SoftphoneCallState.ESTABLISHED);
        }
    }

    protected void scheduleGenerators() {
        // The delay is passed to Thread.sleep, so it is in milliseconds. A positive value starts
        // the generators on a new thread after that pause; zero or less starts them at once on the
        // caller's thread.
        int delay = Settings.GENERATE_AV_START_DELAY.getValue().intValue();
        if (delay > 0) {
            new Thread(() -> {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged, and the generators are still started right
                    // after.
                    log.error("Error while starting generators", e);
                }
                startGenerators();
            }).start();
        } else {
            startGenerators();
        }
    }

    /**
     * Start sip audio/video generators
     */
    private void startGenerators() {
        // The session is read at start time, so a delayed start uses whatever media session the
        // call holds when the timer fires.
        MediaSession session = call.getSipMediaSession();
        AudioSession audioSession = session.getAudioSession();
        VideoSession videoSession = session.getVideoSession();
        // Each generator is started only if its media session exists (an MSRP call has neither)
        // and created one.
        if (audioSession != null && audioSession.getSender() != null) {
            audioSession.getSender().start();
        }
        if (videoSession != null && videoSession.getRtpVideoStreamer() != null) {
            videoSession.getRtpVideoStreamer().start();
        }
    }
}
