/*
 * Receives a published stream's audio and video, as raw payload buffers or as RTP packets, turns
 * video into frames through a codec-specific depacketizer, and fans both media out to subscribed
 * media sessions, mixers and recorders through one audio and one video processor. Every chunk and
 * frame passes through the stream injector, which may replace it or return null to drop it, before
 * it reaches the feeding session, the processors and the recorders. Processors are built lazily,
 * by init or on the first media to arrive, under a shared lock, and the depacketizer is rebuilt
 * whenever the incoming payload type selects a new codec. Delivered media also advertises the
 * stream to the CDN, at most once per client, and stopInternal halts the processors, notifies each
 * subscriber's listeners and detaches the sessions still attached.
 */
package com.norvanix.sdk.client;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IAudioStreamProfile;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.PlayerType;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mp4.MediaWriter;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.processing.AudioProcessor;
import com.norvanix.media.processing.LosslessVideoProcessor;
import com.norvanix.media.processing.MediaProcessor;
import com.norvanix.media.processing.VideoMultiProcessor;
import com.norvanix.media.processing.VideoProcessor;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.NullDepacketizer;
import com.norvanix.media.depacketizer.RtpDepacketizer;
import com.norvanix.media.rtp.depacketizer.avc.AvccDepacketizer;
import com.norvanix.media.rtp.depacketizer.avc.FlvDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.H264Depacketizer;
import com.norvanix.media.rtp.depacketizer.mpv.RtpMpvDepacketizer;
import com.norvanix.media.rtp.vp8.Vp8Depacketizer;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.distributor3.SnapshotListener;
import com.norvanix.media.sync.TimePair;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.media.utils.dump.DataSink;
import com.norvanix.media.utils.dump.LengthPrefixedWriter;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.server.CdnService;
import com.norvanix.sdk.client.exception.UnsupportedCodecException;
import com.norvanix.sdk.client.injector.FallthroughInjector;
import com.norvanix.sdk.client.injector.IStreamInjector;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.handler.wcs4.MixerAutoCreateIdentifier;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media client that depacketizes an incoming published stream and distributes it to subscribed media sessions.
 */
