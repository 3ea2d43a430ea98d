/*
 * Turns softphone and SIP callback events for one WCS client into named remote calls on that
 * client's IClient, converting calls, SIP messages and stream data into transfer or AMF objects as
 * arguments. Call events also manage a per-call stream named INCOMING_<login>_<id>: incomingCall
 * and ring publish it in StreamRegistry and register a new RtmpConnection under the same name in
 * RtmpStreamManager, talk publishes it only if no publication exists, and finish unpublishes it.
 * Several callbacks are left empty, so those events go nowhere, and a few only log.
 */
package com.norvanix.server.client.handler.wcs3;

import com.norvanix.media.VideoFormat;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.notification_result.NotifyMessageCallResult;
import com.norvanix.sdk.sip.notification_result.NullNotifyMessageCallResult;
import com.norvanix.sdk.sip.notify_message_callback.INotifyMessageCallback;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.VideoRateStat;
import com.norvanix.server.rtmp.connection.RtmpConnection;
import com.norvanix.server.rtmfp.streams.StreamRegistry;
import com.norvanix.server.rtmp.rtmp.server.RtmpStreamManager;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.subscribe.Subscription;
import com.norvanix.util.AmfConverter;

import javax.sip.RequestEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WCS3CallbackHandler extends CallbackHandler {
	private static final Logger log = LoggerFactory.getLogger("_com.norvanix.server.client.handler.wcs3.WCS3CallbackHandler");

	public WCS3CallbackHandler(WCSClient wcsClient) {
		super(wcsClient);
	}

	@Override
	public String getCallbackStreamName(String callId) {
		// Keeps only the text before the first underscore and then removes every "CLIENT-" from
		// it. For example, "CLIENT-42_abc" gives "CLIENT-42", then "42", and the result is
		// "INCOMING_" plus the login, "_" and "42". A call id with no underscore is used whole.
		String id;
		int delimiterPos = callId.indexOf("_");
		if (delimiterPos >= 0) {
			id = callId.substring(0, delimiterPos);
		} else
			id = callId;
		id = id.replaceAll("CLIENT-", "");
		return "INCOMING_" + getClientConfig().getLogin() + "_" + id;
	}

	@Override
	public void setRemoteSDP(String sdpID, String sdp, boolean answer,
			SipMessageObject sipMessageObject) {
		log.debug("Remote SDP for browser; id - " + sdpID + "; setRemoteSDP - " + sdp);
		// Runs only when the client has a softphone; sdpID is used as the call id to look up the
		// call that is sent along with the SDP.
		if (wcsClient.getSoftphone() != null)
			getClient().call("setRemoteSDP",
					wcsClient.getSoftphone().getCall(sdpID).toTransferObject(), sdp, answer, sipMessageObject.toAMFObj());
	}

	/**
	 * Remote port updates are ignored here.
	 */
	@Override
	public void setRemotePorts(String id, int audioRemotePort,
			int videoRemotePort, boolean set) {
	}

	@Override
	public void notifyAudioCodec(String id, String audioCodec) {
		log.info("notifyAudioCodec " + audioCodec + " " + getUser());
		TransferObject transferObject = new TransferObject();
		// The codec name is sent lower-cased, so "PCMU" reaches the client as "pcmu".
		transferObject.setString("name", audioCodec.toLowerCase());
		if (getClient() != null)
			getClient().call("notifyAudioCodec", transferObject);
	}

	@Override
	public void notifyVideoFormat(VideoFormat vf, String id) {
		log.info("notifyVideoFormat format: " + vf + "; user - " + getUser());
		if (getClient() != null)
			getClient().call("notifyVideoFormat", vf.toTransferObject());
	}

	@Override
	public void notifyRecordComplete(RecordReport report) {
		// The record report is passed on as its AMF form without any other processing.
		getClient().call("notifyRecordComplete", report.toAMFObj());
	}

    @Override
    public void incomingCall(ISoftphoneCall call) {
        log.info("incommingCall " + call.getId() + " " + getUser());
        // The stream is published with a null second argument, and an RtmpConnection is registered
        // under the same name. Any exception from either step is logged, not thrown, so the
        // callback returns normally. No call is made to the client for this event.
        try {
            StreamRegistry.getInstance().publish(getCallbackStreamName(call.getId()), null);
            RtmpStreamManager.getInstance().register(getCallbackStreamName(call.getId()), new RtmpConnection());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

	@Override
	public void notifyTryingResponse(ISoftphoneCall call,
			SipMessageObject sipMessageObject) {
		if (log.isDebugEnabled()) {
			log.debug("notifyTryingResponse " + call.getId() + " " + getUser());
		}
		getClient().call("notifyTryingResponse", call.toTransferObject(), sipMessageObject.toAMFObj());
	}

	@Override
	public void notifyTransferRequest(ISoftphoneCall call, String reason) {
	}

  @Override
  public void notifyAcceptedResponse(String id, SipCallImpl call, SipMessageObject response) {
	}

  @Override
  public void notifyTransferResponse(String id, SipCallImpl call, SipMessageObject response) {
  }

  @Override
	public void ring(ISoftphoneCall call, SipMessageObject sipMessageObject) {
		log.info("ring " + call.getId() + " " + getUser());
		// Same stream setup as incomingCall. A failure here is logged, and the client is still
		// sent "ring".
		try {
			StreamRegistry.getInstance().publish(getCallbackStreamName(call.getId()), null);
			RtmpStreamManager.getInstance().register(getCallbackStreamName(call.getId()), new RtmpConnection());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// A missing SIP message is replaced with an empty one so that toAMFObj can still be
		// called. The other call events below follow the same pattern.
		if (sipMessageObject == null)
		    sipMessageObject = new SipMessageObject();
		getClient().call("ring", call.toTransferObject(), sipMessageObject.toAMFObj());
	}

	@Override
	public void ringing(ISoftphoneCall call, SipMessageObject sipMessageObject) {
		log.info("ringing " + call.getId() + " " + getUser());
	}

    @Override
	public void sessionProgress(ISoftphoneCall call, SipMessageObject sipMessageObject) {
        log.info("sessionProgress " + call.getId() + " " + getUser());
        if (sipMessageObject == null)
            sipMessageObject = new SipMessageObject();
        getClient().call("sessionProgress", call.toTransferObject(), sipMessageObject.toAMFObj());
    }


	@Override
	public void talk(ISoftphoneCall call, SipMessageObject sipMessageObject) {
		log.info("talk " + call.getId() + " " + getUser());
		String streamName = getCallbackStreamName(call.getId());
		StreamRegistry registry = StreamRegistry.getInstance();
		// Publishes only if ring or incomingCall did not already leave a publication under this
		// name. Unlike those methods, no RtmpConnection is registered here.
		if (registry.getPublication(streamName) == null) {
			try {
				registry.publish(streamName, null);
			} catch (Exception e) {
				log.error("Error while publishing ", e);
			}
		}
        if (sipMessageObject == null)
            sipMessageObject = new SipMessageObject();
		getClient().call("talk", call.toTransferObject(), sipMessageObject.toAMFObj());
	}

	@Override
	public void notifyHold(ISoftphoneCall call, SipMessageObject sipMessageObject) {
		log.info("notifyHold " + call.getId() + " " + getUser());
        if (sipMessageObject == null)
            sipMessageObject = new SipMessageObject();
		getClient().call("hold", call.toTransferObject(), sipMessageObject.toAMFObj());
	}

	@Override
	public void callbackHold(String callStatus, Boolean isHold) {
	    // The callStatus value is what gets logged as the call id, and it is sent to the client
	    // unchanged together with the hold flag.
	    log.info("callbackHold isHold: " + isHold + " callId: " + callStatus + " " + getUser());
	    getClient().call("callbackHold", callStatus, isHold);
    }

	@Override
	public void busy(ISoftphoneCall call, SipMessageObject sipMessageObject) {
		log.info("busy " + call.getId() + " " + getUser());
        if (sipMessageObject == null)
            sipMessageObject = new SipMessageObject();
		getClient().call("busy", call.toTransferObject(), sipMessageObject.toAMFObj());
	}

	@Override
	public void finish(ISoftphoneCall call, SipMessageObject sipMessageObject) {
		log.info("finish " + call.toString() + " " + getUser());
		if (sipMessageObject == null)
		    sipMessageObject = new SipMessageObject();
		// The stream is unpublished before the client is told that the call is finished.
		StreamRegistry.getInstance().unpublish(getCallbackStreamName(call.getId()));
		getClient().call("finish", call.toTransferObject(), sipMessageObject.toAMFObj());
	}

	@Override
	public void fail(String callId, SipMessageObject sipMessageObject) {
		log.info("fail " + callId + " " + getUser());
		if (sipMessageObject == null)
		    sipMessageObject = new SipMessageObject();
		// Only the call id string is sent, not a call transfer object. Nothing is sent if the
		// client is absent.
		if (getClient() != null)
			getClient().call("fail", callId, sipMessageObject.toAMFObj());
	}

	@Override
	public void registered(SipMessageObject sipMessageObject) {
		log.info("registered " + getUser());
		// Unlike the call events, a null SIP message is not replaced with an empty one here.
		getClient().call("registered", sipMessageObject.toAMFObj());
	}

	@Override
	public void unregistered(SipMessageObject sipMessageObject) {
	}

    /**
     * Only logs the event; the balance value is not passed on.
     */
    @Override
    public void notifyBalance(String balance, SipMessageObject sipMessageObject) {
        log.info("notifyBalance " + getUser());
    }


	@Override
	public void notifyOptions(SipMessageObject sipMessageObject) {
	}

	@Override
	public void notifyRequest(RequestEvent event) {
	}

	@Override
	public void notifyMessage(InstantMessage message, SipMessageObject sipMessageObject,
		INotifyMessageCallback callback) {
	    log.info("notifyMessage: {}, clientId: {} login: {}",
            message, getClient().getClientId(), getClientConfig().getLogin());
		final TransferObject messageObject =
		        message.toTransferObject();
		// Defaults to a NullNotifyMessageCallResult so that an AMF object is always sent. It is
		// replaced by a result wrapping the callback only when a callback is given.
		NotifyMessageCallResult notifyMessageCallResult = new NullNotifyMessageCallResult();
		if (callback != null) {
		    notifyMessageCallResult = new NotifyMessageCallResult(callback);
		    if (log.isDebugEnabled()) {
		        log.debug("notifyMessageCallResult has been created " + notifyMessageCallResult);
            }
        }
		getClient().call("notifyMessage",
				messageObject, notifyMessageCallResult.toAmfObj(), sipMessageObject.toAMFObj());
	}

	@Override
	public void notifySubscription(Subscription subscription, SipMessageObject sipMessageObject) {
		// Forwards the subscription's transfer form together with the SIP message's AMF form.
		getClient().call("notifySubscription", subscription.toTransferObject(), sipMessageObject.toAMFObj());
	}

	@Override
	public void base64BinaryData(String base64BinaryData) {
	}

	@Override
	public void notifyCallStatus(ISoftphoneCall call) {
	}

	@Override
	public void notifyXcapResponse(String xcapResponse, String callId) {
		log.info("notifyXcapResponse:\n" + xcapResponse);
		// Only the XCAP response text reaches the client; callId is not used.
		getClient().call("notifyXcapResponse", xcapResponse);
	}

	/**
	 * Reads the client from wcsClient on every call instead of caching it, so each event uses
	 * whatever client is current.
	 */
	public IClient getClient() {
		return wcsClient.getClient();
	}

	/**
	 * Stream status and the inbound and outbound video rate events below are left empty and are
	 * not forwarded.
	 */
	@Override
	public void notifyStreamStatusEvent(Stream streamInfo) {
	}

	@Override
	public void notifyAvailableStream(Status streamInfo) {
		if (log.isDebugEnabled()) {
			log.debug("notifyAvailableStream()");
		}
		// The Status object has no conversion of its own used here, so AmfConverter builds its AMF
		// form, which is sent as "availableStream".
		getClient().call("availableStream", AmfConverter.toAmfObject(streamInfo));
	}

	@Override
	public void notifyInboundVideoRate(VideoRateStat streamInfo) {
	}

	@Override
	public void notifyOutboundVideoRate(VideoRateStat streamInfo) {
	}
}
