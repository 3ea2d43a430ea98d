/*
 * Base class for per-call processors, holding the shared SipCall whose fields the helpers read and
 * update. The helpers send final responses with an empty body and a Contact header, send NOTIFY
 * progress for a REFER, send BYE, parse caller and callee from From and To, and forward call state
 * to the RTMP client. terminate runs cleanup at most once per call under the call's monitor.
 * terminateCancel waits on a per-processor lock, for at most 500 ms, for terminate to signal
 * before terminating itself. detectSdpState derives the local audio and video directions from the
 * remote SDP and reports hold changes.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;

import gov.nist.javax.sip.message.SIPResponse;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipCallProcessor {

    /**
     * Set only by the one-argument constructor. Subclasses that call the no-argument constructor
     * and assign sipCall themselves leave config null.
     */
    protected Config config;
    protected SipCall sipCall;
    /**
     * Used only for the wait/notify pair between terminateCancel and terminate on the same
     * processor instance.
     */
    private Object lock = new Object();

    public SipCallProcessor() {
    }

    public SipCallProcessor(SipCall sipCall) {
        this.sipCall = sipCall;
        config = Config.getInstance();
    }

    /**
     * Answers any incoming request event, not only the call's INVITE, with an empty body
     * (Content-Length 0) and the agent's Contact header. A 488 Not Acceptable Here response also
     * gets a Warning header. It returns the sent response, or null if the factory produced none.
     */
    Response sendResponse(int responseCode, RequestEvent requestEvent)
            throws ParseException, InvalidArgumentException, SipException {
        Logger.logger.info(4, 
                "SipCallProcessor sendResponse responseType=" + responseCode);
        Logger.logger.info("sipCall: " + sipCall);
        Logger.logger.info("sipCall.sipUserAgent: " + sipCall.sipUserAgent);
        Logger.logger.info("sipCall.sipUserAgent.getSipFactoryHelper(): " 
                + sipCall.sipUserAgent.getSipFactoryHelper());
        Logger.logger.info("sipCall.sipUserAgent.getSipFactoryHelper().getMessageFactory(): " 
                + sipCall.sipUserAgent.getSipFactoryHelper().getMessageFactory());
        Response response = sipCall.sipUserAgent.getSipFactoryHelper().getMessageFactory().
                createResponse(responseCode, requestEvent.getRequest());

        if (response == null) {
            Logger.logger.info(4, 
                    "rejectResponse=NULL");
            return null;
        }

        ContentLengthHeader contentLengthHeader = 
                sipCall.sipUserAgent.getSipFactoryHelper().getHeaderFactory().
                createContentLengthHeader(0);
        response.addHeader(contentLengthHeader);
        Header contactHeader = sipCall.sipUserAgent.getContactHeader();
        response.addHeader(contactHeader);
        if(responseCode == Response.NOT_ACCEPTABLE_HERE){
            response.addHeader(sipCall.sipUserAgent.getSipFactoryHelper().
                    getHeaderFactory().createWarningHeader("Norvanix", 305, "No mommon codecs"));
        }
        Logger.logger.sipLog("RESPONSE >>> ",
                ((CSeqHeader) response.getHeader("CSeq")).getMethod(), response.toString());
        Logger.logger.info("requestEvent.getServerTransaction(): "
                + requestEvent.getServerTransaction());
        // A request that arrives outside a known transaction has no server transaction in its
        // event. One is created here so the response is sent through a transaction.
        if (requestEvent.getServerTransaction() == null) {
            ServerTransaction serverTransaction = sipCall.sipUserAgent.getSipProvider().getNewServerTransaction(requestEvent.getRequest());
            serverTransaction.sendResponse(response);
        } else {
            requestEvent.getServerTransaction().sendResponse(response);
        }
        return response;
    }

    /**
     * Same response building as sendResponse, but aimed at the stored original INVITE and sent on
     * inviteServerTransaction, so both must be set before it is called.
     */
    Response sendResponseOnInvite(int responseCode)
            throws ParseException, InvalidArgumentException, SipException {
        Logger.logger.info(4, 
                "SipCallProcessor sendResponseOnInvite responseType=" + responseCode);
        Response response = sipCall.sipUserAgent.getSipFactoryHelper().getMessageFactory().
                createResponse(responseCode, sipCall.originalRequest.getRequest());
        if (response == null) {
            Logger.logger.info(4, 
                    "rejectResponse=NULL");
            return null;
        }

        ContentLengthHeader contentLengthHeader = sipCall.sipUserAgent.
                getSipFactoryHelper().getHeaderFactory().
                createContentLengthHeader(0);
        response.addHeader(contentLengthHeader);
        Header contactHeader = sipCall.sipUserAgent.getContactHeader();
        response.addHeader(contactHeader);
        if(responseCode == Response.NOT_ACCEPTABLE_HERE){
            response.addHeader(sipCall.sipUserAgent.getSipFactoryHelper().
                    getHeaderFactory().createWarningHeader("Norvanix", 305, "No mommon codecs"));
        }
        Logger.logger.sipLog("RESPONSE >>> ",
                ((CSeqHeader) response.getHeader("CSeq")).getMethod(), response.toString());
        sipCall.inviteServerTransaction.sendResponse( response );
        return response;
    }

    /**
     * Reports REFER progress as a NOTIFY with Event "refer" and a message/sipfrag body holding a
     * status line. For example, 200 gives "SIP/2.0 200 OK", whose 14 characters become the
     * Content-Length. stateNotify is recorded on the call only after a successful send, and every
     * error is logged rather than thrown.
     */
    void sendNotifyRequest(int stateNotify, String subscriptionState) {
        try {
            Request request = sipCall.dialog.createRequest(Request.NOTIFY);
            HeaderFactory headerFactory = sipCall.sipUserAgent.getSipFactoryHelper().getHeaderFactory();
            request.addHeader(sipCall.sipUserAgent.getUserAgentHeader());
            SubscriptionStateHeader subscriptionStateHeader =
                    headerFactory.createSubscriptionStateHeader(subscriptionState);
            request.addHeader(subscriptionStateHeader);
            EventHeader eventHeader = headerFactory.createEventHeader("refer");
            request.addHeader(eventHeader);
            String statusLine = "SIP/2.0 " + stateNotify + " "
                    + SIPResponse.getReasonPhrase(stateNotify);
            ContentTypeHeader contentTypeHeader = sipCall.sipUserAgent.getSipFactoryHelper().
                    getHeaderFactory().createContentTypeHeader("message", "sipfrag");
            request.setHeader(sipCall.sipUserAgent.getSipFactoryHelper().getHeaderFactory().
                    createContentLengthHeader(statusLine.length()));
            request.setContent(statusLine, contentTypeHeader);
            ClientTransaction clientTransaction = sipCall.sipUserAgent.getSipProvider().
                    getNewClientTransaction(request);
            try {
                sipCall.dialog.sendRequest(clientTransaction);
                sipCall.stateNotify = stateNotify;
            } catch (SipException e) {
                Logger.logger.error(e);
            }
            Logger.logger.sipLog("REQUEST >>> ", request.getMethod(), request.toString());
        } catch (Throwable e) {
            Logger.logger.error(e);
        }
    }

    /**
     * Sends BYE through the call's current dialog. Any failure, including a null dialog, is logged
     * and swallowed, so callers cannot tell whether the BYE went out.
     */
    void sendByeRequest() {
        try {
            Logger.logger.info(4, 
                    "SipCallProcessor bye");
            Request bye = sipCall.getDialog().createRequest(Request.BYE);
            bye.addHeader(sipCall.sipUserAgent.getUserAgentHeader());
            ClientTransaction ct = sipCall.sipUserAgent.getSipProvider().
                    getNewClientTransaction(bye);
            sipCall.getDialog().sendRequest(ct);
            Logger.logger.sipLog("REQUEST >>> ", bye.getMethod(), bye.toString());
        } catch (Throwable e) {
            Logger.logger.error(e);
        }
    }

    /**
     * Derives the short caller and callee names from the URIs. "sip:1001@host" becomes "1001",
     * while a URI that does not start with "sip:" or has no "@" is kept whole. The caller display
     * name may stay null, but the callee display name falls back to the full To address text.
     */
    void extractFromToHeaders(FromHeader fromHeader, ToHeader toHeader) {
        String remoteParty = fromHeader.getAddress().getURI().toString();
        sipCall.setCallerVisibleName(fromHeader.getAddress().getDisplayName());
        int index = remoteParty.indexOf("@");
        if (remoteParty.indexOf("sip:") == 0 && (-1 != index)) {
            sipCall.caller = remoteParty.substring(4, index);
        } else {
            sipCall.caller = remoteParty;
        }
        String calledParty = toHeader.getAddress().getURI().toString();
        String calledPartyDisplayName = toHeader.getAddress().getDisplayName();
        if (calledPartyDisplayName == null) {
            calledPartyDisplayName = toHeader.getAddress().toString();
        }
        sipCall.setCalleeVisibleName(calledPartyDisplayName);
        index = calledParty.indexOf("@");
        if (calledParty.indexOf("sip:") == 0 && (-1 != index)) {
            sipCall.callee = calledParty.substring(4, index);
        } else {
            sipCall.callee = calledParty;
        }
    }

    /**
     * A null message is replaced with an empty SipMessageObject so the RTMP callbacks always
     * receive one. At most one branch matches the current state, and states outside these seven
     * send nothing.
     */
    void notifyCall(SipMessageObject sipMessage) {
        // Send notifications for RTMP client
        Logger.logger.info(4, "SipCallProcessor notifyCall: " + sipCall.getState());
        if(sipMessage == null){
            sipMessage = new SipMessageObject();
        }
        if (sipCall.getState().equals(SoftphoneCallState.RING)) {
            sipCall.rtmpClient.ring(sipCall, sipMessage);
        }
        if (sipCall.getState().equals(SoftphoneCallState.RINGING)) {
            sipCall.rtmpClient.ringing(sipCall, sipMessage);
        }
        if (sipCall.getState().equals(SoftphoneCallState.SESSION_PROGRESS)) {
            sipCall.rtmpClient.sessionProgress(sipCall, sipMessage);
        }
        if (sipCall.getState().equals(SoftphoneCallState.TALK)) {
            sipCall.rtmpClient.talk(sipCall, sipMessage);
        }
        if (sipCall.getState().equals(SoftphoneCallState.HOLD)) {
            sipCall.rtmpClient.notifyHold(sipCall, sipMessage);
        }
        if (sipCall.getState().equals(SoftphoneCallState.BUSY)) {
            sipCall.rtmpClient.busy(sipCall, sipMessage);
        }
        if (sipCall.getState().equals(SoftphoneCallState.FINISH)) {
            sipCall.rtmpClient.finish(sipCall, sipMessage);
        }
    }
    
    void notifyRequest(RequestEvent requestEvent){
        sipCall.rtmpClient.notifyRequest(requestEvent);
    }

    /**
     * Synchronizing on the call makes the check and set of terminated atomic, so media stop,
     * removal from the call map and the stack audit happen once even when threads race. A
     * SubscribeCall skips the media stop and FINISH notification but is still removed.
     */
    public void terminate() {
        Logger.logger.info(4, "SipCallProcessor terminate: sipCall.id=" + sipCall.getId());
        synchronized (sipCall) {
            if (!sipCall.terminated) {
                //Don't need to send notification if we subscribe calls
                if (!(sipCall instanceof SubscribeCall)) {
                    sipCall.mediaSession.stop();
                    sipCall.setState(SoftphoneCallState.FINISH);
                    notifyCall(null);
                }
                sipCall.terminated = true;
                sipCall.sipUserAgent.getCalls().remove(sipCall.getId());
                sipCall.sipUserAgent.auditSipStack();
            } else {
                Logger.logger.info(4, "SipCallProcessor terminate: call already terminated sipCall.id=" + sipCall.getId());
            }
        }
        // Wakes a terminateCancel waiting on this processor. A notify that comes before the wait
        // starts is lost, and the waiter then sleeps the full 500 ms.
        synchronized(lock){
            Logger.logger.info("Teriminate notify"); lock.notify();
        }
    }

    /**
     * Delays termination after a CANCEL by up to 500 ms, or less if terminate is called on this
     * processor first. When that happens, the terminate call below only logs that the call is
     * already terminated. An interrupt is printed and termination still proceeds.
     */
    public void terminateCancel(){
        Logger.logger.info("Terminate CANCEL");
        
        try {
            synchronized(lock){
                lock.wait(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        terminate();
    }

    /**
     * Mirrors the remote direction onto the local one: remote sendonly gives local recvonly,
     * remote recvonly gives sendonly, and sendrecv and inactive stay as they are. The hold
     * callback is true for remote recvonly or inactive. A null or other remote audio state keeps
     * the stored audio state and sends no callback. A null remote video state leaves the stored
     * video state untouched.
     */
    protected void detectSdpState() {
        SdpState sdpStateAudio = sipCall.sdpStateAudio;
        SdpState sdpStateVideo = null;
        if(SdpState.sendonly.equals(
                sipCall.mediaSession.sdpStateAudioRemote)){
            sdpStateAudio = SdpState.recvonly;
            sipCall.rtmpClient.callbackHold(sipCall, false);
        } else if(SdpState.recvonly.equals(
                sipCall.mediaSession.sdpStateAudioRemote)){
            sdpStateAudio = SdpState.sendonly;
            sipCall.rtmpClient.callbackHold(sipCall, true);
        } else if (SdpState.sendrecv.equals(
                sipCall.mediaSession.sdpStateAudioRemote)) {
            sdpStateAudio = SdpState.sendrecv;
            sipCall.rtmpClient.callbackHold(sipCall, false);
        } else if (SdpState.inactive.equals(
                sipCall.mediaSession.sdpStateAudioRemote)) {
            sdpStateAudio = SdpState.inactive;
            sipCall.rtmpClient.callbackHold(sipCall, true);
        }
        
        // Calculate video
        if(SdpState.sendonly.equals(
                sipCall.mediaSession.sdpStateVideoRemote)){
            sdpStateVideo = SdpState.recvonly;
        } else if(SdpState.recvonly.equals(
                sipCall.mediaSession.sdpStateVideoRemote)){
            sdpStateVideo = SdpState.sendonly;
        } else if (SdpState.inactive.equals(
                sipCall.mediaSession.sdpStateVideoRemote)) {
            sdpStateVideo = SdpState.inactive;
        } else if(SdpState.sendrecv.equals(
                sipCall.mediaSession.sdpStateVideoRemote)){
            sdpStateVideo = SdpState.sendrecv;
        }
        
        // Set new sdp state
        sipCall.sdpStateAudio = sdpStateAudio;
        if(sdpStateVideo != null){
            sipCall.sdpStateVideo = sdpStateVideo;
        }
    }

}
