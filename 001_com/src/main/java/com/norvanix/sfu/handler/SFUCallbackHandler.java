/*
 * Callback handler for the SFU client path in which every SIP, call, recording, stream and rate
 * notification overridden here is a no-op. Only getCallbackStreamName and getClient do any work:
 * the first returns stream names unchanged and the second exposes the wrapped client. The
 * constructor just hands the WCSClient to the base class, where the wcsClient field that getClient
 * reads is kept.
 */
package com.norvanix.sfu.handler;

import com.norvanix.media.VideoFormat;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.notify_message_callback.INotifyMessageCallback;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.VideoRateStat;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.subscribe.Subscription;

import javax.sip.RequestEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFUCallbackHandler extends CallbackHandler {

    /**
     * The logger name is a fixed string, so logging configuration must refer to this exact name
     * rather than to the class's package path.
     */
    private static final Logger log = LoggerFactory.getLogger("_com.norvanix.server.client.handler.wcs4.SFUCallbackHandler");

    public SFUCallbackHandler(WCSClient wcsClient) {
        super(wcsClient);
    }

    /**
     * Identity mapping: callback stream names are used exactly as they are given.
     */
    @Override
    public String getCallbackStreamName(String s) {
        return s;
    }

    /**
     * Casts the base class's wrapped client; this throws ClassCastException if that client is not
     * an IWSClient.
     */
    public IWSClient getClient() {
        return (IWSClient) wcsClient.getClient();
    }

    /**
     * SIP registration outcomes and failures are ignored on this path.
     */
    @Override
    public void registered(SipMessageObject sipMessageObject) {
    }

    @Override
    public void unregistered(SipMessageObject sipMessageObject) {
    }

    @Override
    public void fail(String s, SipMessageObject sipMessageObject) {
    }

    @Override
    public void callbackHold(String s, Boolean aBoolean) {
    }

    /**
     * Call lifecycle notifications, from an incoming call through ringing, talk, hold, finish and
     * busy, all do nothing here.
     */
    @Override
    public void incomingCall(ISoftphoneCall iSoftphoneCall) {
    }

    @Override
    public void ring(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
    }

    @Override
    public void ringing(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
    }

    @Override
    public void sessionProgress(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
    }

    @Override
    public void talk(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
    }

    @Override
    public void notifyHold(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
    }

    @Override
    public void finish(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
    }

    @Override
    public void busy(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
    }

    /**
     * Recording completion and stream availability reports are discarded.
     */
    @Override
    public void notifyRecordComplete(RecordReport recordReport) {
    }

    @Override
    public void notifyAvailableStream(Status status) {
    }

    /**
     * Remote SDP and port details from the SIP side are not applied; SDP for the SFU flows through
     * the session instead.
     */
    @Override
    public void setRemoteSDP(String sip, String s1, boolean rtcp, SipMessageObject sipMessageObject) {
    }

    @Override
    public void setRemotePorts(String sip, int videoPort, int audioPort, boolean flag) {
    }

    @Override
    public void notifyCallStatus(ISoftphoneCall iSoftphoneCall) {
    }

    private void notifyCallStatus(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject, final String type) {
    }

    /**
     * Video format, audio codec and raw base64 payload notifications are dropped.
     */
    @Override
    public void notifyVideoFormat(VideoFormat videoFormat, String s1) {
    }

    @Override
    public void notifyAudioCodec(String audio, String codec) {
    }

    @Override
    public void base64BinaryData(String s) {
    }

    /**
     * XCAP responses, subscriptions, transfers, options, messages, balance and raw requests are
     * all accepted without any action.
     */
    @Override
    public void notifyXcapResponse(String statusCode, String body) {
    }

    @Override
    public void notifySubscription(Subscription subs, SipMessageObject sipMessageObject) {
    }

    @Override
    public void notifyTransferRequest(ISoftphoneCall call, String octetStream) {
    }

    @Override
    public void notifyTryingResponse(ISoftphoneCall call, SipMessageObject packet) {
    }

    @Override
    public void notifyAcceptedResponse(String blindTransfer, SipCallImpl call2 , SipMessageObject packet) {
    }

    @Override
    public void notifyOptions(SipMessageObject sipMessageObject) {
    }

    @Override
    public void notifyMessage(InstantMessage msg, SipMessageObject sipMessageObject, INotifyMessageCallback msgcb) {
    }

    @Override
    public void notifyBalance(String balance, SipMessageObject sipMessageObject) {
    }

    @Override
    public void notifyRequest(RequestEvent event) {
    }

    @Override
    public void notifyTransferResponse(String status, SipCallImpl call2, SipMessageObject packet) {
    }

    /**
     * Inbound and outbound rate statistics and stream status events are not forwarded anywhere.
     */
    @Override
    public void notifyInboundVideoRate(VideoRateStat videoRateStat) {
    }

    @Override
    public void notifyOutboundVideoRate(VideoRateStat videoRateStat) {
    }

    @Override
    public void notifyStreamStatusEvent(Stream stream) {
    }

}
