/*
 * Stands in for a WCS client in media tests. It keeps only a logger, a client config and an
 * attached IClient, and answers every other WCSClient call with a fixed value or by doing nothing.
 * The constructor fixes the logger and config for the object's life, and
 * setClientAndSendNotification fills the client that getClient later returns. Audio, video and
 * RTCP playback calls and SIP callbacks are accepted and dropped, so code under test can push
 * media through it without side effects. Several getters build a fresh object on each call instead
 * of keeping one.
 */
package com.norvanix.media.test.mock;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.sync.TimePair;
import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.flightrecorder.EmptyFlightRecorder;
import com.norvanix.sdk.flightrecorder.IFlightRecorder;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.notify_message_callback.INotifyMessageCallback;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.SessionDebugListener;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.VideoRateStat;
import com.norvanix.server.rtmfp.client.FlashClient;
import com.norvanix.sip.subscribe.Subscription;
import com.norvanix.sip.call.SipCallImpl;

import java.util.List;

import javax.sip.RequestEvent;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockSipMediaClient implements WCSClient {
    /**
     * Named per instance from the constructor's prefix.
     */
    private Logger log;
    /**
     * Stays null until setClientAndSendNotification stores one; no other method writes it.
     */
    private IClient client;

    /**
     * Fixed in the constructor and returned as is by getClientConfig; getMediaConfig does not read
     * it.
     */
    private ClientConfig config;

    /**
     * Static, so every instance of this mock reports through the same empty recorder object.
     */
    public static final EmptyFlightRecorder emptyFlightRecorder = new EmptyFlightRecorder();

    public MockSipMediaClient(String logPrefix, ClientConfig config) {
        // A prefix of "pub1" yields the logger name MockWcsClient-pub1, which keeps the log lines
        // of several mocks in one test apart.
        this.log = LoggerFactory.getLogger("MockWcsClient-" + logPrefix);
        this.config = config;
    }

    @Override
    public IFlightRecorder getFlightRecorder() {
        return emptyFlightRecorder;
    }

    /**
     * The session type argument is ignored; every caller gets the same per-instance logger.
     */
    @Override
    public Logger getLogger(String videoSessionType) {
        return log;
    }

    @Override
    public void setLoggerLevel(Level level) {
    }

    /**
     * No level is tracked, so callers get null here and setLoggerLevel above has no effect.
     */
    @Override
    public Level getLoggerLevel() {
        return null;
    }

    @Override
    public ISoftphone getSoftphone() {
        return null;
    }

    @Override
    public IClient getClient() {
        return client;
    }

    @Override
    public boolean isReleased() {
        return false;
    }

    /**
     * Only stores the client for getClient; nothing is sent from here.
     */
    @Override
    public void setClientAndSendNotification(IClient client) {
        this.client = client;
    }

    @Override
    public FlashClient getFlashClient() {
        return null;
    }

    @Override
    public void setFlashClient(FlashClient flashClient) {

    }

    @Override
    public ClientConfig getClientConfig() {
        return config;
    }

    @Override
    public MediaSession getClientMediaSession(String s) {
        return null;
    }

    @Override
    public void addClientMediaSession(String s, MediaSession videoSession) {

    }

    @Override
    public MediaSession removeClientMediaSession(String s) {
        return null;
    }

    @Override
    public void setSipDumpProcess(Process sipDumpProcess) {

    }

    @Override
    public void release() {
    }

    /**
     * Returns null rather than an empty list, so a caller that iterates the result must check for
     * null first.
     */
    @Override
    public List<String> getMediaProviders() {
        return null;
    }

    @Override
    public void setMediaProviders(List<String> mediaProviders) {
    }

    /**
     * Builds a new anonymous handler on every call, so two calls never return the same instance.
     * Each callback in it returns at once without touching this client, and getCallbackStreamName
     * answers null for any name.
     */
    @Override
    public CallbackHandler getCallbackHandler() {
        return new CallbackHandler(this) {
            @Override
            public void setRemoteSDP(String s, String s2, boolean b, SipMessageObject invite) {
            }

            @Override
            public void setRemotePorts(String sdp, int audioPort, int videoPort, boolean junk) {

            }

            @Override
            public void callbackHold(String s, Boolean isOnHold) {

            }

            @Override
            public void notifyAudioCodec(String name, String codecName) {
            }

            @Override
            public void notifyVideoFormat(VideoFormat videoFormat, String codecName) {
            }

            @Override
            public void notifyRecordComplete(RecordReport recordReport) {
            }

            @Override
            public void incomingCall(ISoftphoneCall call) {
            }

            @Override
            public void notifyTryingResponse(ISoftphoneCall iSoftphoneCall, SipMessageObject sipMessageObject) {
            }

            @Override
            public void notifyAcceptedResponse(String from, SipCallImpl call, SipMessageObject sipMessageObject) {
            }

            @Override
            public void notifyTransferResponse(String from, SipCallImpl call, SipMessageObject sipMessageObject) {
            }

            @Override
            public void notifyTransferRequest(ISoftphoneCall iSoftphoneCall, String to) {
            }

            @Override
            public void ring(ISoftphoneCall call, SipMessageObject message) {
            }

            @Override
            public void ringing(ISoftphoneCall call, SipMessageObject message) {
            }

            @Override
            public void sessionProgress(ISoftphoneCall call, SipMessageObject message) {
            }

            @Override
            public void talk(ISoftphoneCall call, SipMessageObject message) {
            }

            @Override
            public void notifyHold(ISoftphoneCall call, SipMessageObject message) {
            }

            @Override
            public void busy(ISoftphoneCall call, SipMessageObject message) {
            }

            @Override
            public void finish(ISoftphoneCall call, SipMessageObject message) {
            }

            @Override
            public void fail(String reason, SipMessageObject message) {
            }

            @Override
            public void registered(SipMessageObject message) {
            }

            @Override
            public void unregistered(SipMessageObject message) {
            }

            @Override
            public void notifyBalance(String balance, SipMessageObject message) {
            }

            @Override
            public void notifyRequest(RequestEvent eventObject) {
            }

            @Override
            public void notifyMessage(InstantMessage message, SipMessageObject sipMessageObject, INotifyMessageCallback messageCallback) {
            }

            @Override
            public void notifySubscription(Subscription subscription, SipMessageObject sipMessageObject) {
            }


            @Override
            public void notifyXcapResponse(String uri, String xml) {
            }

            @Override
            public void notifyOptions(SipMessageObject sipMessageObject) {
            }

            @Override
            public String getCallbackStreamName(String streamName) {
                return null;
            }

            @Override
            public void notifyStreamStatusEvent(Stream stream) {

            }

            @Override
            public void base64BinaryData(String event) {
            }

            @Override
            public void notifyCallStatus(ISoftphoneCall iSoftphoneCall) {

            }

            @Override
            public void notifyAvailableStream(Status status) {
            }

            @Override
            public void notifyInboundVideoRate(VideoRateStat stat) {
            }

            @Override
            public void notifyOutboundVideoRate(VideoRateStat stat) {
            }
        };
    }

    @Override
    public IClient getWSTransport() {
        return null;
    }

    @Override
    public void setWSTransport(IClient client) {

    }

    @Override
    public boolean isApiVersion2() {
        return false;
    }

    /**
     * Returns itself, so code that unwraps to the underlying WCS client ends up back at this mock.
     */
    @Override
    public WCSClient getWCSClient() {
        return this;
    }

    /**
     * Builds a fresh config on each call with width and height 0 and a new empty ClientConfig, not
     * the one given to the constructor. Changes made to a returned object therefore do not carry
     * over to the next call.
     */
    @Override
    public MediaConfig getMediaConfig() {
        MediaConfig mediaConfig = new MediaConfig();
        mediaConfig.setWidth(0);
        mediaConfig.setHeight(0);
        mediaConfig.setClientConfig(new ClientConfig());
        return mediaConfig;
    }

    @Override
    public void callbackHold(String holdChangedReason, Boolean stateOnHold) {
    }

    @Override
    public void notifyAudioCodec(String streamName, String codecName) {
    }

    @Override
    public void notifyVideoFormat(VideoFormat videoFormat, String codecName) {
    }

    @Override
    public void notifyRecordComplete(RecordReport recordReport) {
    }

    /**
     * Reports every audio frame as played without reading it, so a sender never sees a failure
     * from this client.
     */
    @Override
    public boolean playAudio(String streamName, Codec codec, byte[] frame, long timecode, long duration) {
        return true;
    }

    @Override
    public void lostAudioPacket(int i) {

    }

    /**
     * The three video overloads drop their data; no frames, packets or depacketizer state are
     * kept.
     */
    @Override
    public void playVideo(String streamName, Codec codec, byte[] videoData, boolean waitingKeyFrame, long timeUnits, Integer frameLost, long ts) {
    }

    @Override
    public void playVideo(String streamName, RtpPacket vp8RtpPacket, IVideoStreamProfile videoStreamProfile) {
    }

    @Override
    public void playVideo(AbstractDepacketizer depacketizer) {
    }

    /**
     * RTCP packets and the audio and video time pairs below are discarded, so no synchronisation
     * state builds up.
     */
    @Override
    public void notifyControlPacket(RtcpPacket control) {

    }

    @Override
    public void notifyAudioTime(TimePair timePair) {

    }

    @Override
    public void notifyVideoTime(TimePair timePair) {

    }

    /**
     * Debug state is not stored: enabling it has no effect, isSessionDebugEnabled answers false
     * and no listener is ever returned.
     */
    @Override
    public void setSessionDebug(boolean enable) {
    }

    @Override
    public boolean isSessionDebugEnabled() {
        return false;
    }

    @Override
    public SessionDebugListener getSessionDebugListener() {
        return null;
    }

    @Override
    public void setSessionDebugListener(SessionDebugListener listener) {
    }

    /**
     * A new empty Connection on each call, so settings made on one result are not seen by the
     * next.
     */
    @Override
    public Connection getConnection() {
        return new Connection();
    }

    @Override
    public String getAccessListIdentifier() {
        return null;
    }

    @Override
    public MediaSession getWsMediaSession() {
        return null;
    }

    @Override
    public void setWsMediaSession(MediaSession wsMediaSession) {

    }

    @Override
    public void onVideoOrientation(String name, int h263Angle) {

    }

    @Override
    public void forceLoggerLevel(Level level) {

    }

    @Override
    public void relaxLoggerLevel() {

    }

    @Override
    public boolean isLoggerLevelForced() {
        return false;
    }

    /**
     * Refuses every session by returning false, and removeMediaSession below has nothing to
     * remove.
     */
    @Override
    public boolean addMediaSession(MediaSession videoSession) {
        return false;
    }

    @Override
    public void stopInternal() {

    }

    @Override
    public void removeMediaSession(MediaSession videoSession) {

    }

    @Override
    public void setH264CodecExtraData(byte[] bytes, RtpVideoConfig rtpVideoConfig) {

    }

    /**
     * Reports the client as never in use, just as isReleased reports it as never released.
     */
    @Override
    public boolean isUsed() {
        return false;
    }

    @Override
    public void setMediaSession(MediaSession mediaSession) {

    }
}
