/*
 * Adapts the SDK client base class to a SIP trunk leg with no Flash client. The constructor wires
 * a SipTrunkCallbackHandler and a SipTrunkClient carrying the same client ID, plus a zero-size
 * media config. The softphone is injected afterwards through setSoftphone, because the factory
 * needs this client first. Media playback, RTCP and timing callbacks are empty, playAudio reports
 * false, and release logs before delegating to the base class.
 */
package com.norvanix.sip.trunk;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.sync.TimePair;
import com.norvanix.sdk.client.AbstractWCSClient;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.rtmfp.client.FlashClient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipTrunkWCSClient extends AbstractWCSClient {

    private static final Logger LOG = LoggerFactory.getLogger("SipTrunkWCSClient");

    private ClientConfig config;
    private CallbackHandler callbackHandler;
    private ISoftphone softphone;
    private IClient client;
    private String clientId;
    private MediaConfig mediaConfig;
    private Connection connection;

    public SipTrunkWCSClient(String clientId, ClientConfig config, SipTrunk trunk) {
        super(config);
        this.clientId = clientId;
        this.config = config;
        // The handler reads its logger from this client at construction, after super(config) has
        // run, and later calls getSoftphone to answer calls.
        callbackHandler = new SipTrunkCallbackHandler(this, trunk);
        client = new SipTrunkClient(clientId);
        mediaConfig = new MediaConfig();
        mediaConfig.setClientConfig(config);
        // Width and height are both set to zero, and no other media dimensions are configured
        // here.
        mediaConfig.setWidth(0);
        mediaConfig.setHeight(0);
        LOG.info("Create client " + this);
    }

    @Override
    public ISoftphone getSoftphone() {
        // Null until setSoftphone is called; SipTrunk calls it right after the factory builds the
        // softphone.
        return softphone;
    }

    public void setSoftphone(ISoftphone softphone) {
        this.softphone = softphone;
    }

    @Override
    public IClient getClient() {
        return client;
    }

    @Override
    public FlashClient getFlashClient() {
        return null;
    }

    @Override
    public void setFlashClient(FlashClient flashClient) {
    }

    @Override
    public void setClientAndSendNotification(IClient iClient) {
    }

    @Override
    public ClientConfig getClientConfig() {
        return config;
    }

    @Override
    public void setSipDumpProcess(Process process) {
    }

    @Override
    public List<String> getMediaProviders() {
        // A new list is built on each call, so callers may change it; setMediaProviders ignores
        // its argument, so the result is always just WebRTC.
        List<String> list = new ArrayList<>();
        list.add("WebRTC");
        return list;
    }

    @Override
    public void setMediaProviders(List<String> list) {
    }

    @Override
    public CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    @Override
    public Connection getConnection() {
        // Created on first use and then reused; outbound proxy d, port 5060 and client ID c give
        // session ID /d:5060/c. SipTrunk sets the outbound proxy to its domain and the port to its
        // remote port.
        if (connection == null) {
            connection = new Connection();
            connection.setSessionId("/" + config.getOutboundProxy() + ":" + config.getPort() + "/" + clientId);
        }
        return connection;
    }

    @Override
    public WCSClient getWCSClient() {
        return this;
    }

    @Override
    public MediaConfig getMediaConfig() {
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
    public boolean playAudio(String s, Codec codec2, byte[] bytes, long l, long l1) {
        // Returning false reports that no audio was played.
        return false;
    }

    @Override
    public void lostAudioPacket(int i) {
    }

    @Override
    public void playVideo(String s, Codec codec2, byte[] bytes, boolean b, long l, Integer integer, long l1) {
    }

    @Override
    public void playVideo(String s, RtpPacket rtpPacket, IVideoStreamProfile iVideoStreamProfile) {
    }

    @Override
    public void playVideo(AbstractDepacketizer abstractDepacketizer) {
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
    public void release() {
        LOG.info("Release client " + this);
        // Logs first, then delegates; finish in the callback handler calls this before
        // SipTrunk.releaseClient releases the callee's softphone.
        super.release();
    }
}
