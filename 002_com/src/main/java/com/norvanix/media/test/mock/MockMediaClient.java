/*
 * Implements WCSClient with almost no behaviour: media delivery, notification and session
 * bookkeeping methods do nothing, and most getters return null or false. The logger, client,
 * client config and flight recorder are the only real objects held. The logger is named after the
 * constructor argument, and the client starts as a MockIClient with that same name but can be
 * replaced. getWCSClient returns this object itself, while getMediaConfig and getConnection build
 * new objects on every call.
 */
package com.norvanix.media.test.mock;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.sync.TimePair;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.session.MediaSession;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.flightrecorder.EmptyFlightRecorder;
import com.norvanix.sdk.flightrecorder.IFlightRecorder;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.SessionDebugListener;
import com.norvanix.server.rtmfp.client.FlashClient;

import java.util.List;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mocks WCSClient interface.<br>
 */
public class MockMediaClient implements WCSClient {
    private Logger log;
    private IClient client;
    /**
     * Static, so every instance hands out this same recorder.
     */
    public static final EmptyFlightRecorder emptyFlightRecorder = new EmptyFlightRecorder();
    /**
     * Kept per instance, so changes made through getClientConfig persist between calls, unlike the
     * ClientConfig built inside getMediaConfig.
     */
    private ClientConfig clientConfig = new ClientConfig();

    public MockMediaClient(String name) {
        // A name of "pub1" gives a logger named "MockWcsClient-pub1", which separates output from
        // several instances.
        this.log = LoggerFactory.getLogger("MockWcsClient-" + name);
        // A connection of its own name, which record names and the like read as the client id.
        this.client = new MockIClient(name);
    }

    @Override
    public IFlightRecorder getFlightRecorder() {
        return emptyFlightRecorder;
    }

    @Override
    public Logger getLogger(String name) {
        // The requested name is ignored; every call returns the single per-instance logger.
        return log;
    }

    @Override
    public void setLoggerLevel(Level debug) {
    }

    @Override
    public Level getLoggerLevel() {
        // Null even after setLoggerLevel, which stores nothing.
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
        // Always false, including after release, which does nothing.
        return false;
    }

    @Override
    public void setClientAndSendNotification(IClient iClient) {
        // Replaces the client without sending any notification; later getClient calls return the
        // new one.
        this.client = iClient;
    }

    @Override
    public FlashClient getFlashClient() {
        return null;
    }

    @Override
    public void setFlashClient(FlashClient additionalBridge) {

    }

    @Override
    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    @Override
    public MediaSession getClientMediaSession(String sessionId) {
        // Sessions are never stored: addClientMediaSession does nothing, so both get and remove
        // return null for any id.
        return null;
    }

    @Override
    public void addClientMediaSession(String sessionId, MediaSession session) {
    }

    @Override
    public MediaSession removeClientMediaSession(String sessionId) {
        return null;
    }

    @Override
    public void setSipDumpProcess(Process sipDumpProcess) {
    }

    @Override
    public void release() {
    }

    @Override
    public List<String> getMediaProviders() {
        // Null rather than an empty list, and setMediaProviders stores nothing, so this never
        // changes.
        return null;
    }

    @Override
    public void setMediaProviders(List<String> mediaProviders) {
    }

    @Override
    public CallbackHandler getCallbackHandler() {
        return null;
    }

    @Override
    public IClient getWSTransport() {
        return null;
    }

    @Override
    public void setWSTransport(IClient iClient) {
    }

    @Override
    public boolean isApiVersion2() {
        return false;
    }

    @Override
    public WCSClient getWCSClient() {
        // Returns this instance itself, so callers unwrapping a WCSClient end up back here.
        return this;
    }

    @Override
    public MediaConfig getMediaConfig() {
        // A new MediaConfig on each call with width and height 0. Its own ClientConfig has login
        // mockLogin and is not the instance's clientConfig, so changes made through
        // getClientConfig do not show up here.
        MediaConfig mediaConfig = new MediaConfig();
        mediaConfig.setWidth(0);
        mediaConfig.setHeight(0);
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.setLogin("mockLogin");
        mediaConfig.setClientConfig(clientConfig);
        return mediaConfig;
    }

    @Override
    public void callbackHold(String streamName, Boolean hold) {

    }

    @Override
    public void notifyAudioCodec(String mediaSession, String codec) {
    }

    @Override
    public void notifyVideoFormat(VideoFormat videoFormat, String mediaSession) {}

    @Override
    public void notifyRecordComplete(RecordReport recordReport) {
    }

    @Override
    public boolean playAudio(String flashStream, Codec codec, byte[] data, long timecode, long sequence) {
        // Reports success for every packet even though the data is discarded.
        return true;
    }

    @Override
    public void playAudio(AudioDataChunk dataChunk) {
    }

    @Override
    public void lostAudioPacket(int samples) {
    }

    @Override
    public void playVideo(String flashStream, Codec codec, byte[] data, boolean keyFrame, long timecode, Integer frameType, long sequence) {
    }

    @Override
    public void playVideo(String flashStream, RtpPacket rtpPacket, IVideoStreamProfile profile) {
    }

    @Override
    public void playVideo(AbstractDepacketizer depacketizer) {
    }

    @Override
    public void notifyControlPacket(RtcpPacket controlPacket) {
    }

    @Override
    public void notifyAudioTime(TimePair timePair) {
    }

    @Override
    public void notifyVideoTime(TimePair timePair) {
    }

    @Override
    public void setSessionDebug(boolean b) {

    }

    @Override
    public boolean isSessionDebugEnabled() {
        // False regardless of setSessionDebug, which stores nothing.
        return false;
    }

    @Override
    public SessionDebugListener getSessionDebugListener( ) {
        return null;
    }

    @Override
    public void setSessionDebugListener(SessionDebugListener sessionListener) {

    }

    @Override
    public Connection getConnection() {
        // A new empty Connection per call, so changes made to a returned Connection are not seen
        // by later calls.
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
    public void onVideoOrientation(String streamId, int angle) {
        
    }

    @Override
    public void forceLoggerLevel(Level level) {

    }

    @Override
    public void relaxLoggerLevel() {

    }

    @Override
    public boolean isLoggerLevelForced() {
        // False even after forceLoggerLevel, which does nothing.
        return false;
    }

    @Override
    public boolean addMediaSession(MediaSession session) {
        // Returns false and keeps nothing, so removeMediaSession has nothing to remove.
        return false;
    }

    @Override
    public void stopInternal() {

    }

    @Override
    public void removeMediaSession(MediaSession session) {

    }

    @Override
    public void setH264CodecExtraData(byte[] telemetry, RtpVideoConfig rtpVideoConfig) {

    }

    @Override
    public boolean isUsed() {
        // Always false; setMediaSession stores nothing that could change it.
        return false;
    }

    @Override
    public void setMediaSession(MediaSession mediaSession) {

    }

}
