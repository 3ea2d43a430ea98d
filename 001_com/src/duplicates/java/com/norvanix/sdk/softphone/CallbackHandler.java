/*
 * Base for receivers of softphone events: subclasses must implement every hook for call setup and
 * progress, media negotiation, registration, SIP messages, subscriptions, stream status and
 * video-rate statistics, while notifyStreamEvent() alone has an empty default. The only shared
 * state is the WCSClient given at construction, used to look up the client configuration and to
 * build a user label for subclasses.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.media.VideoFormat;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.notify_message_callback.INotifyMessageCallback;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.VideoRateStat;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.subscribe.Subscription;

import javax.sip.RequestEvent;

public abstract class CallbackHandler {

    /**
     * Must be non-null for getClientConfig() and getUser() to work, since both read through it
     * without a check.
     */
    protected WCSClient wcsClient;

    protected CallbackHandler(WCSClient wcsClient) {
        this.wcsClient = wcsClient;
    }

    public abstract String getCallbackStreamName(String callId);

    public abstract void setRemoteSDP(String callId, String sdp, boolean isOffer, SipMessageObject sipMessageObject);

    public abstract void setRemotePorts(String callId, int audioPort, int videoPort, boolean updated);

    /**
     * isHold is a boxed Boolean, so an implementation must allow for null before unboxing it.
     */
    public abstract void callbackHold(String callId, Boolean isHold);

    public abstract void notifyAudioCodec(String codec, String callId);

    public abstract void notifyVideoFormat(VideoFormat videoFormat, String callId);

    public abstract void notifyRecordComplete(RecordReport recordReport);

    public abstract void incomingCall(ISoftphoneCall call);

    public abstract void notifyTryingResponse(ISoftphoneCall call, SipMessageObject sipMessageObject);

    public abstract void notifyAcceptedResponse(String callId, SipCallImpl sipCall, SipMessageObject sipMessageObject);

    public abstract void notifyTransferResponse(String callId, SipCallImpl sipCall, SipMessageObject sipMessageObject);

    public abstract void notifyTransferRequest(ISoftphoneCall call, String target);

    public abstract void ring(ISoftphoneCall call, SipMessageObject sipMessageObject);

    public abstract void ringing(ISoftphoneCall call, SipMessageObject sipMessageObject);

    public abstract void sessionProgress(ISoftphoneCall call, SipMessageObject sipMessageObject);

    public abstract void talk(ISoftphoneCall call, SipMessageObject sipMessageObject);

    public abstract void notifyHold(ISoftphoneCall call, SipMessageObject sipMessageObject);

    public abstract void busy(ISoftphoneCall call, SipMessageObject sipMessageObject);

    public abstract void finish(ISoftphoneCall call, SipMessageObject sipMessageObject);

    public abstract void fail(String callId, SipMessageObject sipMessageObject);

    public abstract void registered(SipMessageObject sipMessageObject);

    public abstract void unregistered(SipMessageObject sipMessageObject);

    public abstract void notifyBalance(String balance, SipMessageObject sipMessageObject);

    public abstract void notifyRequest(RequestEvent requestEvent);

    /**
     * The callback lets the implementation answer the request and send a delivery notification, as
     * NotifyMessageCallbackImpl shows.
     */
    public abstract void notifyMessage(InstantMessage message, SipMessageObject sipMessageObject, INotifyMessageCallback callback);

    public abstract void notifySubscription(Subscription subscription, SipMessageObject sipMessageObject);

    public abstract void notifyXcapResponse(String xcapResponse, String requestId);

    public abstract void notifyOptions(SipMessageObject sipMessageObject);

    /**
     * The only non-abstract hook, so subclasses that ignore stream events need not override it.
     */
    public void notifyStreamEvent(StreamEvent streamEvent) {
    }

    public abstract void notifyStreamStatusEvent(Stream stream);

    public abstract void base64BinaryData(String data);

    public abstract void notifyCallStatus(ISoftphoneCall call);

    public abstract void notifyAvailableStream(Status status);

    public abstract void notifyInboundVideoRate(VideoRateStat videoRateStat);

    public abstract void notifyOutboundVideoRate(VideoRateStat videoRateStat);

    public ClientConfig getClientConfig() {
        // Not cached here; each call asks the WCSClient afresh.
        return this.wcsClient.getClientConfig();
    }

    /**
     * Builds the label from login, an at sign and domain; a null login or domain appears as the
     * text null, and a missing config yields a fixed placeholder instead of failing.
     */
    protected String getUser() {
        ClientConfig config = this.getClientConfig();
        return config == null ? "client with wrong user config" : config.getLogin() + "@" + config.getDomain();
    }
}
