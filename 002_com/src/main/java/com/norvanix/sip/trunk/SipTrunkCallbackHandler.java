/*
 * Handles softphone events for trunk clients, and only three callbacks act while the rest are
 * empty or return null. An incoming call is answered after a fixed delay on its own thread, using
 * the trunk's SDP. When a call starts talking, a transponder republishes the call's stream to the
 * trunk URL unless one for that URL and stream already exists. When a call finishes, the handler
 * releases its own client and asks the trunk to drop the per-user client for the callee.
 */
package com.norvanix.sip.trunk;

import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.notify_message_callback.INotifyMessageCallback;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.commons.rmi.data.impl.VideoRateStat;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.subscribe.Subscription;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.transponder.TransponderManager;

import javax.sip.RequestEvent;

import org.slf4j.Logger;

public class SipTrunkCallbackHandler extends CallbackHandler {

    private static final String LOGGER_NAME = "SipTrunkCallbackHandler";

    /**
     * Delay before answering, in milliseconds; 1000 means the answer goes out about one second
     * after the call arrives.
     */
    private static final int ANSWER_DELAY_MS = 1000;

    private SipTrunk trunk;
    private Logger log;


    protected SipTrunkCallbackHandler(SipTrunkWCSClient wcsClient, SipTrunk trunk) {
        super(wcsClient);
        this.trunk = trunk;
        // The logger is taken from the owning client rather than from a static factory.
        this.log = wcsClient.getLogger(LOGGER_NAME);
    }

    @Override
    public String getCallbackStreamName(String s) {
        // Returning null supplies no callback stream name for any call.
        return null;
    }

    @Override
    public void setRemoteSDP(String s, String s1, boolean b, SipMessageObject sipMessageObject) {
    }

    @Override
    public void setRemotePorts(String s, int i, int i1, boolean b) {
    }

    @Override
    public void callbackHold(String s, Boolean aBoolean) {
    }

    @Override
    public void notifyAudioCodec(String s, String s1) {
    }

    @Override
    public void notifyVideoFormat(VideoFormat videoFormat, String s) {
    }

    @Override
    public void notifyRecordComplete(RecordReport recordReport) {
    }

    @Override
    public void incomingCall(ISoftphoneCall iSoftphoneCall) {
        // A separate thread keeps the delay off the thread that delivered the event; one thread is
        // started per incoming call.
        new Thread(() -> {
            try {
                Thread.sleep(ANSWER_DELAY_MS);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged, and the call is still answered right away.
                log.error("Interrupted ", e);
            }
            try {
                // Answers through this handler's client softphone with the trunk-wide SDP and SDP
                // parameters, so every call on a trunk answers with the same SDP.
                wcsClient.getSoftphone().answer(iSoftphoneCall.getId(), true, trunk.getSdp(), trunk.getSdpParams());
            } catch (SoftphoneException e) {
                log.error("Failed ", e);
            }
        }).start();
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
        // Transponders are matched by trunk URL plus the call's stream name; createClient sets the
        // default call stream name to the URI user.
        TransponderStartup options = new TransponderStartup();
        options.setRtmpUrl(trunk.getUrl());
        options.setStreamName(iSoftphoneCall.getStreamName());

        // At most one start per URL and stream: an existing match is logged and left as it is
        // rather than started again.
        if (TransponderManager.getInstance().findTransponders(options).isEmpty()) {
            try {
                log.info("Republish stream " + options);
                TransponderManager.getInstance().start(options);
            } catch (Exception e) {
                log.error("Failed to create transponder", e);
            }
        } else {
            log.error("Transponder already exists " + options);
        }
    }

    @Override
    public void notifyHold(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
    }

    @Override
    public void busy(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
    }

    @Override
    public void finish(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
        // The client is released before the trunk entry is removed; releaseClient then releases
        // the callee's softphone and deregisters it, and does nothing when no client is stored for
        // that callee.
        wcsClient.release();
        trunk.releaseClient(iSoftphoneCall.getCallee());
    }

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

    @Override
    public void notifyStreamStatusEvent(Stream stream) {
    }

    @Override
    public void base64BinaryData(String s) {
    }

    @Override
    public void notifyCallStatus(ISoftphoneCall iSoftphoneCall) {
    }

    @Override
    public void notifyAvailableStream(Status status) {
    }

    @Override
    public void notifyInboundVideoRate(VideoRateStat videoRateStat) {
    }

    @Override
    public void notifyOutboundVideoRate(VideoRateStat videoRateStat) {
    }
}
