/*
 * Minimal MediaSession for tests that owns one mock video context and one mock audio session and
 * forwards incoming media to its media client. Construction stores the client first, then builds
 * both sub-sessions with this session as their parent. routeIncomingAudio and routeIncomingVideo
 * pass data on to the client's playAudio and playVideo. Apart from the id and the sub-sessions,
 * the stream is the only value that can be set and read back; almost every other method returns
 * null, false, zero or nothing, so callers must handle those values.
 */
package com.norvanix.media.test.mock;

import com.norvanix.relay.tcp.TcpRelaySession;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionState;
import com.norvanix.media.session.MediaContext;
import com.norvanix.media.session.quality.StreamQualityInfo;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.sync.MediaSynchronization;
import com.norvanix.media.sync.RtpStreamContext;
import com.norvanix.media.sdp.SdpContext;
import com.norvanix.media.sdp.SdpOptions;
import com.norvanix.media.sdp.SdpRequest;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.CodecSet;
import com.norvanix.media.listener.MediaSessionListener;
import com.norvanix.media.output.avcc.CustomAvccRelay;
import com.norvanix.media.output.ffmpeg.CommonFileRecorderThread;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.recorder.RecordFileNameProvider;
import com.norvanix.media.utils.pacer.OutputPacer;
import com.norvanix.media.utils.RtpInBuffer;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.agent.exception.AgentException;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.call.sdp.SdpCreationException;
import com.norvanix.media.negotiation.RemoteSdpException;
import com.norvanix.transport.packet.RtpPacket;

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

    private MediaClient client;
    private Stream stream;
    /**
     * A random UUID chosen at construction and never changed, so getId returns the same value on
     * each call and separate mocks practically never share an id.
     */
    private String id = UUID.randomUUID().toString();
    /**
     * Typed as the general MediaContext; the constructor sets it to a MockVideoSession, or leaves
     * it null if that constructor throws.
     */
    private MediaContext videoSession;
    private AudioSession audioSession;


    public MockMediaSession(MediaClient client) {
        // Stored before the sub-sessions are built, so any call they make back into getMediaClient
        // from their constructors already sees the client.
        this.client = client;

        // Each sub-session is built in its own try block, so a failure in one is printed and
        // leaves only that field null while the other is still created.
        try {
            videoSession = new MockVideoSession(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            audioSession = new MockAudioSession(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public Agent getAgent() {
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void onIncomingAudio(AudioDataChunk audioDataChunk) {

    }

    @Override
    public void onOutgoingAudio(AudioDataChunk audioDataChunk) {

    }

    @Override
    public void onIncomingVideo(MediaFrame mediaFrame) {

    }

    @Override
    public void onOutgoingVideo(MediaFrame mediaFrame) {

    }

    @Override
    public void receivedSendBitrateStat(int i) {

    }

    @Override
    public StreamQualityInfo getStreamQualityInfo() {
        return null;
    }

    @Override
    public boolean isHls() {
        return false;
    }

    @Override
    public void setHls(boolean b) {

    }

    @Override
    public boolean isTransponder() {
        return false;
    }

    @Override
    public void setTransponder(boolean b) {

    }

    @Override
    public CodecSet getCodecs() {
        return null;
    }

    @Override
    public SessionDescription createLocalSdp(SdpRequest sdpRequest, SdpContext sdpContext, SdpOptions sdpOptions) throws SdpCreationException, IOException, AgentException {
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
    public List<AudioCodec> setRemoteSDP(String s, boolean b, boolean b1) throws ParseException, SdpException, RemoteSdpException, IOException, AgentException {
        return null;
    }

    @Override
    public void onSecondSdpReceived() throws AgentException, IOException {

    }

    @Override
    public void setRequestedVideoResolution(int i, int i1) {

    }

    @Override
    public void setRequestedVideoBitrate(long l, boolean b) {

    }

    @Override
    public void setRequestedVideoBitrate(long l, long l1, boolean b) {

    }

    @Override
    public void setRequestedVideoQuality(int i) {

    }

    @Override
    public void startInjectSound(String s, Boolean aBoolean) throws FileNotFoundException {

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
    public void injectStream(String s) throws Exception {

    }

    @Override
    public void terminateInjectStream() {

    }

    /**
     * Does nothing: stopping does not release the sub-sessions, and isTerminated keeps returning
     * false.
     */
    @Override
    public void stop() {

    }

    @Override
    public void startMetricRecord(int i) throws IOException {

    }

    @Override
    public void stopMetricRecord() throws IOException {

    }

    @Override
    public FileRecorder reInitFileRecorder() {
        return null;
    }

    @Override
    public FileRecorder createFileRecorder(FileRecordConfig fileRecordConfig) {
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
    public void notifyFFOutputWriterError(Exception e, boolean b) {

    }

    @Override
    public void processStreamEvent(StreamEvent streamEvent) {

    }

    @Override
    public IFFHLSOutputWriter getHlsOutputWriter() {
        return null;
    }

    @Override
    public MediaSynchronization getSynchronization(String s) {
        return null;
    }

    @Override
    public RtpStreamContext getSynchronization() {
        return null;
    }

    @Override
    public boolean isRtmpMedia() {
        return false;
    }

    @Override
    public boolean isInitialized() {
        // The mock never reports itself initialized, in progress or controlling; preInitialize
        // below does nothing, so these stay false.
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
        // May be null if the MockAudioSession constructor threw.
        return audioSession;
    }

    @Override
    public MediaContext getVideoSession() {
        return videoSession;
    }

    @Override
    public List<MediaContext> getVideoSessions() {
        // A failed video context gives an empty list instead of a list holding null; otherwise the
        // list has one element, so callers iterating it see at most one context.
        if (videoSession == null) {
            return Collections.emptyList();
        }

        // A new list is built on each call, so changes a caller makes to it don't touch the
        // session's field.
        List<MediaContext> list = new ArrayList<>(1);
        list.add(videoSession);

        return list;
    }

    @Override
    public String getRemoteHostAddress() {
        return null;
    }

    @Override
    public void addSessionEventListener(MediaSessionListener mediaSessionListener) {

    }

    @Override
    public Collection<MediaSessionListener> getSessionEventListeners() {
        return null;
    }

    @Override
    public MediaClient getMediaClient() {
        // The client given to the constructor; the routing methods below go through this getter.
        return client;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public String getAttribute(String s) {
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
    public RecordFileNameProvider getRecordable() {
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

    @Override
    public long getRtpActivityTimeout() {
        // A zero timeout, matching the two activity checks above, which are both false.
        return 0;
    }

    @Override
    public boolean isHolded() {
        return false;
    }

    @Override
    public void setHolded(boolean b) {

    }

    @Override
    public Stream getStream() {
        return stream;
    }

    @Override
    public void setStream(Stream stream) {
        // Besides the id and the sub-sessions, this is the only state the mock keeps; getStream
        // returns whatever was set last, or null before any call.
        this.stream=stream;
    }

    @Override
    public SipCallImpl getSipCall() {
        return null;
    }

    @Override
    public void setSipCall(SipCallImpl sipCall2) {

    }

    @Override
    public boolean isRecord() {
        return false;
    }

    @Override
    public void setRecord(boolean b) {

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
    public void setOwner(String s) {

    }

    @Override
    public boolean suspendTcpRelaySession(boolean b) {
        return false;
    }

    @Override
    public void setRtmpUrl(String s) {

    }

    @Override
    public void setRtmpStream(String s) {

    }

    @Override
    public StreamingMediaClient getSecondaryMediaClient() {
        return null;
    }

    @Override
    public boolean isSipCall() {
        return false;
    }

    @Override
    public long getTimeStarted() {
        return 0;
    }

    @Override
    public long getTimeEnded() {
        return 0;
    }

    @Override
    public String[] getRecordedFiles() {
        // An empty array rather than null, so callers can loop over it without a null check.
        return new String[0];
    }

    @Override
    public String getSipMediaStreamName() {
        return null;
    }

    @Override
    public void setSipMediaStreamName(String s) {

    }

    @Override
    public boolean hasAudio() {
        // Fixed false, whatever sub-sessions exist and whatever the advertised flags below return
        // (they are fixed true).
        return false;
    }

    @Override
    public boolean hasVideo() {
        return false;
    }

    @Override
    public RtpInBuffer getRtpInBuffer() {
        return null;
    }

    @Override
    public void applyMetricFilter(HashMap<MetricType, AtomicInteger> hashMap) {

    }

    @Override
    public IceMediaStream getOrCreateStream(String s, boolean b, int i) throws IOException {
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
        // No state object is kept, so callers get null here rather than a SessionState.
        return null;
    }

    /**
     * Ignores all its arguments: the constructor fully sets up the session, and it keeps its first
     * client even if a different one is passed here.
     */
    @Override
    public void preInitialize(MediaClient mediaClient, String s, boolean b, boolean b1, SipUserAgent sipUserAgent, CodecSet codecSet, RecordFileNameProvider recordFileNameProvider, boolean b2, boolean b3, boolean b4, List<VideoStreamProfile> list) throws Exception {

    }

    @Override
    public void routeIncomingAudio(AudioSession audioSession, AudioCodec audioCodec, byte[] bytes, long l, long l1) {
        // Forwards the audio bytes and both long values unchanged to the client's playAudio,
        // tagged with the id of the given audio session rather than this session's id.
        this.getMediaClient().playAudio(audioSession.getId(), audioCodec, bytes, l, l1);
    }

    @Override
    public void routeIncomingVideo(MediaContext mediaContext, RtpPacket rtpPacket, String s) {
        // Forwards the packet to the client tagged with the context's id. The string argument is
        // ignored and the stream profile is passed as null, so the client's playVideo must accept
        // a null profile.
        this.getMediaClient().playVideo(mediaContext.getId(), rtpPacket,null);
    }

    @Override
    public OutputPacer<RtpPacket, MediaFrame> getOutputPacer() {
        return null;
    }

    @Override
    public boolean audioComponentWasAdvertised() {
        // Always true, as is videoComponentWasAdvertised, so code that checks for an advertised
        // component treats both audio and video as present.
        return true;
    }

    @Override
    public boolean videoComponentWasAdvertised() {
        return true;
    }

    @Override
    public int getActiveMediaComponentsValue() {
        // Zero no matter which sub-sessions exist.
        return 0;
    }
}
