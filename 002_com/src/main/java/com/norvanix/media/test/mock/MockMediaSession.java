/*
 * Stands in for a media session in tests by answering the MediaSession contract with fixed
 * defaults, keeping only a random id, the owning MediaClient, an optional Stream and one
 * MockVideoSession built around itself. Most calls do nothing or return null, false, zero or an
 * empty array, so callers see a session with nothing active. The two routing methods are the only
 * path that moves data: they pass audio or video handed to the session on to the owning client's
 * play methods, keyed by the id of the audio or video session it came from.
 */
package com.norvanix.media.test.mock;

import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.media.ice.stats.StreamInfo;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.recorder.RecordNameProvider;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.session2.OfferDescriptionConfig;
import com.norvanix.media.session.SessionState;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.error2.MediaException;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.sync.SynchronizationComponent;
import com.norvanix.media.utils.pacing.AvPacer;
import com.norvanix.media.output.avcc.CustomAvccRelay;
import com.norvanix.media.output.ffmpeg.CommonFileRecorderThread;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.relay.tcp.TcpRelaySession;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.call.error.ProtocolException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.ice4j.ice.Agent;
import org.ice4j.ice.IceMediaStream;

public class MockMediaSession implements MediaSession {
    /**
     * Drawn once per instance, so each mock session keeps one id for its lifetime, returned by
     * getId.
     */
    private String id = UUID.randomUUID().toString();
    /**
     * Held only for getStream and setStream; null until setStream is called.
     */
    private Stream stream;
    /**
     * Built once in the constructor; stays null if building it threw, which getVideoSession and
     * getVideoSessions both reflect.
     */
    private VideoSession videoSession;
    /**
     * Stored as given and reached by the routing methods through getMediaClient.
     */
    private MediaClient client;
    /**
     * The client is stored before the video session is built, so it is already set when
     * MockVideoSession receives this session.
     */
    public MockMediaSession(final MediaClient client){
        this.client = client;
        // Any exception from building the video session is printed and swallowed, leaving
        // videoSession null instead of failing construction.
        try {
            videoSession = new MockVideoSession(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No ICE agent exists here; like the other getters that return null (codecs, SDPs, recorders,
     * synchronizers, pacer), callers get no object to work with.
     */
    @Override
    public Agent getAgent() {
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The four media callbacks drop their input; nothing is buffered or counted.
     */
    @Override
    public void onIncomingAudio(AudioDataChunk audioDataChunk) {

    }

    @Override
    public void onOutgoingAudio(final AudioDataChunk audioDataChunk) {

    }

    @Override
    public void onIncomingVideo(final AbstractDepacketizer depacketizer) {

    }

    @Override
    public void onOutgoingVideo(final AbstractDepacketizer depack) {

    }

    @Override
    public void receivedSendBitrateStat(final int bitrateStat) {

    }

    @Override
    public StreamInfo getStreamQualityInfo() {
        return null;
    }

    /**
     * HLS and transponder flags are not stored: the setters discard the value and both getters
     * return false.
     */
    @Override
    public boolean isHls() {
        return false;
    }

    @Override
    public void setHls(final boolean hls) {

    }

    @Override
    public boolean isTransponder() {
        return false;
    }

    @Override
    public void setTransponder(final boolean transponder) {

    }

    @Override
    public Codecs getCodecs() {
        return null;
    }

    /**
     * No SDP negotiation happens: createLocalSdp and setRemoteSDP return null, and none of their
     * declared checked exceptions is thrown here.
     */
    @Override
    public SessionDescription createLocalSdp(final AnswerDescriptionConfig config, final MediaDescriptionConfig mediaDescriptionConfig, final OfferDescriptionConfig sdpOfferConfig) throws ProtocolException, IOException, PortAllocationException {
        return null;
    }

    @Override
    public SessionDescription getLocalSessionDescription() {
        return null;
    }

    @Override
    public SessionDescription getSessionDescription() {
        return null;
    }

    @Override
    public boolean isWCSCall() {
        return false;
    }

    @Override
    public boolean useAVGenerator() {
        return false;
    }

    @Override
    public List<Codec> setRemoteSDP(final String remoteSdp, final boolean b, final boolean b2) throws ParseException, SdpException, MediaException, IOException, PortAllocationException {
        return null;
    }

    @Override
    public void onSecondSdpReceived() throws PortAllocationException, IOException {

    }

    /**
     * Requested resolution, bitrate and quality values are ignored by all four setters.
     */
    @Override
    public void setRequestedVideoResolution(final int i, final int i2) {

    }

    @Override
    public void setRequestedVideoBitrate(final long l, final boolean b) {

    }

    @Override
    public void setRequestedVideoBitrate(final long l, final long l1, final boolean b) {

    }

    @Override
    public void setRequestedVideoQuality(final int i) {

    }

    /**
     * Sound and stream injection never start, so both injecting queries return false.
     */
    @Override
    public void startInjectSound(final String s, final Boolean aBoolean) throws FileNotFoundException {

    }

    @Override
    public void stopInjectSound() {

    }

    @Override
    public boolean isSoundInjecting() {
        return false;
    }

    @Override
    public boolean isStreamInjecting() {
        return false;
    }

    @Override
    public void injectStream(final String s) throws Exception {

    }

    @Override
    public void terminateInjectStream() {

    }

    /**
     * Does nothing, so isTerminated keeps returning false after stop.
     */
    @Override
    public void stop() {

    }

    @Override
    public void startMetricRecord(final int i) throws IOException {

    }

    @Override
    public void stopMetricRecord() throws IOException {

    }

    /**
     * No recording support: the recorder, recorder thread and HLS writer getters return null and
     * setNewRecorderThread does nothing.
     */
    @Override
    public FileRecorder reInitFileRecorder() {
        return null;
    }

    @Override
    public FileRecorder createFileRecorder(final FileRecordConfig fileRecordConfig) {
        return null;
    }

    @Override
    public CommonFileRecorderThread getRecorderThread() {
        return null;
    }

    @Override
    public void setNewRecorderThread() {

    }

    @Override
    public FileRecorder getFileRecorder() {
        return null;
    }

    @Override
    public void notifyFFOutputWriterError(final Exception e, final boolean b) {

    }

    @Override
    public IFFHLSOutputWriter getHlsOutputWriter() {
        return null;
    }

    @Override
    public SynchronizationComponent getSynchronization(final String s) {
        return null;
    }

    @Override
    public SessionSynchronizer getSynchronization() {
        return null;
    }

    @Override
    public boolean isRtmpMedia() {
        return false;
    }

    /**
     * Lifecycle queries report a session that is neither initialized, in progress nor controlling;
     * getState returns null.
     */
    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public boolean isInProgress() {
        return false;
    }

    @Override
    public boolean isControlling() {
        return false;
    }

    @Override
    public AudioSession getAudioSession() {
        return null;
    }

    /**
     * Returns the session built by the constructor, or null if building it failed.
     */
    @Override
    public VideoSession getVideoSession() {
        return videoSession;
    }

    /**
     * Wraps the single video session in a new one-element ArrayList on each call, so callers may
     * change the list without touching this session; after a failed construction the immutable
     * empty list is returned.
     */
    @Override
    public List<VideoSession> getVideoSessions() {
        if (videoSession == null) {
            return Collections.emptyList();
        } else {
            ArrayList<VideoSession> res = new ArrayList<>(1);
            res.add(videoSession);
            return res;
        }
    }

    @Override
    public String getRemoteHostAddress() {
        return null;
    }

    /**
     * Listeners are not kept: adding one has no effect and getSessionEventListeners returns null,
     * not an empty collection.
     */
    @Override
    public void addSessionEventListener(final SessionListener sessionListener) {

    }

    @Override
    public Collection<SessionListener> getSessionEventListeners() {
        return null;
    }

    @Override
    public MediaClient getMediaClient() {
        return client;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public String getAttribute(final String s) {
        return null;
    }

    @Override
    public boolean isRtc() {
        return false;
    }

    @Override
    public boolean isFlashStreaming() {
        return false;
    }

    @Override
    public RecordNameProvider getRecordable() {
        return null;
    }

    @Override
    public boolean isAudioRtpAcivityEnabled() {
        return false;
    }

    @Override
    public boolean isVideoRtpActivityEnabled() {
        return false;
    }

    /**
     * Zero timeout, with both RTP activity checks reported as disabled.
     */
    @Override
    public long getRtpActivityTimeout() {
        return 0;
    }

    @Override
    public boolean isHolded() {
        return false;
    }

    /**
     * Hold state is not stored; isHolded returns false whatever is set.
     */
    @Override
    public void setHolded(final boolean holded) {

    }

    /**
     * Returns the last value passed to setStream, or null before any.
     */
    @Override
    public Stream getStream() {
        return stream;
    }

    @Override
    public void setStream(final Stream stream) {
        this.stream = stream;
    }

    @Override
    public SipCallImpl getSipCall() {
        return null;
    }

    /**
     * The SIP call is discarded, so getSipCall returns null and isSipCall false.
     */
    @Override
    public void setSipCall(final SipCallImpl connectionCall) {

    }

    @Override
    public boolean isRecord() {
        return false;
    }

    @Override
    public void setRecord(final boolean record) {

    }

    @Override
    public String getMediaProvider() {
        return null;
    }

    @Override
    public String getOwner() {
        return null;
    }

    @Override
    public void setOwner(final String serverId) {

    }

    @Override
    public boolean suspendTcpRelaySession(final boolean b) {
        return false;
    }

    @Override
    public void setRtmpUrl(final String rtmpUrl) {

    }

    @Override
    public void setRtmpStream(final String stream) {

    }

    @Override
    public StreamingMediaClient getSecondaryMediaClient() {
        return null;
    }

    @Override
    public boolean isSipCall() {
        return false;
    }

    /**
     * Start, end and creation times are all zero.
     */
    @Override
    public long getTimeStarted() {
        return 0;
    }

    @Override
    public long getTimeEnded() {
        return 0;
    }

    /**
     * Empty array rather than null, so callers can iterate the result without a check.
     */
    @Override
    public String[] getRecordedFiles() {
        return new String[0];
    }

    @Override
    public String getSipMediaStreamName() {
        return null;
    }

    @Override
    public void setSipMediaStreamName(final String sipMediaStreamName) {

    }

    /**
     * Reports no audio or video, while audioComponentWasAdvertised and videoComponentWasAdvertised
     * return true.
     */
    @Override
    public boolean hasAudio() {
        return false;
    }

    @Override
    public boolean hasVideo() {
        return false;
    }

    @Override
    public com.norvanix.media.utils.RtpInBuffer getRtpInBuffer() {
        return null;
    }

    @Override
    public void applyMetricFilter(final HashMap<MetricType, AtomicInteger> hashMap) {

    }

    @Override
    public IceMediaStream getOrCreateStream(final String s, final boolean b, final int i) throws IOException {
        return null;
    }

    @Override
    public TcpRelaySession getTcpRelaySession() {
        return null;
    }

    @Override
    public CustomAvccRelay getCustomAvccRelay() {
        return null;
    }

    @Override
    public long getTimeCreated() {
        return 0;
    }

    @Override
    public SessionState getState() {
        return null;
    }

    /**
     * Accepts every argument but stores none; the client passed here does not replace the one
     * given to the constructor.
     */
    @Override
    public void preInitialize(final MediaClient mediaClient, final String s, final boolean b, final boolean b2, final SipUserAgent sipUserAgent, final Codecs codecs, final RecordNameProvider recordNameProvider, final boolean b3, final boolean b4, final boolean b5, final List<VideoStreamProfile> list) throws Exception {

    }

    /**
     * Forwards bytes, codec and both long values unchanged and in the same order to the owning
     * client's playAudio, tagged with the id of the given audio session.
     */
    @Override
    public void routeIncomingAudio(final AudioSession audioSession, final Codec codec2, final byte[] bytes, final long l, final long l2) {
        getMediaClient().playAudio(audioSession.getId(), codec2, bytes, l, l2);
    }

    /**
     * The parameter shadows the field, so the id sent is the argument's, not the constructor-built
     * session's; the string argument is not passed on and null goes in its place.
     */
    @Override
    public void routeIncomingVideo(final VideoSession videoSession, final RtpPacket rtpPacket, final String s) {
        getMediaClient().playVideo(videoSession.getId(), rtpPacket, null);
    }

    @Override
    public AvPacer<RtpPacket, AbstractDepacketizer> getOutputPacer() {
        return null;
    }

    /**
     * Both components report as advertised regardless of hasAudio and hasVideo.
     */
    @Override
    public boolean audioComponentWasAdvertised() {
        return true;
    }

    @Override
    public boolean videoComponentWasAdvertised() {
        return true;
    }

    @Override
    public int getActiveMediaComponentsValue() {
        return 0;
    }

}
