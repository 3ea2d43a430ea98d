/*
 * Adapts the softphone callback contract for SFU connections by ignoring its events: apart from
 * getCallbackStreamName, every overridden callback has an empty body, so no SIP, call, stream or
 * statistics event is acted on here. The only behaviour is passing stream names through unchanged
 * and exposing the WCS client's transport as an IWSClient.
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

/**
 * Built around the WCSClient handed to the base class; getWsClient reads that client back through
 * the inherited wcsClient field.
 */
public class SfuCallbackHandler extends CallbackHandler {
	private static final Logger LOG =
	        LoggerFactory.getLogger("_com.norvanix.server.client.handler.wcs4.SFUCallbackHandler");

	public SfuCallbackHandler(WCSClient wcsClient) {
		super(wcsClient);
	}

	/**
	 * Returns the name exactly as given, so no mapping is applied between callback stream names
	 * and the names the client used.
	 */
	@Override
	public String getCallbackStreamName(String streamName) {
		return streamName;
	}

	/**
	 * Casts without a check, so the client held by wcsClient must be an IWSClient or this throws
	 * ClassCastException.
	 */
	public IWSClient getWsClient(){
		return (IWSClient)wcsClient.getClient();
	}

	/**
	 * Balance, request and instant message notifications are dropped, and notifyMessage does not
	 * invoke the supplied notifyMessageCallback.
	 */
	@Override
	public void notifyBalance(String balance, SipMessageObject sipMessageObject) {}

	@Override
	public void notifyRequest(RequestEvent requestEvent) {}

	@Override
	public void notifyMessage(InstantMessage message, SipMessageObject sipMessageObject, INotifyMessageCallback notifyMessageCallback) {}

	@Override
	public void notifyAudioCodec(String audioCodec, String streamName) {}

	@Override
	public void notifyOptions(SipMessageObject message) {}

	@Override
	public void notifyRecordComplete(RecordReport report) {}

	@Override
	public void notifySubscription(Subscription subscription, SipMessageObject sipMessageObject) {}

	@Override
	public void notifyXcapResponse(String response, String value) {}

	@Override
	public void registered(SipMessageObject sipMessageObject) {}

	@Override
	public void unregistered(SipMessageObject sipMessageObject) {}

	@Override
	public void fail(String reason, SipMessageObject sipMessageObject) {}

	@Override
	public void callbackHold(String streamName, Boolean isHold) {}

	/**
	 * Incoming calls and each call-state callback that follows (trying, accepted, transfer, ring,
	 * talk, hold, finish, busy) are ignored here.
	 */
	@Override
	public void incomingCall(ISoftphoneCall call) {}

	@Override
	public void notifyTryingResponse(ISoftphoneCall call, SipMessageObject message) {}

	@Override
	public void notifyAcceptedResponse(String callId, SipCallImpl incomingCall, SipMessageObject message) {}

	@Override
	public void notifyTransferResponse(String callId, SipCallImpl call, SipMessageObject message) {}

	@Override
	public void notifyTransferRequest(ISoftphoneCall call, String target) {}

	@Override
	public void notifyVideoFormat(VideoFormat format, String streamName) {}

	@Override
	public void ring(ISoftphoneCall call, SipMessageObject message) {}

	@Override
	public void ringing(ISoftphoneCall call, SipMessageObject message) {}

	/**
	 * Remote SDP and port updates are not applied here; SDP for SFU sessions is handled by
	 * SfuInvoker through SfuSession.
	 */
	@Override
	public void setRemoteSDP(String callId, String sdp, boolean forWatchingSession, SipMessageObject message) {}

	@Override
	public void setRemotePorts(String sdp, int audioPort, int videoPort, boolean forWatchingSession) {}

	@Override
	public void sessionProgress(ISoftphoneCall call, SipMessageObject message) {}

	@Override
	public void talk(ISoftphoneCall call, SipMessageObject message) {}

	@Override
	public void notifyHold(ISoftphoneCall call, SipMessageObject message) {}

	@Override
	public void finish(ISoftphoneCall call, SipMessageObject message) {}

	@Override
	public void busy(ISoftphoneCall call, SipMessageObject message) {}

	@Override
	public void notifyStreamStatusEvent(Stream stream) {}

	@Override
	public void base64BinaryData(String data) {}

	@Override
	public void notifyCallStatus(ISoftphoneCall call) {}

	private void handleCallEvent(ISoftphoneCall call, SipMessageObject message, String status) {}

	/**
	 * Stream availability and inbound or outbound video-rate statistics are discarded as well.
	 */
	@Override
	public void notifyAvailableStream(Status status) {}

	@Override
	public void notifyInboundVideoRate(VideoRateStat stat) {}

	@Override
	public void notifyOutboundVideoRate(VideoRateStat stat) {}
}
