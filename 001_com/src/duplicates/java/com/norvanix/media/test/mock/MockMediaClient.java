package com.norvanix.media.test.mock;

import com.norvanix.transport.packet.ControlPacket;
import com.norvanix.transport.packet.RtpPacket;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.sync.MediaTime;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.rtp.frame.MediaFrame;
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

public class MockMediaClient implements WCSClient {

    private Logger log;
    private IClient client;
    /**
     * One instance shared by every mock client; getFlightRecorder always returns it.
     */
    public static final EmptyFlightRecorder emptyFlightRecorder = new EmptyFlightRecorder();
    private ClientConfig clientConfig = new ClientConfig();

    public MockMediaClient(String connectionId) {
        // The logger name includes the connection id, so each mock's output can be told apart;
        // getLogger returns this logger whatever name is asked for.
        this.log = LoggerFactory.getLogger("MockWcsClient-"+connectionId);
        // This is the initial client; setClientAndSendNotification may later replace it.
        this.client = new MockIClient(connectionId);
    }

    @Override
    public IFlightRecorder getFlightRecorder() {
        return emptyFlightRecorder;
    }

    @Override
    public Logger getLogger(String s) {
        return log;
    }

    @Override
    public void setLoggerLevel(Level level) {
    }

    @Override
    public Level getLoggerLevel() {
        // Returns null rather than a level, so callers comparing levels must check for null.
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
        // Never reports itself released, because release() below has no effect.
        return false;
    }

    @Override
    public void setClientAndSendNotification(IClient client) {
        // Only stores the client; getClient returns it afterwards.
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
        // Returns the same instance on each call, unlike getMediaConfig, which builds its own
        // ClientConfig.
        return this.clientConfig;
    }

    @Override
    public MediaSession getClientMediaSession(String s) {
        return null;
    }

    @Override
    public void addClientMediaSession(String s, MediaSession mediaSession) {

    }

    @Override
    public MediaSession removeClientMediaSession(String s) {
        return null;
    }

    @Override
    public void setSipDumpProcess(Process process) {

    }

    @Override
    public void release() {

    }

    @Override
    public List<String> getMediaProviders() {
        return null;
    }

    @Override
    public void setMediaProviders(List<String> list) {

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
    public void setWSTransport(IClient client) {

    }

    @Override
    public boolean isApiVersion2() {
        return false;
    }

    @Override
    public WCSClient getWCSClient() {
        // The mock is its own WCS client, so code that reaches the client through getWCSClient
        // gets this object.
        return this;
    }

    @Override
    public MediaConfig getMediaConfig() {
        // A fresh object on every call, with zero width and height and a new ClientConfig whose
        // login is "mockLogin". Changes a caller makes to it are not seen by later calls or by
        // getClientConfig.
        MediaConfig mediaConfig = new MediaConfig();
        mediaConfig.setWidth(0);
        mediaConfig.setHeight(0);
        ClientConfig c = new ClientConfig();
        c.setLogin("mockLogin");
        mediaConfig.setClientConfig(c);
        return mediaConfig;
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
    public boolean playAudio(String s, AudioCodec audioCodec, byte[] bytes, long l, long l1) {
        // Reports success without playing anything, so audio routing in tests goes on as if the
        // sample was accepted.
        return true;
    }

    @Override
    public void playAudio(AudioDataChunk audioDataChunk) {

    }

    @Override
    public void lostAudioPacket(int i) {

    }

    @Override
    public void playVideo(String s, AudioCodec audioCodec, byte[] bytes, boolean b, long l, Integer integer, long l1) {

    }

    /**
     * MockMediaSession.routeIncomingVideo calls this form with a null profile when its client is
     * this mock; the packet is discarded.
     */
    @Override
    public void playVideo(String s, RtpPacket rtpPacket, IVideoStreamProfile iVideoStreamProfile) {

    }

    @Override
    public void playVideo(MediaFrame mediaFrame) {

    }

    @Override
    public void notifyControlPacket(ControlPacket controlPacket) {

    }

    @Override
    public void notifyAudioTime(MediaTime mediaTime) {

    }

    @Override
    public void notifyVideoTime(MediaTime mediaTime) {

    }

    @Override
    public void setSessionDebug(boolean b) {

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
    public void setSessionDebugListener(SessionDebugListener sessionDebugListener) {

    }

    @Override
    public Connection getConnection() {
        // Returns a new, unconfigured Connection on each call; nothing is kept between calls.
        return new Connection();
    }

    @Override
    public void setAccessListIdentifier(String s) {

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
    public void setWsMediaSession(MediaSession mediaSession) {

    }

    @Override
    public void onVideoOrientation(String s, int i) {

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

    @Override
    public boolean addMediaSession(MediaSession mediaSession) {
        // Rejects every session, and removeMediaSession is a no-op, so the mock keeps no sessions.
        return false;
    }

    @Override
    public void stopInternal() {

    }

    @Override
    public void removeMediaSession(MediaSession mediaSession) {

    }

    @Override
    public void setH264CodecExtraData(byte[] bytes, RtpVideoConfig rtpVideoConfig) {

    }

    @Override
    public boolean isUsed() {
        return false;
    }

    @Override
    public void setMediaSession(MediaSession mediaSession) {

    }
}
