/*
 * Callback handler for streaming clients whose only active reaction is forwarding stream status
 * changes to the manager API as StreamStatusEvent notifications. Every SIP, call, codec, recording
 * and video-rate callback has an empty body, so those events are dropped. Stream names pass
 * through unchanged as callback stream names.
 */
package com.norvanix.server.client.handler.wcs4;

import com.norvanix.media.VideoFormat;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.notify_message_callback.INotifyMessageCallback;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.VideoRateStat;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.sip.subscribe.Subscription;
import com.norvanix.sip.call.SipCallImpl;

import javax.sip.RequestEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Callback handler for streaming applications</p>
 */
public class FlashStreamingCallbackHandler extends CallbackHandler {

    private static final Logger log = LoggerFactory.getLogger("_com.norvanix.server.client.handler.wcs4.FlashStreamingCallbackHandler");

    /**
     * Hands the WCS client to CallbackHandler, which exposes it as wcsClient;
     * notifyStreamStatusEvent relies on that field and on its client.
     */
    public FlashStreamingCallbackHandler(WCSClient wcsClient) {
        super(wcsClient);
    }

    /**
     * Identity mapping: whatever name a caller passes, e.g. a media session id, is returned as the
     * callback stream name.
     */
    @Override
    public String getCallbackStreamName(String streamInfoStreamName) {
        //callback streamName and info streamName are equals
        return streamInfoStreamName;
    }

    /**
     * Stream availability status is ignored.
     */
    @Override
    public void notifyAvailableStream(Status status) {

    }

    /**
     * Remote SDP and remote port updates are ignored.
     */
    @Override
    public void setRemoteSDP(String streamName, String remoteSDP, boolean b, SipMessageObject sipMessageObject) {

    }

    @Override
    public void setRemotePorts(String s, int i, int i1, boolean b) {

    }

    /**
     * Hold requests, audio codec and video format notices, and record-complete reports are not
     * forwarded anywhere.
     */
    @Override
    public void callbackHold(String streamName, Boolean holdOn) {

    }

    @Override
    public void notifyAudioCodec(String streamName, String codecName) {

    }

    @Override
    public void notifyVideoFormat(VideoFormat videoFormat, String streamName) {

    }

    @Override
    public void notifyRecordComplete(RecordReport recordReport) {

    }

    /**
     * Every softphone call lifecycle callback from here through finish is a no-op, so incoming
     * calls, ringing, talk, hold, busy and transfer events have no effect.
     */
    @Override
    public void incomingCall(ISoftphoneCall iSoftphoneCall) {

    }

    @Override
    public void notifyTryingResponse(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {

    }

    @Override
    public void notifyAcceptedResponse(String s, SipCallImpl sipCall2, SipMessageObject sipMessageObject) {

    }

    @Override
    public void notifyTransferResponse(String s, SipCallImpl sipCall2, SipMessageObject sipMessageObject) {

    }

    @Override
    public void notifyTransferRequest(ISoftphoneCall iSoftphoneCall, String s) {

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
    public void busy(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {

    }

    @Override
    public void finish(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {

    }

    /**
     * SIP failures, registration changes, balance, raw requests, instant messages, subscriptions,
     * XCAP responses and OPTIONS are all ignored.
     */
    @Override
    public void fail(String s, SipMessageObject sipMessageObject) {

    }

    @Override
    public void registered(SipMessageObject sipMessageObject) {

    }

    @Override
    public void unregistered(SipMessageObject sipMessageObject) {

    }

    @Override
    public void notifyBalance(String s, SipMessageObject sipMessageObject) {

    }

    @Override
    public void notifyRequest(RequestEvent requestEvent) {

    }

    @Override
    public void notifyMessage(InstantMessage instantMessage, SipMessageObject sipMessageObject, INotifyMessageCallback iNotifyMessageCallback) {

    }

    @Override
    public void notifySubscription(Subscription subscription, SipMessageObject sipMessageObject) {

    }

    @Override
    public void notifyXcapResponse(String s, String s1) {

    }

    @Override
    public void notifyOptions(SipMessageObject sipMessageObject) {

    }

    /**
     * Injects the owning client's REST context into the stream, then sends it as StreamStatusEvent
     * to that client's REST config without waiting for a reply.
     */
    @Override
    public void notifyStreamStatusEvent(Stream stream) {

        //publish stream status notification
        wcsClient.getClient().injectRestContext(stream);
        ManagerApiConnection.instance().notifyApiAsync(wcsClient.getClient().getRestClientConfig(), "StreamStatusEvent", stream, true);

    }

    /**
     * Binary data, call status and inbound or outbound video-rate statistics are dropped.
     */
    @Override
    public void base64BinaryData(String s) {

    }

    @Override
    public void notifyCallStatus(ISoftphoneCall iSoftphoneCall) {

    }

    @Override
    public void notifyInboundVideoRate(VideoRateStat videoRateStat) {

    }

    @Override
    public void notifyOutboundVideoRate(VideoRateStat videoRateStat) {

    }
}
