/*
 * Turns user actions on a SIP call into outgoing JAIN SIP messages. DTMF goes out as an INFO
 * request, answering sends a 200 OK with a local SDP body, hold, resume and video upgrade are
 * re-INVITEs, transfer is a REFER, and hangup sends BYE, CANCEL or a 600 reject. Each request is
 * built from the call's current dialog, given a new client transaction and sent through that
 * dialog. The SDP direction states stored on the shared SipCall feed the offers, and the call's
 * dialog is replaced by the one the new transaction or answer produces. Failures are wrapped in
 * ProcessCommandException with the cause kept.
 */
package com.norvanix.sip.call;

import com.norvanix.media.exception.NoCommonAudioCodecsException;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sip.call.exception.ProcessCommandException;

import gov.nist.javax.sip.stack.exception.CouldNotFindOriginalTxToCancelException;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.Header;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipCallCommandsProcessor extends SipCallProcessor {

    /**
     * Static, so one value is shared by every processor in the process. It is read once from the
     * "dtmf" config property when the class loads. Only the "info" and "info_relay" values lead to
     * a message in sendDtmf; "rfc2833" or any other value makes sendDtmf throw.
     */
    public static String dtmf_type;

    public static final String DEFAULT_DTMF_TYPE = "info";
    public static final String INFO_RELAY_DTMF_TYPE = "info_relay";
    public static final String RFC2833_DTMF_TYPE = "rfc2833";

    /**
     * Written as the Duration line of a dtmf-relay body, so a signal "5" gives
     * "Signal=5\r\nDuration=100\r\n", which is 24 bytes.
     */
    private static final int DEFAULT_DTMF_DURATION = 100;
    private static final String NEWLINE = "\r\n";

    static {
        dtmf_type = Config.getInstance().getProperty("dtmf");
        if(dtmf_type == null){
            dtmf_type = DEFAULT_DTMF_TYPE;
        }
    }

    public SipCallCommandsProcessor(SipCall sipCall) {
        this.sipCall = sipCall;
    }

    /**
     * Sends one INFO request inside the existing dialog, with a body format picked by dtmf_type.
     * The dialog must already exist; a null dialog raises an exception that is caught and rethrown
     * as "Can not create DTMF message".
     */
    public void sendDtmf(String data)
            throws ProcessCommandException {
        Logger.logger.info(4, "SipCallCommandsProcessor sendDtmf: " +
                "dtmf=" + data);
        Request dtmfRequest = null;
        ClientTransaction clientTransaction = null;
        try {
            // The dialog fills in Call-ID, tags, CSeq and route, and the Via is then replaced with
            // a fresh one from the user agent.
            dtmfRequest = sipCall.getDialog().createRequest("INFO");
            dtmfRequest.
                    setHeader(this.sipCall.sipUserAgent.newViaHeader());
            dtmfRequest.
                    addHeader(this.sipCall.sipUserAgent.getUserAgentHeader());

            String type = null;
            int length = 0;
            byte[] content = null;
            if(DEFAULT_DTMF_TYPE.equals(dtmf_type)){
                type = "dtmf";
                length = data.getBytes("UTF-8").length;
                content = (data+NEWLINE).getBytes("UTF-8");
            } else if(INFO_RELAY_DTMF_TYPE.equals(dtmf_type)){
                type = "dtmf-relay";
                StringBuffer dtmfBuffer = new StringBuffer();
                dtmfBuffer.append("Signal=").append(data).append(NEWLINE);
                dtmfBuffer.append("Duration=").append(DEFAULT_DTMF_DURATION).append(NEWLINE);
                content = (dtmfBuffer.toString()).getBytes("UTF-8");
                length = content.length;
            } else {
                // This is thrown inside the try, so the catch below rewraps it as a creation
                // failure with this exception as its cause.
                throw new ProcessCommandException("Unknown dtmf type: "+dtmf_type);
            }

            ContentTypeHeader contentTypeHeader = sipCall.sipUserAgent.
                    getSipFactoryHelper().getHeaderFactory().createContentTypeHeader("application", type);
            ContentLengthHeader contentLengthHeader = sipCall.sipUserAgent.
                    getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(length);
            dtmfRequest.setContent(content, contentTypeHeader);
            dtmfRequest.setHeader(contentLengthHeader);
            // The transaction is created only after the body and Content-Length are set, so it
            // wraps the finished request.
            clientTransaction = sipCall.sipUserAgent.
                    getSipProvider().getNewClientTransaction(dtmfRequest);
        } catch (Exception e) {
            throw new ProcessCommandException("Can not create DTMF message",e);
        }
        // dtmfRequest cannot be null here, because any failure while building it has already
        // thrown.
        Logger.logger.sipLog("REQUEST >>> ", dtmfRequest.getMethod(), dtmfRequest.toString());
        try {
            sipCall.getDialog().sendRequest(clientTransaction);
        } catch (SipException e) {
            throw new ProcessCommandException("Can not send DTMF message",e);
        }        
    }

    /**
     * Answers only an incoming call. With no stored INVITE it returns without sending, and a
     * failure to build the OK is logged rather than thrown. Audio is always offered sendrecv,
     * while video is offered sendrecv for a video call and recvonly otherwise. A null isVideoCall
     * fails on unboxing inside the try and surfaces as ProcessCommandException.
     */
    public void answer(Boolean isVideoCall)
            throws         
            NoCommonAudioCodecsException,
            ProcessCommandException {
        Logger.logger.info(4, "SipCallCommandsProcessor answer: isVideoCall="+isVideoCall );
        if(sipCall.originalRequest == null){
            return;
        }
        Response response = null;
        try {
            response = sipCall.sipUserAgent.createOkResponse(sipCall.originalRequest);
        } catch (Exception e) {
            Logger.logger.error("Can't create OK response", e);
            return;
        }
        
        try {
            ContentTypeHeader contentTypeHeader = sipCall.sipUserAgent.
                    getSipFactoryHelper().getHeaderFactory().createContentTypeHeader("application", "sdp");
            SdpState sdpStateVideo = null;
            if(isVideoCall){
                sdpStateVideo = SdpState.sendrecv;
            } else {
                sdpStateVideo = SdpState.recvonly;
            }
            Object content = sipCall.mediaSession.createLocalSdp(false,
                    SdpState.sendrecv, sdpStateVideo, sipCall.sdpStateMessage);
            response.setContent(content.toString(), contentTypeHeader);
            // The video state is stored only after the body is set, so a later hold or resume
            // works from the direction actually offered.
            sipCall.sdpStateVideo = sdpStateVideo;
        } catch (Exception e) {
            throw new ProcessCommandException("Can not set content to message body",e);
        }        
        try {
            Header contactHeader = this.sipCall.sipUserAgent.getContactHeader();
            response.addHeader(contactHeader);
        } catch (Exception e) {
            throw new ProcessCommandException("Can not set contact header",e);
        }        
        Logger.logger.sipLog("RESPONSE >>> ",
                ((CSeqHeader) response.getHeader("CSeq")).getMethod(), response.toString());         
        try {                 
            sipCall.inviteServerTransaction.sendResponse( response );
            // The recorder is started only after the OK has gone out, and a failure in either step
            // is reported as a send failure.
            sipCall.mediaSession.initRecorder();
        } catch (Exception e) {
            throw new ProcessCommandException("Can not send OK response",e);
        }
        // Later BYE, INFO and re-INVITE requests use the dialog that this answer's server
        // transaction created.
        sipCall.setDialog(sipCall.inviteServerTransaction.getDialog());
    }

    /**
     * Sends a re-INVITE that keeps the current audio and message states and asks for sendrecv
     * video. It works on the dialog field directly, so it needs an existing dialog.
     */
    public void updateCallToVideo() throws ProcessCommandException {
        Logger.logger.info(4, "SipCallCommandsProcessor updateCallToVideo");
        Dialog d = sipCall.dialog;
        Request request = null;
        ClientTransaction ct = null;
        try {
            request = d.createRequest(Request.INVITE);
            ct = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(request);
            request.addHeader(sipCall.sipUserAgent.getUserAgentHeader());
        } catch (Exception e) {
            throw new ProcessCommandException("Can not create re-INVITE REQUEST",e);
        }
        sipCall.setContent(request, sipCall.sdpStateAudio, 
                SdpState.sendrecv, sipCall.sdpStateMessage);
        // The call's dialog is switched to the transaction's dialog before sending, while the send
        // still goes through the local reference d.
        sipCall.setDialog(ct.getDialog());
        Logger.logger.sipLog("REQUEST >>> ",
                request.getMethod(), request.toString());
        try {
            d.sendRequest(ct);
        } catch (SipException e) {
            throw new ProcessCommandException("Can not send re-INVITE request",e);
        }          
    }

    /**
     * A missing dialog leaves dialogState null, which takes the early-dialog path.
     */
    public void hangup()
            throws ProcessCommandException {
        DialogState dialogState = null;
        if (sipCall.getDialog() != null) {
            dialogState = sipCall.getDialog().getState();
        }
        Logger.logger.info(4, "SipCallCommandsProcessor hangup dialogState: " + dialogState);
        
        if (DialogState.CONFIRMED.equals(dialogState)) {
            hangupConfirmedDialog();
        } else {
            hangupEarlyDialog();
        }
    }
    
    /**
     * Sends a REFER in the current dialog, with a Refer-To header built by the user agent from
     * transferTo. getDialog() must not be null here, because its state is read before the request
     * is built.
     */
    public void transfer(String transferTo)
            throws ProcessCommandException{
        DialogState dialogState = sipCall.getDialog().getState();
        Logger.logger.info(4, "SipCallCommandsProcessor transfer dialogState: " + dialogState);
        Dialog d = sipCall.dialog;
        Request request = null;
        ClientTransaction ct = null;
        try {
            request = d.createRequest("REFER");
            ct = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(request);
            request.addHeader(sipCall.sipUserAgent.getUserAgentHeader());
            request.addHeader(sipCall.sipUserAgent.getReferToHeader(transferTo));
        } catch (Exception e) {
            throw new ProcessCommandException("Can not create REFER REQUEST",e);
        }
        
        sipCall.setDialog(ct.getDialog());
        Logger.logger.sipLog("REQUEST >>> ",
                request.getMethod(), request.toString());
        try {
            d.sendRequest(ct);
        } catch (SipException e) {
            throw new ProcessCommandException("Can not send re-INVITE request",e);
        }
    }

    /**
     * Re-INVITE that holds or resumes the call. Holding removes our sending side: sendrecv becomes
     * sendonly, recvonly becomes inactive, and other states stay. Resuming sets audio sendrecv and
     * gives video back its receiving side: sendonly becomes sendrecv, inactive becomes recvonly, and
     * other states stay. A medium whose state is null stays out of the offer in both cases.
     */
    public void hold(Boolean holdState)
            throws ProcessCommandException {
        Logger.logger.info(4, "SipCallCommandsProcessor hold");
        Dialog d = sipCall.dialog;
        Request request = null;
        ClientTransaction ct = null;
        try {
            request = d.createRequest("INVITE");
            ct = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(request);
            request.addHeader(sipCall.sipUserAgent.getUserAgentHeader());
        } catch (Exception e) {
            throw new ProcessCommandException("Can not create re-INVITE REQUEST",e);
        }

        SdpState sdpStateAudio = null;
        SdpState sdpStateVideo = null;
        // The message stream direction is passed through unchanged for both hold and resume.
        SdpState sdpStateMessage = sipCall.sdpStateMessage;
        // Example: holding a call with audio sendrecv and video recvonly offers audio sendonly and
        // video inactive. Resuming from those states offers audio sendrecv and video recvonly.
        if (holdState) {
            if (sipCall.sdpStateAudio != null) {
                if (SdpState.sendrecv.equals(sipCall.sdpStateAudio)) {
                    sdpStateAudio = SdpState.sendonly;
                } else if (SdpState.recvonly.equals(sipCall.sdpStateAudio)) {
                    sdpStateAudio = SdpState.inactive;
                } else {
                    sdpStateAudio = sipCall.sdpStateAudio;
                }
            }
            if (sipCall.sdpStateVideo != null) {
                if (SdpState.sendrecv.equals(sipCall.sdpStateVideo)) {
                    sdpStateVideo = SdpState.sendonly;
                } else if (SdpState.recvonly.equals(sipCall.sdpStateVideo)) {
                    sdpStateVideo = SdpState.inactive;
                } else {
                    sdpStateVideo = sipCall.sdpStateVideo;
                }
            }
        } else {
            if (sipCall.sdpStateAudio != null) {
                sdpStateAudio = SdpState.sendrecv;
            }
            if (sipCall.sdpStateVideo != null) {
                if (SdpState.sendonly.equals(sipCall.sdpStateVideo)) {
                    sdpStateVideo = SdpState.sendrecv;
                } else if (SdpState.inactive.equals(sipCall.sdpStateVideo)) {
                    sdpStateVideo = SdpState.recvonly;
                } else {
                    sdpStateVideo = sipCall.sdpStateVideo;
                }
            }
        }
        sipCall.setContent(request, sdpStateAudio, sdpStateVideo, sdpStateMessage);
        sipCall.setDialog(ct.getDialog());
        Logger.logger.sipLog("REQUEST >>> ",
                request.getMethod(), request.toString());
        try {
            d.sendRequest(ct);
        } catch (SipException e) {
            throw new ProcessCommandException("Can not send re-INVITE request", e);
        }
        

    }

    /**
     * sendByeRequest logs and swallows its own errors, so a failed BYE is not reported to the
     * caller from here.
     */
    private void hangupConfirmedDialog()
            throws ProcessCommandException {
        try {
            sendByeRequest();
        } catch (Exception e) {
            throw new ProcessCommandException("Error, during bye",e);
        }
    }

    /**
     * A stored original request means this side is the callee of a pending INVITE, so it rejects
     * with 600. Otherwise this side is the caller and cancels its INVITE.
     */
    private void hangupEarlyDialog()
            throws ProcessCommandException {
        if (sipCall.originalRequest != null) {
            try {
                busy();
            } catch (Exception e) {
                throw new ProcessCommandException("Error during busy", e);
            }
        } else {
            // Else cancel the call
            try {
                cancel();
            } catch (CouldNotFindOriginalTxToCancelException e) {
                // Final response of the call has already been received
                Logger.logger.info(4, "SipCallCommandsProcessor hangup: final response has been received!");
                // Call already confirmed: send BYE instead of CANCEL
                if (sipCall.getDialog().getState().equals(DialogState.CONFIRMED)) {
                    // When the final response has already arrived, a BYE is sent only if the
                    // dialog is confirmed; otherwise nothing is sent.
                    try {
                        sendByeRequest();
                    } catch (Exception e1) {
                        throw new ProcessCommandException("Error during cancel",e);
                    }
                }
            }
        }
    }


    /**
     * Builds a CANCEL from the dialog's first transaction, which must be the outgoing INVITE
     * client transaction for the cast to hold. The stack's "no original transaction" exception is
     * rethrown unchanged so hangupEarlyDialog can fall back to BYE; all other failures are
     * wrapped.
     */
    private void cancel()
            throws ProcessCommandException,
            CouldNotFindOriginalTxToCancelException {
        Logger.logger.info(4, "SipCallCommandsProcessor cancel");
        Dialog dialog = sipCall.getDialog();
        ClientTransaction cancelCt = (ClientTransaction) dialog.getFirstTransaction();
        Request cancel = null;
        ClientTransaction ct = null;
        try {
            cancel = cancelCt.createCancel();
            ct = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(cancel);
        } catch (Exception e) {
            throw new ProcessCommandException("Can not create CANCEL REQUEST or transaction",
                    e);
        }
        Logger.logger.info(4, "SipCall.dialog.remoteTag " + dialog.getRemoteTag());

        try {
            ct.sendRequest();
        } catch (CouldNotFindOriginalTxToCancelException e) {
            throw e;
        } catch (Exception e) {
            throw new ProcessCommandException("Can not send CANCEL REQUEST",e);
        }
        // The CANCEL is logged and passed on only after a successful send. notifyCall forwards it
        // according to the call's current state.
        Logger.logger.sipLog(cancel.getMethod(), "REQUEST >>>", cancel.toString());
        notifyCall(new SipMessageObject(cancel));
    }

    /**
     * Rejects the pending incoming INVITE with 600 Busy Everywhere and an empty body.
     */
    private void busy()
            throws InvalidArgumentException, ParseException, SipException {
        Logger.logger.info(4, "SipCallCommandsProcessor busy");
        sendResponseOnInvite(Response.BUSY_EVERYWHERE);
    }        

}