public class StreamingMediaClient implements MediaClient {
    private static final String LOGGER_NAME = "_com.norvanix.sdk.client.ThreadedStreamingMediaClient";
    private static final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);
    /**
     * Read once per instance; when true, audio and video sync times are rewritten by the
     * normalizer before use, and audio timecodes are recomputed from the normalized time.
     */
    private final boolean enableSyncTimeNormalizer = Settings.ENABLE_SYNC_TIME_NORMALIZER.getValue();
    /**
     * Per-client logger obtained from the WCS client; mainLog is the static, shared logger, and
     * its error lines also carry the stream name.
     */
    protected Logger log;
    /**
     * The session that publishes into this client; most methods dereference it, so setMediaSession
     * must run before init or any media arrives.
     */
    private MediaSession feedingSession;
    private RtpVideoConfig videoConfig;
    protected WCSClient wcsClient;
    /**
     * Subscribed sessions, backed by a concurrent map so media threads and add/remove callers can
     * use it together; callers that loop over it while it may change work on a copy.
     */
    private Set<MediaSession> mediaSessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private MediaProcessor<AudioSession, IAudioStreamProfile> audioProcessor;
    private MediaProcessor<VideoSession, IVideoStreamProfile> videoProcessor;
    private RtpDepacketizer videoDepacketizer;
    /**
     * Starts as a fallthrough injector; switchFrameInjector replaces it with whatever state the
     * current injector produces next.
     */
    private IStreamInjector streamInjector = new FallthroughInjector(this);
    /**
     * Incremented on each accepted addMediaSession, so it counts successful subscriptions rather
     * than reflecting the current size of mediaSessions.
     */
    private int subscribersCount = 0;
    /**
     * Volatile because the media paths read it without taking the lock, while stopInternal sets it
     * under the lock.
     */
    private volatile boolean stopped = false;
    /**
     * Guards processor creation, stop and session adds; initAudio and initVideo take it again when
     * called from init, which Java's reentrant monitors allow.
     */
    private final Object lock = new Object();
    private boolean initialized = false;
    private final boolean useMultiThreading;
    private final boolean isPrimary;
    /**
     * Created only when the normalizer setting is on; every use is guarded by the same flag, so it
     * stays null otherwise.
     */
    private SyncTimeNormalizer syncTimeNormalizer;
    /**
     * Hex text of a codec config buffer, held when debug logging was off so it can be logged once
     * debug is on; set back to null after logging.
     */
    private String lastAudioCodecConfig;
    private String lastVideoCodecConfig;
    /**
     * Set by notifyCDN after the first successful advertisement so the stream is announced only
     * once.
     */
    private boolean cdnNotified = false;
    /**
     * When true, video advertises the stream only on key frames and audio never does; when false,
     * any audio chunk or video frame can trigger it.
     */
    private final boolean CDN_ADVERTISE_STREAM_BY_KFRAME = Settings.CDN_ADVERTISE_STREAMS_BY_KFRAME.getValue();
    private IVideoStreamProfile streamingProfile;
    private DataSink dumper;
    /**
     * Kept so lostAudioPacket can synthesize replacement chunks from the latest chunk received.
     */
    private AudioDataChunk lastAudioDataChunk;
    /**
     * Extra recorders that receive every delivered audio chunk or video frame alongside the
     * processors.
     */
    private final Set<MediaWriter> multipleAudioRecorders = ConcurrentHashMap.newKeySet();
    private final Set<MediaWriter> multipleVideoRecorders = ConcurrentHashMap.newKeySet();

    public StreamingMediaClient(WCSClient wcsClient, boolean useMultiThreading, boolean isPrimary) {
        this.wcsClient = wcsClient;
        this.useMultiThreading = useMultiThreading;
        this.isPrimary = isPrimary;
        this.log = wcsClient.getLogger(LOGGER_NAME);
        // The normalizer is built before any media can arrive, since the play methods use it as
        // soon as the flag is set.
        if (enableSyncTimeNormalizer) {
            syncTimeNormalizer = new SyncTimeNormalizer(wcsClient);
        }
    }

    @Override
    public void init(IAudioStreamProfile profiles, List<IVideoStreamProfile> videoStreamProfiles) {
        // Both profile arguments are ignored; audio is set up before video, and initialized
        // becomes true even if the feeding session had no video yet, in which case the RTP
        // playVideo path creates the video processor later.
        synchronized (lock) {
            initAudio();
            initVideo();
            initialized = true;
        }
    }

    private void initVideo() {
        synchronized (lock) {
            // Video is set up only once, and only after the feeding session's RTP player exposes a
            // video config, because the depacketizer and processors are built from that config's
            // codec.
            if (videoProcessor == null && feedingSession.getVideoSession() != null && feedingSession.getVideoSession().getRtpVideoPlayer() != null && feedingSession.getVideoSession().getRtpVideoPlayer().getVideoConfig() != null) {
                videoConfig = feedingSession.getVideoSession().getRtpVideoPlayer().getVideoConfig();
                // Runs before any processor is built, so an unsupported codec throws here and
                // leaves videoProcessor null.
                initVideoDepacketizer();

                // The multi-processor setting wins over every other choice; otherwise the lossless
                // processor is tried, and the plain VideoProcessor is the fallback.
                if (Settings.VIDEO_PROCESSOR_MULTI_TEST.getValue()) {
                    videoProcessor = new VideoMultiProcessor(feedingSession.getVideoSession(), wcsClient, useMultiThreading, isPrimary, videoConfig);
                } else {
                    if (Settings.MIXER_LOSSLESS_VIDEO_PROCESSOR_ENABLED.getValue() && feedingSession.getStream() != null) {
                        try {
                            // Constructed only as a check that the stream name parses as a mixer
                            // auto-create identifier; if it throws, the catch below leaves
                            // videoProcessor null, so the plain processor is used.
                            new MixerAutoCreateIdentifier(feedingSession.getStream().getName());
                            videoProcessor = new LosslessVideoProcessor(feedingSession.getVideoSession(), wcsClient, useMultiThreading, isPrimary, videoConfig);
                        } catch (Exception ignored) {
                            //name can't be parsed
                        }
                    }
                    if (videoProcessor == null) {
                        videoProcessor = new VideoProcessor(feedingSession.getVideoSession(), wcsClient, useMultiThreading, isPrimary, videoConfig);
                    }
                }

                // Started inside the lock, so no other init call can see a processor that is not
                // yet running.
                videoProcessor.start();
            }
        }
    }

    private void initAudio() {
        synchronized (lock) {
            // Created only when the feeding session actually has an audio session; otherwise audio
            // stays not ready.
            if (audioProcessor == null && feedingSession.getAudioSession() != null) {
                audioProcessor = new AudioProcessor(feedingSession.getAudioSession(), wcsClient, useMultiThreading, isPrimary);
                audioProcessor.start();
            }
        }
    }

    @Override
    public void switchFrameInjector() throws StreamNotFoundException, StreamConflictException {
        // The injector acts as a state machine: each switch replaces it with its successor, and
        // that successor handles all later audio and video.
        streamInjector = streamInjector.produceNextState();
    }

    @Override
    public boolean isInjected() {
        // True only while the current injector state reports the INJECTED role.
        return IStreamInjector.InjectorRole.INJECTED.equals(streamInjector.getRole());
    }

    @Override
    public String getInjectableName() {
        return streamInjector.getInjectableName();
    }

    @Override
    public IStreamInjector getStreamInjector() {
        return streamInjector;
    }

    @Override
    public boolean isStreamInjectSupported() {
        return true;
    }

    private boolean isAudioReady() {
        return audioProcessor != null;
    }

    private boolean isVideoReady() {
        return videoProcessor != null;
    }

    private void initVideoDepacketizer() {
        final Codec codec = videoConfig.getCodec();
        // A depacketizer is built only when none exists; onUpdateRemoteVideoCodec sets it to null
        // first so that a codec change forces a rebuild.
        if (videoDepacketizer == null) {
            if (codec.getName().equals("VP8")) {
                videoDepacketizer = new Vp8Depacketizer(wcsClient);
                videoDepacketizer.setStream(feedingSession.getVideoSession());
            } else if (codec.getName().equals("H264")) {
                // Flash-published H264 arrives in a different framing from RTP H264, so it gets
                // the AVCC depacketizer instead of the RTP H264 one.
                if (feedingSession.isFlashStreaming()) {
                    videoDepacketizer = new AvccDepacketizer(wcsClient);
                } else {
                    videoDepacketizer = new H264Depacketizer(codec, wcsClient);
                }
                videoDepacketizer.setStream(feedingSession.getVideoSession());
            } else if (codec.getName().equals("FLV")) {
                // FLV and MPV depacketizers are not given the video session, unlike the VP8 and
                // H264 ones above.
                videoDepacketizer = new FlvDepacketizer(wcsClient);
            } else if (codec.getName().equals("MPV")) {
                videoDepacketizer = new RtpMpvDepacketizer(wcsClient);
            } else {
                // Thrown for any other codec name; called from initVideo, this leaves the client
                // with no video processor.
                throw new UnsupportedCodecException("UNSUPPORTED streaming codec " + codec.getName());
            }
        }
    }

    @Override
    public void processStreamEvent(StreamEvent event) {
        // The feeding stream sees the event first, then each subscriber's stream and its
        // listeners, in turn.
        feedingSession.getStream().processStreamEvent(event);
        // getSubscribers returns a copy, so sessions added or removed during the loop do not
        // disturb it.
        for (MediaSession ms : getSubscribers()) {
            ms.getStream().processStreamEvent(event);
            for (SessionListener mediaSessionEventListener : ms.getSessionEventListeners()) {
                // A failing listener is logged to both loggers and the loop moves on to the
                // remaining listeners and sessions.
                try {
                    mediaSessionEventListener.onProxyStreamEvent(event);
                } catch (Exception e) {
                    log.error("Failed to notify subscribed session on stream event! Media session id " + ms.getId());
                    mainLog.error("Failed to notify subscribed session on stream event! Media session id " + ms.getId() + " stream name " + feedingSession.getStream().getName());
                }
            }
        }
    }

    @Override
    public void stopInternal() {
        log.info("Stop, subscribers size " + mediaSessions.size());
        // stopped is set before the processors stop, so media calls that arrive after this point
        // return without enqueuing.
        synchronized (lock) {
            stopped = true;
            if (isAudioReady()) {
                audioProcessor.stop();
            }
            if (isVideoReady()) {
                videoProcessor.stop();
            }
            if (videoDepacketizer != null) {
                // The depacketizer is reset but kept, which drops partial frames it holds.
                videoDepacketizer.reset();
            }
            streamInjector.shutdown();
        }
        // Listeners are notified over a snapshot copy so removals made by a listener cannot
        // disturb the loop.
        for (MediaSession ms : new HashSet<>(mediaSessions)) {
            for (SessionListener mediaSessionEventListener : ms.getSessionEventListeners()) {
                try {
                    mediaSessionEventListener.onProxyClosed();
                } catch (Exception e) {
                    log.error("Failed to notify subscribed session on proxy close! Media session id " + ms.getId());
                    mainLog.error("Failed to notify subscribed session on proxy close! Media session id " + ms.getId() + " stream name " + feedingSession.getStream().getName());
                }
            }
        }
        // isUsed can also be true only because the audio processor has mixers; then the array
        // below is empty and nothing is removed.
        if (isUsed()) {
            //client is used by subscribers or mixers, so detach remaining sessions
            MediaSession[] array = mediaSessions.toArray(new MediaSession[mediaSessions.size()]);
            // Iterates an array snapshot because removeMediaSession modifies mediaSessions.
            for (MediaSession ms : array) {
                removeMediaSession(ms);
            }
        }
    }

    @Override
    public void setMediaSession(MediaSession mediaSession) {
        this.feedingSession = mediaSession;
    }

    @Override
    public WCSClient getWCSClient() {
        return wcsClient;
    }

    @Override
    public MediaConfig getMediaConfig() {
        return wcsClient.getMediaConfig();
    }

    @Override
    public boolean playAudio(String streamName, Codec codec, byte[] buf, long timecode, long syncTime) {
        // Returns false only when stopped, so the caller can tell whether the data was taken.
        if (!stopped) {
            // For Flash publishers this strips the container prefix byte(s) from the buffer; every
            // later step uses the stripped buffer.
            buf = printCodecConfig(true, codec, buf);
            // Audio is created lazily on the first chunk if init did not create it.
            if (!isAudioReady()) {
                initAudio();
            }
            long timecode1 = timecode;
            if (enableSyncTimeNormalizer) {
                syncTime = syncTimeNormalizer.normalizeAudio(syncTime);
                // The timecode is rebuilt from the normalized millisecond time at the codec's
                // sample rate, replacing the caller's timecode.
                timecode1 = ClockUtils.msToTicks(syncTime, codec.getSampleRate());
            }
            if (log.isDebugEnabled()) {
                log.debug("StreamingMediaClient.playAudio(): input data:" + buf.length + " timecode:" + timecode1 + " syncTime:" + syncTime);
            }
            //change data with injector
            AudioDataChunk chunk = streamInjector.injectSound(new AudioDataChunk(codec, buf, timecode1, syncTime));
            // A null result means the injector dropped this chunk; the call still returns true
            // because the input was accepted.
            if (chunk != null) {
                playAudio(chunk);
            }

            return true;
        }
        return false;
    }

    @Override
    public void playAudio(AudioDataChunk chunk) {
        // Stored before the null check so lostAudioPacket works from the most recent chunk
        // actually delivered.
        lastAudioDataChunk = chunk;
        if (lastAudioDataChunk != null) {
            feedingSession.onIncomingAudio(lastAudioDataChunk);
            // With keyframe advertising on, audio never triggers the CDN notice; only video key
            // frames do.
            if (!CDN_ADVERTISE_STREAM_BY_KFRAME) {
                notifyCDN();
            }
            audioProcessor.enqueue(lastAudioDataChunk);
            // Each recorder gets the chunk tagged with the feeding session's id.
            for (MediaWriter recorder : multipleAudioRecorders) {
                recorder.writeAudio(lastAudioDataChunk, feedingSession.getId());
            }
        }
    }

    /**
     * Each lost packet is replaced by a chunk derived from the last good one: for count 3,
     * lostChunk(1), lostChunk(2) and lostChunk(3) are sent in order to the session and the
     * processor.
     */
    @Override
    public void lostAudioPacket(int count) {
        if (log.isDebugEnabled()) {
            log.debug("Lost " + count + " audio packets");
        }
        // Nothing is synthesized until at least one real chunk has arrived.
        if (lastAudioDataChunk != null) {
            for (int i = 0; i < count; i++) {
                AudioDataChunk chunk = lastAudioDataChunk.lostChunk(i + 1);
                feedingSession.onIncomingAudio(chunk);
                audioProcessor.enqueue(chunk);
            }
        }
    }

    @Override
    public void playVideo(String streamName, Codec codec, byte[] buf, boolean isKeyFrame, long timecode, Integer compositionTime, long syncTime) {
        // Unlike the RTP overload, this path never creates the video processor; buffers arriving
        // before video is set up are dropped.
        if (!stopped && isVideoReady()) {
            buf = printCodecConfig(false, codec, buf);
            if (log.isDebugEnabled()) {
                log.debug("StreamingMediaClient.playVideo(): input data:" + buf.length + " timecode:" + timecode + " syncTime:" + syncTime);
            }
            try {
                // selectCodecByPt returns true when the packet's payload type selects a different
                // codec, which triggers a depacketizer rebuild; a failure there is logged and the
                // packet is still processed.
                if (videoConfig.selectCodecByPt(codec.getPt())) { // recheck video codec
                    onUpdateRemoteVideoCodec();
                }
            } catch (Exception e) {
                log.error("Failed to update video codec, check custom flash sdp ", e);
            }
            if (enableSyncTimeNormalizer) {
                syncTime = syncTimeNormalizer.normalizeVideo(syncTime);
            }
            // The raw buffer is wrapped in an RTP packet so the same depacketizers serve both
            // input paths; the RTP timestamp is derived from the sync time on a 90 kHz clock.
            RtpPacket packet = new RtpPacket();
            packet.setBytes(buf);
            packet.setPayloadType(codec.getPt());
            packet.setSyncTime(syncTime);
            packet.setTimestamp(ClockUtils.msToTicks(syncTime, 90000L));

            // The raw buffer is dumped, not the wrapped packet, unlike the RTP path, which dumps
            // the whole serialized packet.
            dumpRawData(buf);

            //pass data to RTP depacketizer
            videoDepacketizer.addPacket(packet);

            AbstractDepacketizer frame;
            // One packet can complete zero or more frames, so the depacketizer is drained until it
            // has none left.
            while ((frame = videoDepacketizer.nextFrame()) != null) {
                AbstractDepacketizer output = streamInjector.injectFrame(frame);

                // A null from the injector drops that frame only; draining continues with the next
                // one.
                if (output == null) {
                    continue;
                }

                playVideo(output);
            }
        }
    }

    private byte[] printCodecConfig(boolean isAudio, Codec codec, byte[] buf) {
        // Only Flash publishers that are not SIP calls carry the prefix bytes handled here; for
        // everyone else the buffer is returned unchanged.
        if (PlayerType.isFlash(feedingSession.getMediaProvider()) && !feedingSession.isSipCall()) {
            if (log.isDebugEnabled()) {
                // Config text held from a time when debug was off is logged once debug is enabled,
                // then cleared so it is logged only once.
                if (lastAudioCodecConfig != null) {
                    log.debug("Audio codec config " + lastAudioCodecConfig);
                    lastAudioCodecConfig = null;
                }
                if (lastVideoCodecConfig != null) {
                    log.debug("Video codec config " + lastVideoCodecConfig);
                    lastVideoCodecConfig = null;
                }
            }
            if (isAudio) {
                if (codec.getName().equals("mpeg4-generic")) {
                    // A zero second byte marks the buffer as codec config, which is logged or held
                    // as hex; the prefix is stripped either way.
                    if (buf[1] == 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("Audio codec config " + Hex.encodeHexString(buf));
                        } else {
                            lastAudioCodecConfig = Hex.encodeHexString(buf);
                        }
                    }
                    // mpeg4-generic audio loses two leading bytes and other codecs one: a 10-byte
                    // AAC buffer becomes 8 bytes, a 10-byte buffer of another codec 9.
                    buf = Arrays.copyOfRange(buf, 2, buf.length);
                } else {
                    buf = Arrays.copyOfRange(buf, 1, buf.length);
                }
            } else {
                // Video buffers are never trimmed here; a matching H264 buffer is only recorded as
                // hex for logging.
                if (codec.getName().equals("H264") && buf[0] == (byte) 0x17 && buf[1] == (byte) 0x00) {
                    if (log.isDebugEnabled()) {
                        log.debug("Video codec config " + Hex.encodeHexString(buf));
                    } else {
                        lastVideoCodecConfig = Hex.encodeHexString(buf);
                    }
                }
            }
        }
        return buf;
    }

    @Override
    public void playVideo(AbstractDepacketizer frame) {
        // The resolution is updated only when both values are positive, so frames that carry no
        // size keep the last one known.
        if (frame.getPayloadType() > 0 && frame.getClockRate() > 0) {
            feedingSession.getVideoSession().setVideoResolutions(new VideoResolution(frame.getPayloadType(), frame.getClockRate()), null);
        }

        feedingSession.onIncomingVideo(frame);

        //we need to notify CDN when new video frame come
        if (CDN_ADVERTISE_STREAM_BY_KFRAME) {
            // In keyframe mode only frames whose header is the key-frame type trigger the notice.
            if (FrameType.videoFrameKey.equals(frame.getHeader())) {
                notifyCDN();
            }
        } else {
            notifyCDN();
        }

        // The processor is fed before the recorders, and the same frame object goes to both.
        videoProcessor.enqueue(frame);
        // The recorder frame is built only when at least one recorder exists, and one instance is
        // shared by all of them.
        if (!multipleVideoRecorders.isEmpty()) {
            // times in ms: the frame's sync time, as the audio chunks the recorders get
            MediaFrame mediaFrame = new RtpVideoFrame(frame.getData(true), frame.getSeqNumber(), frame.getSeqNumber(), frame.getHeader());
            // the frame size, which a depacketizer carries as payload type and clock rate (see above)
            mediaFrame.setResolution(frame.getPayloadType(), frame.getClockRate());
            for (MediaWriter recorder : multipleVideoRecorders) {
                recorder.writeVideo(videoConfig.getCodec(), mediaFrame, feedingSession.getId());
            }
        }
    }

    @Override
    public void playVideo(String streamName, RtpPacket rtpPacket, IVideoStreamProfile streamProfile) {
        // Unlike the raw-buffer overload, this path creates video on demand and silently drops
        // packets while the feeding session has no video config.
        if (!stopped) {
            if (!isVideoReady()) {
                initVideo();
                if (!isVideoReady()) {
                    return;
                }
            } else if (videoConfig.selectCodecByPt(rtpPacket.getPayloadType())) { // recheck video codec
                onUpdateRemoteVideoCodec();
            }

            // Both the sync time and the 90 kHz RTP timestamp are overwritten in place on the
            // caller's packet.
            if (enableSyncTimeNormalizer) {
                long syncTime = syncTimeNormalizer.normalizeVideo(rtpPacket.getSyncTime());
                rtpPacket.setSyncTime(syncTime);
                rtpPacket.setTimestamp(ClockUtils.msToTicks(syncTime, 90000L));
            }

            // Dumping happens before depacketizing, so the dump holds each input packet even when
            // no frame results.
            dumpPacket(rtpPacket);

            videoDepacketizer.addPacket(rtpPacket);
            AbstractDepacketizer frame;
            while ((frame = videoDepacketizer.nextFrame()) != null) {
                AbstractDepacketizer output = streamInjector.injectFrame(frame);

                if (output == null) {
                    continue;
                }

                playVideo(output);
            }
        }
    }

    private void notifyCDN() {
        // Only the first call with CDN enabled advertises; later calls are no-ops because of
        // cdnNotified.
        if (Settings.CDN_ENABLED.getValue() && !cdnNotified) {
            CdnService.getInstance().notifyStreamAvailable(feedingSession);
            // Profiles are applied only to processors that already exist; one created later does
            // not get this call from here.
            if (audioProcessor != null) {
                audioProcessor.applyProfile();
            }
            if (videoProcessor != null) {
                videoProcessor.applyProfile();
            }
            cdnNotified = true;
        }
    }

    private void onUpdateRemoteVideoCodec() {
        if (log.isDebugEnabled()) {
            log.debug("Video codec changed, rebuild");
        }
        // The old depacketizer is reset before being dropped, so it releases any partial frame.
        if (videoDepacketizer != null) {
            videoDepacketizer.reset();
        }
        videoDepacketizer = null;
        initVideoDepacketizer();
        // The recorder is reinitialized, since files already written use the previous codec.
        feedingSession.reInitFileRecorder();
        // A NullDepacketizer is handed to the video processor in place of a frame after the
        // rebuild.
        videoProcessor.enqueue(new NullDepacketizer());
    }

    private void dumpRawData(byte[] buf) {
        if (dumper != null) {
            dumper.write(buf);
        }
    }

    private void dumpPacket(RtpPacket packet) {
        if (dumper != null) {
            int length = 0;
            // A clone of the packet is serialized and written, not the packet itself.
            packet = packet.clone();
            byte[] buf = RtpPacket.toBuffer(0, packet, null, length);
            dumper.write(buf);
        }
    }

    @Override
    public void notifyControlPacket(RtcpPacket rtcpPacket) {
        if (log.isDebugEnabled()) {
            log.debug("StreamingMediaClient received RTCP packet! " + rtcpPacket);
        }
    }

    @Override
    public void callbackHold(String streamName, Boolean hold) {
        // in streaming client callbackHold will be ignored
    }

    @Override
    public boolean addMediaSession(MediaSession mediaSession) {
        synchronized (lock) {
            // Adds are refused after stop or once the feeding session has terminated, so no
            // subscriber attaches to a dead publisher.
            if (stopped) {
                return false;
            }
            if (feedingSession.isTerminated()) {
                return false;
            }
            // Uninitialized and duplicate sessions are logged as errors and rejected with false.
            if (mediaSession.isInitialized()) {
                if (!mediaSessions.contains(mediaSession)) {
                    boolean audioAccepted = false;
                    boolean videoAccepted = false;
                    if (isAudioReady()) {
                        audioAccepted = audioProcessor.addSession(mediaSession.getAudioSession());
                    }
                    if (isVideoReady()) {
                        for (VideoSession videoSession : mediaSession.getVideoSessions()) {
                            // The non-short-circuit | offers every video session to the processor,
                            // even after an earlier one was accepted.
                            videoAccepted = videoAccepted | videoProcessor.addSession(videoSession);
                        }
                    }
                    // The session is recorded only if at least one processor took it; otherwise
                    // false is returned and nothing changes.
                    if (audioAccepted || videoAccepted) {
                        mediaSessions.add(mediaSession);
                        if (mediaSession.getStream() != null && feedingSession.getStream() != null) {
                            // A new subscriber's stream takes the current media state of the
                            // feeding stream.
                            mediaSession.getStream().copyMediaStateFrom(feedingSession.getStream());
                        }
                        subscribersCount++;
                        if (log.isDebugEnabled()) {
                            log.debug("Added media session " + mediaSession.getId() + ", state:" + this);
                        }
                        return true;
                    }
                } else {
                    log.error("Session " + mediaSession.getId() + " is already added!");
                }
            } else {
                log.error("Session is not initialized for add to StreamingMediaClient, media session " + mediaSession);
            }
            return false;
        }
    }

    @Override
    public void removeMediaSession(MediaSession mediaSessionToRemove) {
        if (log.isDebugEnabled()) {
            log.debug(this + ".removeMediaSession " + mediaSessionToRemove.toString());
        }
        // Processors are detached only if the session was actually present, so removing a session
        // twice is harmless.
        if (mediaSessions.remove(mediaSessionToRemove)) {
            if (isAudioReady()) {
                audioProcessor.removeSession(mediaSessionToRemove.getAudioSession());
            }
            if (isVideoReady()) {
                for (VideoSession videoSession : mediaSessionToRemove.getVideoSessions()) {
                    videoProcessor.removeSession(videoSession);
                }
            }
        }
    }

    @Override
    public synchronized void setH264CodecExtraData(byte[] h264ExtraData, RtpVideoConfig videoConfig) {
        //not supported
    }

    @Override
    public boolean isUsed() {
        // Audio mixers also count as use; video mixers are not checked here.
        return mediaSessions.size() > 0 || (isAudioReady() && audioProcessor.hasMixers());
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public int getSubscribersCount() {
        return subscribersCount;
    }

    /**
     * This callback and the next four have empty bodies; a streaming client ignores these notices.
     */
    @Override
    public void notifyAudioCodec(String codecName, String streamName) {

    }

    @Override
    public void notifyVideoFormat(VideoFormat videoFormat, String streamName) {

    }

    @Override
    public void notifyRecordComplete(RecordReport report) {

    }

    @Override
    public void notifyAudioTime(TimePair timePair) {

    }

    @Override
    public void notifyVideoTime(TimePair timePair) {

    }

    @Override
    public int getMediaSessionsSize() {
        return mediaSessions.size();
    }

    @Override
    public Set<MediaSession> getSubscribers() {
        // Returns a copy, so callers can iterate while sessions are added or removed.
        Set<MediaSession> subscribers = new HashSet<>(mediaSessions.size());
        subscribers.addAll(mediaSessions);
        return subscribers;
    }

    @Override
    public boolean mediaSessionSubscribed(String sessionId) {
        // Linear scan by session id over the live concurrent set.
        for (MediaSession session : mediaSessions) {
            if (session.getId().equals(sessionId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isProcessingMedia() {
        // A stopped client is never processing; otherwise a processor counts as stalled when its
        // last frame is over 10 s old.
        if (stopped) return false;
        if (isAudioReady()) {
            long lastTime = audioProcessor.getLastFrameTime();
            // A last frame time of -1 means no frame yet, which does not count as stalled; a frame
            // 12000 ms old returns false, one 9000 ms old does not.
            if (lastTime != -1 && System.currentTimeMillis() - lastTime > 10000L) {
                return false;
            }
        }
        if (isVideoReady()) {
            long lastTime = videoProcessor.getLastFrameTime();
            if (lastTime != -1 && System.currentTimeMillis() - lastTime > 10000L) {
                return false;
            }
        }
        return true;
    }

    @Override
    public MediaProcessor<VideoSession, IVideoStreamProfile> getVideoProcessor() {
        return videoProcessor;
    }

    @Override
    public List<IComponentStreamProfile> getProfiles() {
        // Audio profiles come before video profiles; a processor not yet built contributes none.
        List<IComponentStreamProfile> profiles = new ArrayList<>();
        if (isAudioReady()) {
            profiles.addAll(audioProcessor.getProfiles());
        }
        if (isVideoReady()) {
            profiles.addAll(videoProcessor.getProfiles());
        }
        return profiles;
    }

    @Override
    public void takeSnapshot(SnapshotListener snapshotListener) {
        // Without a video processor the listener is failed at once instead of waiting.
        if (isVideoReady()) {
            videoProcessor.takeSnapshot(snapshotListener);
        } else {
            snapshotListener.fail("Publish stream is not ready", null);
        }
    }

    @Override
    public void addAudioMixer(Mixer mixer) {
        // A mixer added before audio is ready is only logged and not kept, so the caller must
        // retry after setup.
        if (isAudioReady()) {
            audioProcessor.addMixer(mixer);
        } else {
            log.error("Failed to add mixer to media client with stream " + feedingSession.getStream());
        }
    }

    @Override
    public void addVideoMixer(Mixer mixer) {
        if (isVideoReady()) {
            videoProcessor.addMixer(mixer);
        } else {
            log.error("Failed to add mixer to media client with stream " + feedingSession.getStream());
        }
    }

    @Override
    public void removeAudioMixer(Mixer mixer) {
        // Removal needs no ready check beyond null, since it only undoes an earlier add.
        if (audioProcessor != null) {
            audioProcessor.removeMixer(mixer);
        }
    }

    @Override
    public void removeVideoMixer(Mixer mixer) {
        if (videoProcessor != null) {
            videoProcessor.removeMixer(mixer);
        }
    }

    @Override
    public void addMultipleAudioRecorder(MediaWriter recorder) {
        // The recorder takes effect with the next chunk or frame delivered; no earlier media is
        // replayed.
        multipleAudioRecorders.add(recorder);
    }

    @Override
    public void addMultipleVideoRecorder(MediaWriter recorder) {
        multipleVideoRecorders.add(recorder);
    }

    @Override
    public void removeMultipleAudioRecorder(MediaWriter recorder) {
        multipleAudioRecorders.remove(recorder);
    }

    @Override
    public void removeMultipleVideoRecorder(MediaWriter recorder) {
        multipleVideoRecorders.remove(recorder);
    }

    @Override
    public MediaSession getMediaSession() {
        return feedingSession;
    }

    @Override
    public String toString() {
        return "ProxyMediaClient{" +
                "\nmediaSessions=" + mediaSessions +
                ",\nwcsClient=" + wcsClient +
                ",\naudioProcessor=" + audioProcessor +
                ",\nvideoProcessor=" + videoProcessor +
                '}';
    }

    @Override
    public void onVideoOrientation(String streamName, int videoOrientation) {
    }

    @Override
    public boolean isCdnNotified() {
        return cdnNotified;
    }

    @Override
    public synchronized void startVideoDumper() {
        // Synchronized on this, not on lock; a second start while dumping is a no-op.
        if (dumper == null) {
            try {
                // The file extension is the lower-cased codec name, so VP8 gives "vp8", except
                // that Flash-published H264 uses "avc".
                String format = videoConfig.getCodec().getName().toLowerCase();
                if (feedingSession.isFlashStreaming() && "H264".equals(videoConfig.getCodec().getName())) {
                    format = "avc";
                }
                // The dump goes to the dump directory, then the client's login, then a file named
                // by session id and format.
                dumper = new LengthPrefixedWriter(this, Config.getFullPath(Settings.DEPACKETIZER_DUMP_DIR.getValue() + "/" + getWCSClient().getClientConfig().getLogin() + "/" + feedingSession.getId() + "." + format));
            } catch (Exception e) {
                log.warn("Failed to start dumper ", e);
                // On any failure dumping stays off, so the dump methods do nothing.
                dumper = null;
            }
        }
    }

    @Override
    public synchronized void stopVideoDumper() {
        if (dumper != null) {
            try {
                dumper.close();
            } catch (IOException e) {
                log.warn("Failed to close dumper: " + e.getMessage());
            } finally {
                // The dumper is cleared even when close fails, so a later start opens a fresh one.
                dumper = null;
            }
        }
    }
}
