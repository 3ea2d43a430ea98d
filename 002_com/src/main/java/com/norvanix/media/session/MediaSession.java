/*
 * Declares the contract of a media session: the ICE agent and streams, local and remote SDP
 * negotiation, audio and video sub-sessions, recording, HLS output, injection, metrics and stream
 * metadata. Helpers in this package reach the session only through this interface.
 * CdnStreamListener reads its stream, MediaOutput reads the stream, client, codecs and id to name
 * recordings, and MetricRecorder reads the audio and video sessions for statistics. In the
 * composite test, a session is prepared with preInitializeComposite and then negotiated with
 * createLocalSdp and setRemoteSDP. Default methods let implementations without HLS, composite or
 * bundle support leave those members alone.
 */
package com.norvanix.media.session;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.relay.tcp.TcpRelaySession;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.recorder.RecordNameProvider;
import com.norvanix.media.error2.MediaException;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.sync.SynchronizationComponent;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.ice.stats.StreamInfo;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.output.avcc.CustomAvccRelay;
import com.norvanix.media.output.ffmpeg.CommonFileRecorderThread;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.session2.OfferDescriptionConfig;
import com.norvanix.media.utils.RtpInBuffer;
import com.norvanix.media.utils.pacing.AvPacer;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.operations.exception.DebugException;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.call.error.ProtocolException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.ice4j.ice.Agent;
import org.ice4j.ice.IceMediaStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface MediaSession {

    /**
     * Interface fields are implicitly public static final, so this prefix and the logger below are
     * constants shared by every implementation.
     */
    public static final String CLIENT_SESSION_ID_PREFIX = "CLIENT-";

    static final Logger mediaSessionErrorLog = LoggerFactory.getLogger("MediaSessionError");

    Agent getAgent();

    /**
     * The id appears in the metrics CSV path built by MetricRecorder and in the fallback record
     * name built by MediaOutput.
     */
    String getId();

    void onIncomingAudio(AudioDataChunk audioChunk);

    void onOutgoingAudio(AudioDataChunk audioChunk);

    void onIncomingVideo(AbstractDepacketizer depacketizer);

    void onOutgoingVideo(AbstractDepacketizer depacketizer);

    void receivedSendBitrateStat(int timeAndBytes);

    StreamInfo getStreamQualityInfo();

    boolean isHls();

    void setHls(boolean isHls);

    boolean isTransponder();

    void setTransponder(boolean isTransponder);

    Codecs getCodecs();

    /**
     * The composite test calls this once on each side. The subscriber calls it first with recvonly
     * configs, and the publisher calls it after applying that SDP, with sendonly configs. Both
     * pass null as the sent offer.
     */
    SessionDescription createLocalSdp(AnswerDescriptionConfig receivedOffer, MediaDescriptionConfig receivedMediaConfig, OfferDescriptionConfig sentOffer) throws ProtocolException, IOException, PortAllocationException;

    SessionDescription getLocalSessionDescription();

    SessionDescription getSessionDescription();

    boolean isWCSCall();

    boolean useAVGenerator();

    /**
     * The composite test applies SDP text produced by createLocalSdp on the other session, with
     * conversionEnabled false on both sides.
     */
    List<Codec> setRemoteSDP(String remoteSdp, boolean fromSip, boolean conversionEnabled) throws ParseException, SdpException, MediaException, IOException, PortAllocationException;

    void onSecondSdpReceived() throws PortAllocationException, IOException;

    void setRequestedVideoResolution(int requestedWidth,int requestedHeight);

    void setRequestedVideoBitrate(long requestedBitrate, boolean forceVideoBitrate);

    /**
     * The default does nothing, so an implementation that doesn't override this silently ignores
     * audio bitrate requests.
     */
    default void setRequestedAudioBitrate(int audioBitrate) {}

    /**
     * Overload that takes a minimum and a maximum bitrate instead of a single value.
     */
    void setRequestedVideoBitrate(long minRequestedBitrate, long maxRequestedBitrate, boolean forceVideoBitrate);

    void setRequestedVideoQuality(int qualityLevel);

    void startInjectSound(String fileName, Boolean injectSoundOntoRecordStream) throws FileNotFoundException;

    void stopInjectSound();

    boolean isSoundInjecting();

    boolean isStreamInjecting();

    void injectStream(String streamName) throws Exception;

    void terminateInjectStream();

    void stop();

    void startMetricRecord(int intervalMillis) throws IOException, DebugException;

    void stopMetricRecord() throws IOException;

    FileRecorder reInitFileRecorder();

    FileRecorder createFileRecorder(FileRecordConfig config);

    CommonFileRecorderThread getRecorderThread();

    void setNewRecorderThread();

    FileRecorder getFileRecorder();

    void notifyFFOutputWriterError(Exception e, boolean b);

    /**
     * The default HLS members return null or an immutable empty set and ignore the setters, so
     * callers get no writer from a session that doesn't override them.
     */
    default IFFHLSOutputWriter getHlsOutputWriter(){return null;};

    default IFFHLSOutputWriter getHlsOutputWriter(IVideoStreamProfile profile) {
        return null;
    };

    default Set<IFFHLSOutputWriter> getHlsOutputWriters() { return Collections.emptySet(); };

    default void setHlsOutputWriter(IFFHLSOutputWriter outputWriter){};

    default void setHlsOutputWriters(Map<IVideoStreamProfile, IFFHLSOutputWriter> outputWriters) {};

    SynchronizationComponent getSynchronization(String streamId);

    SessionSynchronizer getSynchronization();

    boolean isRtmpMedia();

    boolean isInitialized();

    boolean isInProgress();

    boolean isControlling();

    AudioSession getAudioSession();

    /**
     * MediaOutput treats a null result, or a video session whose SDP state is inactive, as having
     * no video when it picks a file extension.
     */
    VideoSession getVideoSession();

    List<VideoSession> getVideoSessions();

    String getRemoteHostAddress();

    void addSessionEventListener(SessionListener listener);

    Collection<SessionListener> getSessionEventListeners();

    /**
     * MediaOutput reads the client id and login through this client when it fills the {sessionId}
     * and {login} tokens, and the login also goes into its fallback record name.
     */
    MediaClient getMediaClient();

    boolean isTerminated();

    String getAttribute(String videoQosStats);

    boolean isRtc();

    boolean isFlashStreaming();

    RecordNameProvider getRecordable();

    boolean isAudioRtpAcivityEnabled();

    boolean isVideoRtpActivityEnabled();

    long getRtpActivityTimeout();

    boolean isHolded();

    void setHolded(boolean isHolded);

    /**
     * CdnStreamListener treats a null stream as unpublished. MediaOutput reads the stream's name
     * and media session id for the {streamName} and {mediaSessionId} tokens.
     */
    Stream getStream();

    void setStream(Stream stream);

    SipCallImpl getSipCall();

    void setSipCall(SipCallImpl sipCall);

    boolean isRecord();

    void setRecord(boolean isRecord);

    String getMediaProvider();

    String getOwner();

    void setOwner(String owner);

    boolean suspendTcpRelaySession(boolean b);

    void setRtmpUrl(String rtmpUrl);

    void setRtmpStream(String rtmpStream);

    StreamingMediaClient getSecondaryMediaClient();

    boolean isSipCall();

    long getTimeStarted();

    long getTimeEnded();

    String[] getRecordedFiles();

    String getSipMediaStreamName();

    void setSipMediaStreamName(String sipMediaStreamName);

    boolean hasAudio();

    boolean hasVideo();

    RtpInBuffer getRtpInBuffer();

    /**
     * Defaults to false for implementations that don't override it.
     */
    default boolean isBundle(){ return false;};

    void applyMetricFilter(HashMap<MetricType, AtomicInteger> metricFilter);

    IceMediaStream getOrCreateStream(String media, boolean controlling, int ports) throws IOException;

    TcpRelaySession getTcpRelaySession();

    CustomAvccRelay getCustomAvccRelay();

    long getTimeCreated();

    /**
     * Reports one of NEW, PRE_INITIALIZED or INITIALIZED.
     */
    SessionState getState();

    void preInitialize(MediaClient client, String absoluteStreamName, boolean hasAudio, boolean hasVideo,
                       SipUserAgent sipGateway, Codecs codecs, RecordNameProvider recordable, boolean needsRelayOutput,
                       boolean cdnTransponder, boolean sendExtensiveEventMessages, List<VideoStreamProfile> videoProfiles) throws Exception;

    /**
     * The default throws a checked Exception naming the concrete class, so composite setup
     * succeeds only on implementations that override it.
     */
    default void preInitializeComposite(MediaClient client, Codecs codecs, List<VideoStreamProfile> profiles,
                                        boolean sendExtensiveEventMessages) throws Exception {
        throw new Exception("Composite media session not supported with " + this.getClass().getName());
    }

    /**
     * Defaults to 0 for implementations that don't override it.
     */
    default int getSynchronizationDeviation() {
        return 0;
    }

    AvPacer<RtpPacket, AbstractDepacketizer> getOutputPacer();

    void routeIncomingAudio(AudioSession audio, Codec currentCodec, byte[] audioPayloadData, long timestamp, long localTs);

    void routeIncomingVideo(VideoSession videoSession, RtpPacket currentPacket, String videoStreamId);

    boolean audioComponentWasAdvertised();

    boolean videoComponentWasAdvertised();

    int getActiveMediaComponentsValue();

    /**
     * Uses the secondary client when one is present and falls back to the primary client
     * otherwise.
     */
    default MediaClient getPriorityMediaClient() {
        return (getSecondaryMediaClient()!=null) ? getSecondaryMediaClient() : getMediaClient();
    }
}
