/*
 * Receives one published stream's media and fans it out to subscribing media sessions: audio
 * arrives as codec frames, video as RTP packets tagged with a video profile. Audio goes through a
 * single audio processor; each video profile gets a VideoCtx, created on demand by getContext and
 * kept in a concurrent map, with its own depacketizer and processor that turns packets into frames
 * and queues them. setMediaSession must run before init and before any media, because initAudio
 * and VideoCtx.initVideo read the feeding session. Processor setup shares one lock, a volatile
 * stopped flag turns away new media, and a one-time CDN notification fires on audio or on the
 * first keyframe, depending on a setting.
 */
package com.norvanix.sdk.client;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IAudioStreamProfile;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.NullDepacketizer;
import com.norvanix.media.depacketizer.RtpDepacketizer;
import com.norvanix.media.rtp.depacketizer.avc.AvccDepacketizer;
import com.norvanix.media.rtp.depacketizer.avc.FlvDepacketizer;
import com.norvanix.media.rtp.depacketizer.mpv.RtpMpvDepacketizer;
import com.norvanix.media.distributor3.SnapshotListener;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.H264Depacketizer;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.processing.AudioProcessor;
import com.norvanix.media.processing.LosslessVideoProcessor;
import com.norvanix.media.processing.MediaProcessor;
import com.norvanix.media.processing.VideoMultiProcessor;
import com.norvanix.media.processing.VideoProcessor;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.rtp.vp8.Vp8Depacketizer;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.sync.TimePair;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.client.exception.UnsupportedCodecException;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.client.handler.wcs4.MixerAutoCreateIdentifier;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media client for handling composite frame data
 */
public class CompositeStreamingMediaClient implements MediaClient {

    // logger for streaming activity
    protected Logger log;
    // main logger
    private static final String LOGGER_NAME = "_com.norvanix.sdk.client.CompositeMediaClient";
    /**
     * Static logger shared by every instance; it is used next to the per-client log so that errors
     * about subscribed sessions also reach the shared log, with the stream name where one is
     * added.
     */
    private static final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);
    // enable sync time normalizer
    private final boolean enableSyncTimeNormalizer = Settings.ENABLE_SYNC_TIME_NORMALIZER.getValue();
    // our WCS client
    protected WCSClient wcsClient;
    // feeding media session, to distribute real media data to
    private MediaSession feedingSession;
    // all media sessions
    private final Set<MediaSession> mediaSessions = Collections.newSetFromMap(new ConcurrentHashMap<MediaSession, Boolean>());
    /**
     * Null until initAudio finds an audio session on the feeding session; isAudioReady is just a
     * null check on this field, so every audio path depends on that lazy creation.
     */
    private MediaProcessor<AudioSession, IAudioStreamProfile> audioProcessor;
    // video contexts by profile
    private final ConcurrentHashMap<IVideoStreamProfile, VideoCtx> videoContexts = new ConcurrentHashMap<IVideoStreamProfile, VideoCtx>();
    // count of subscribers
    private int subscribersCount = 0;
    // handler will be stopped, no more data accepted
    private volatile boolean stopped = false;
    /**
     * Guards creation of the audio processor and of every VideoCtx's processor, so initialization
     * from init and from the first audio or video packet cannot build a processor twice.
     */
    private final Object lock = new Object();
    // is context init complete
    private boolean initialized = false;
    // use multi thread
    private final boolean useMultiThreading;
    // time normalizer
    private SyncTimeNormalizer syncTimeNormalizer;

    // is CDN already notified about stream available
    private boolean cdnNotified = false;
    //whether to advertise CDN stream as available at the moment of first keyframe is received
    private final boolean CDN_ADVERTISE_STREAM_BY_KFRAME = Settings.CDN_ADVERTISE_STREAMS_BY_KFRAME.getValue();
    // last audio data chunk
    private AudioDataChunk lastAudioDataChunk;


    /**
     * Field initializers have already run here, so enableSyncTimeNormalizer holds the setting read
     * at construction; the normalizer exists only when it is true, and every use below is guarded
     * by the same flag.
     */
    public CompositeStreamingMediaClient(WCSClient wcsClient, boolean useMultiThreading) {
        this.wcsClient = wcsClient;
        this.useMultiThreading = useMultiThreading;
        this.log = wcsClient.getLogger(LOGGER_NAME);
        if (enableSyncTimeNormalizer)
            this.syncTimeNormalizer = new SyncTimeNormalizer(wcsClient);
    }

    @Override
    public void init(IAudioStreamProfile audioProfile, List<IVideoStreamProfile> videoProfiles) {
        // Audio is set up before video under the shared lock; initialized becomes true even if
        // neither processor could be built yet (no audio session or no video config), and later
        // media calls retry the setup lazily.
        synchronized (lock) {
            initAudio();
            initVideo(videoProfiles);

            initialized = true;
        }
    }

    /**
     * Each listed profile gets its context, created if absent, and that context tries to build its
     * processor from the video session bound to it by setMediaSession.
     */
    private void initVideo(List<IVideoStreamProfile> videoProfiles) {
        for (IVideoStreamProfile videoProfile : videoProfiles) {
            VideoCtx videoCtx = getContext(videoProfile);
            videoCtx.initVideo();
        }
    }

    /** Initialize audio processor. */
    private void initAudio() {
        // Java monitors are reentrant, so the nested lock taken when init calls this is harmless.
        // The processor is built and started once, and only when the feeding session has an audio
        // session.
        synchronized (lock) {
            if (audioProcessor == null && feedingSession.getAudioSession() != null) {
                this.audioProcessor = new AudioProcessor(feedingSession.getAudioSession(), wcsClient, useMultiThreading, true);
                this.audioProcessor.start();
            }
        }
    }

    private boolean isAudioReady() {
        return audioProcessor != null;
    }

    /**
     * Notify all subscribers about stream event
     *
     * @param streamEvent
     */
    @Override
    public void processStreamEvent(StreamEvent streamEvent) {
        // getSubscribers returns a copy, so sessions added or removed during the loop do not
        // disturb it; each listener call has its own try so one failing listener does not stop the
        // others from being told.
        for (MediaSession mediaSession : getSubscribers()) {
            for (SessionListener listener : mediaSession.getSessionEventListeners()) {
                try {
                    listener.onProxyStreamEvent(streamEvent);
                } catch (Exception e) {
                    log.error("Failed to notify subscribed session on stream event! Media session id " + mediaSession.getId());
                    mainLog.error("Failed to notify subscribed session on stream event! Media session id " + mediaSession.getId() + " stream name " + feedingSession.getStream().getName());
                }
            }
        }
    }

    @Override
    public void stopInternal() {
        log.info("Stop, subscribers size " + mediaSessions.size());
        // Set before anything is torn down so that playAudio and playVideo reject media from now
        // on; only then are the audio processor and all video contexts stopped and the context map
        // emptied.
        stopped = true;
        if (isAudioReady())
            audioProcessor.stop();
        for (VideoCtx videoCtx : videoContexts.values())
            videoCtx.terminate();
        videoContexts.clear();
        // The try wraps both loops, so an exception from one listener ends the closing
        // notification for all sessions after it; the loop walks a copy of the set.
        try {
            for (MediaSession mediaSession : new HashSet<MediaSession>(mediaSessions)) {
                for (SessionListener sessionListener : mediaSession.getSessionEventListeners()) {
                    sessionListener.onProxyClosed();
                }
            }
        } catch (Exception e) {
            log.error("Failed to notify subscribed session on proxy close!");
        }
        // The set is copied to an array because removeMediaSession deletes from it. Contexts were
        // cleared above, so getContext inside removeMediaSession creates new contexts with no
        // processor, and only audio sub-sessions are taken out of a processor here.
        if (isUsed()) {
            MediaSession[] mediaSessions = this.mediaSessions.toArray(new MediaSession[0]);
            for (MediaSession mediaSession : mediaSessions) {
                removeMediaSession(mediaSession);
            }
        }
    }

    @Override
    public void setMediaSession(MediaSession session) {
        // Binds the feeding session and hands each of its video sessions to the context for that
        // session's profile, creating contexts as needed; VideoCtx.initVideo needs this binding
        // before it can build a processor.
        this.feedingSession = session;
        for (VideoSession videoSession : session.getVideoSessions()) {
            VideoCtx videoCtx = getContext(videoSession.getProfile());
            videoCtx.setSession(videoSession);
        }
    }

    @Override
    public MediaSession getMediaSession() {
        return this.feedingSession;
    }

    @Override
    public WCSClient getWCSClient() {
        return wcsClient;
    }

    @Override
    public MediaConfig getMediaConfig() {
        return wcsClient.getMediaConfig();
    }

    // -------------------------------------------- AUDIO STREAMING ------------------------------------------------- //

    @Override
    public boolean playAudio(String name, Codec codec, byte data[], long timecode, long syncTime) {
        // Returns false once stopped. If the feeding session has no audio session, initAudio
        // leaves the processor unset.
        if (!stopped) {
            if (!isAudioReady()) {
                // here audio is not ready, init it
                initAudio();
            }
            // With normalization on, the incoming timecode is discarded and rebuilt from the
            // normalized sync time in ticks of the codec's sample rate, so both values stay
            // consistent.
            if (enableSyncTimeNormalizer) {
                syncTime = syncTimeNormalizer.normalizeAudio(syncTime);
                timecode = ClockUtils.msToTicks(syncTime, codec.getSampleRate());
            }
            if (log.isDebugEnabled()) {
                log.debug("StreamingMediaClient.playAudio(): data:" + data.length + " timecode:" + timecode + " syncTime:" + syncTime);
            }
            lastAudioDataChunk = new AudioDataChunk(codec, data, timecode, syncTime);
            // pass incoming audio to the feeding session
            feedingSession.onIncomingAudio(lastAudioDataChunk);
            // When streams are not advertised by keyframe, the first audio chunk triggers the CDN
            // notice; notifyCDN itself ensures it happens only once.
            if (!CDN_ADVERTISE_STREAM_BY_KFRAME) {
                notifyCDN();
            }
            audioProcessor.enqueue(lastAudioDataChunk);
            return true;
        }
        return false;
    }

    @Override
    public void playAudio(AudioDataChunk chunk) {
        //should not be called here
    }

    @Override
    public void lostAudioPacket(int count) {
        if (log.isDebugEnabled())
            log.debug("Lost " + count + " audio packets");

        // Does nothing before the first real chunk or when count is zero or less. For count 3 it
        // sends lostChunk(1), lostChunk(2) and lostChunk(3), each offset from the same last real
        // chunk, to both the feeding session and the processor; lastAudioDataChunk is not
        // advanced.
        if (lastAudioDataChunk != null)
            for (int i = 0; i < count; i++) {
                AudioDataChunk lostDataChunk = lastAudioDataChunk.lostChunk(i + 1);
                feedingSession.onIncomingAudio(lostDataChunk);
                audioProcessor.enqueue(lostDataChunk);
            }
    }

    @Override
    public void playVideo(String name, Codec codec, byte[] data, boolean isKeyFrame, long timecode, Integer width, long syncTime) {
        // Only the RTP video path is accepted in this client; frame-level video input is rejected
        // with an exception.
        throw new IllegalStateException("Flash is not supported with composite mode");
    }

    @Override
    public void playVideo(AbstractDepacketizer frame) {
        //should not be called here
    }

    @Override
    public void playVideo(String name, RtpPacket rtpPacket, IVideoStreamProfile profile) {
        // Routes the packet to the context for its profile, creating one on first sight of a
        // profile; packets after stop are dropped.
        if (!stopped) {
            getContext(profile).playVideo(rtpPacket);
        }
    }

    private void notifyCDN() {
        // No-op when CDN is disabled or the notice was already sent. Otherwise it announces the
        // stream, applies the audio profile and reports every video context's profile before
        // setting the flag.
        if (Settings.CDN_ENABLED.getValue() && !cdnNotified) {
            CdnService.getInstance().notifyStreamAvailable(feedingSession);
            if (audioProcessor != null) audioProcessor.applyProfile();
            for (VideoCtx ctx : videoContexts.values()) {
                ctx.reportProfile();
            }
            cdnNotified = true;
        }
    }

    @Override
    public void notifyControlPacket(RtcpPacket rtcpPacket) {
        if (log.isDebugEnabled()) {
            log.debug("StreamingMediaClient received RTCP packet! " + rtcpPacket);
        }
    }

    /**
     * Method invoked by media session to subscribe for media data from current processor
     */
    @Override
    public boolean addMediaSession(MediaSession session) {
        // A subscriber must have at least one video session and its first one must carry a
        // profile; otherwise it is refused before any processor is touched.
        if (session.getVideoSessions().isEmpty() || session.getVideoSessions().get(0).getProfile() == null) {
            return false;
        }
        if (feedingSession.isTerminated()) {
            return false;
        }
        // Only initialized, not-yet-added sessions are registered. Audio and each video
        // sub-session are offered to processors that already exist; video contexts without a
        // processor are logged and skipped.
        if (session.isInitialized()) {
            if (!mediaSessions.contains(session)) {
                boolean audioAdded = false;
                boolean videoAdded = false;
                if (isAudioReady()) {
                    audioAdded = audioProcessor.addSession(session.getAudioSession());
                }
                for (VideoSession videoSession : session.getVideoSessions()) {
                    VideoCtx videoCtx = getContext(videoSession.getProfile());
                    if (videoCtx.isVideoReady()) {
                        if (videoCtx.videoProcessor.addSession(videoSession)) {
                            videoAdded = true;
                        }
                    } else {
                        log.warn("Video is not ready for ctx " + videoCtx);
                    }
                }

                // The session is recorded only if at least one processor accepted part of it; a
                // partly accepted session (say audio only) still counts as added.
                if (!audioAdded && !videoAdded) {
                    return false;
                }

                mediaSessions.add(session);
                // Grows on every successful add and is never decremented in removeMediaSession, so
                // getSubscribersCount reports the total ever added, not the current number.
                subscribersCount++;
                if (log.isDebugEnabled())
                    log.debug("Added media session " + session.getId() + ", state:" + this);
                return true;
            } else {
                mainLog.error("Session " + session.getId() + " is already added!");
                return false;
            }
        } else {
            mainLog.error("Session is not initialized for add to StreamingMediaClient, media session " + session);
        }
        return false;
    }

    /**
     * Method invoked by media session to unsubscribe from media data from current processor
     */
    @Override
    public void removeMediaSession(MediaSession session) {
        if (log.isDebugEnabled()) {
            log.debug(this + ".removeMediaSession " + session.toString());
        }
        // Acts only if the session was subscribed, so removing an unknown or already removed
        // session is a no-op; getContext may create an empty context for an unseen profile.
        if (mediaSessions.remove(session)) {
            if (isAudioReady())
                audioProcessor.removeSession(session.getAudioSession());

            for (VideoSession videoSession : session.getVideoSessions()) {
                VideoCtx videoCtx = getContext(videoSession.getProfile());
                if (videoCtx.isVideoReady())
                    videoCtx.videoProcessor.removeSession(videoSession);
            }
        }
    }

    @Override
    public synchronized void setH264CodecExtraData(byte[] data, RtpVideoConfig config) {
        //do nothing
    }

    @Override
    public boolean isUsed() {
        // The client counts as in use while any subscriber remains or while the audio processor
        // still feeds mixers.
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

    @Override
    public void takeSnapshot(SnapshotListener listener) {
        // Snapshots are never served by this client; the listener is failed at once.
        listener.fail("Publish stream is not ready", null);
    }

    @Override
    public void addAudioMixer(Mixer mixer) {
        if (isAudioReady())
            audioProcessor.addMixer(mixer);
        else
            log.error("Failed to add mixer to media client with stream " + feedingSession.getStream());
    }

    @Override
    public void addVideoMixer(Mixer mixer) {
        // Video mixers are not attached in this mode; the call only logs an error.
        log.error("Failed to add mixer to media client with stream " + feedingSession.getStream());
    }

    @Override
    public void callbackHold(String callbackId, Boolean hold) {
        //do nothing for base client
    }

    @Override
    public void notifyAudioCodec(String callbackId, String audioCodec) {
        //do nothing for base client
    }

    @Override
    public void notifyVideoFormat(VideoFormat videoFormat, String callbackId) {
        //do nothing for base client
    }

    @Override
    public void notifyRecordComplete(RecordReport recordReport) {
        //do nothing for base client
    }

    @Override
    public void notifyAudioTime(TimePair timePair) {
        //do nothing for base client
    }

    @Override
    public void notifyVideoTime(TimePair timePair) {
        //do nothing for base client
    }

    @Override
    public int getMediaSessionsSize() {
        return mediaSessions.size();
    }

    @Override
    public Set<MediaSession> getSubscribers() {
        // Returns a copy so callers can iterate while sessions are added or removed concurrently.
        Set<MediaSession> subs = new HashSet<MediaSession>(mediaSessions.size());
        subs.addAll(mediaSessions);
        return subs;
    }

    @Override
    public boolean mediaSessionSubscribed(String sessionId) {
        for (MediaSession session : mediaSessions) {
            if (session.getId().equals(sessionId))
                return true;
        }
        return false;
    }

    @Override
    public boolean isProcessingMedia() {
        // A lastFrameTime of -1 means no frame yet and does not count as stalled. If any ready
        // processor's last frame is over 10000 ms old, e.g. a last frame at 1000 with the clock at
        // 11001, the client reports not processing.
        if (stopped)
            return false;
        if (isAudioReady()) {
            long lastFrameTime = audioProcessor.getLastFrameTime();
            if (lastFrameTime != -1 && System.currentTimeMillis() - lastFrameTime > 10000) {
                return false;
            }
        }
        for (VideoCtx videoCtx : videoContexts.values()) {
            if (videoCtx.isVideoReady()) {
                long lastFrameTime = videoCtx.videoProcessor.getLastFrameTime();
                if (lastFrameTime != -1 && System.currentTimeMillis() - lastFrameTime > 10000) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public MediaProcessor<VideoSession, IVideoStreamProfile> getVideoProcessor() {
        // Video processors live per profile inside each VideoCtx, so there is no single one to
        // return here.
        return null;
    }

    @Override
    public List<IComponentStreamProfile> getProfiles() {
        // Audio profiles come first, then those of every video context that has a processor.
        List<IComponentStreamProfile> profileList = new ArrayList<IComponentStreamProfile>();
        if (isAudioReady())
            profileList.addAll(audioProcessor.getProfiles());
        for (VideoCtx videoCtx : videoContexts.values()) {
            if (videoCtx.isVideoReady())
                profileList.addAll(videoCtx.videoProcessor.getProfiles());
        }

        return profileList;
    }

    @Override
    public void onVideoOrientation(String callbackId, int orientation) {
        //do nothing for base client
    }

    @Override
    public boolean isCdnNotified() {
        return cdnNotified;
    }

    private VideoCtx getContext(IVideoStreamProfile videoProfile) {
        // putIfAbsent makes concurrent callers share one context per profile; a new VideoCtx is
        // constructed on every call, and the spare one is dropped when a context already exists.
        videoContexts.putIfAbsent(videoProfile, new VideoCtx(videoProfile));
        return videoContexts.get(videoProfile);
    }

    /**
     * Per-profile video state; it uses the outer client's lock, WCS client, sync time normalizer
     * and notifyCDN.
     */
    public class VideoCtx {
        /**
         * The video session for this profile; it shadows the outer field of the same name, which
         * is the whole media session.
         */
        private VideoSession feedingSession = null;
        private RtpVideoConfig videoConfig = null;
        private MediaProcessor<VideoSession, IVideoStreamProfile> videoProcessor = null;
        private RtpDepacketizer videoDepacketizer = null;
        private IVideoStreamProfile streamingProfile = null;

        public VideoCtx(IVideoStreamProfile streamingProfile) {
            this.streamingProfile = streamingProfile;
        }

        public void setSession(VideoSession videoSession) {
            this.feedingSession = videoSession;
        }

        public void initVideo() {
            synchronized (lock) {
                // The processor is built once, and only after the bound session has an RTP video
                // player with a config; until then initVideo does nothing.
                if (videoProcessor == null && feedingSession.getRtpVideoPlayer() != null && feedingSession.getRtpVideoPlayer().getVideoConfig() != null) {
                    videoConfig = feedingSession.getRtpVideoPlayer().getVideoConfig();
                    initVideoDepacketizer();
                    // Processor choice: the multi-processor when its test setting is on, otherwise
                    // the lossless processor when enabled and the stream exists, otherwise the
                    // plain VideoProcessor.
                    if (Settings.VIDEO_PROCESSOR_MULTI_TEST.getValue()) {
                        this.videoProcessor = new VideoMultiProcessor(feedingSession, wcsClient, useMultiThreading, true, videoConfig);
                    } else {
                        if (Settings.MIXER_LOSSLESS_VIDEO_PROCESSOR_ENABLED.getValue() &&
                                feedingSession.getMediaSession().getStream() != null) {
                            try {
                                // Building the identifier from the stream name acts as the test:
                                // if either constructor throws, the exception is swallowed and
                                // videoProcessor stays null, so the plain processor below is used.
                                new MixerAutoCreateIdentifier(feedingSession.getMediaSession().getStream().getName());
                                this.videoProcessor = new LosslessVideoProcessor(feedingSession, wcsClient, useMultiThreading, true, videoConfig);
                            } catch (Exception e) {}
                        }
                        if(videoProcessor == null) {
                            this.videoProcessor = new VideoProcessor(feedingSession, wcsClient, useMultiThreading, true, videoConfig);
                        }
                    }
                    this.videoProcessor.start();
                }
            }
        }

        /**
         * Terminate video processor and depacketizer
         */
        public void terminate() {
            // Stops the processor and resets the depacketizer but leaves both fields set, so
            // isVideoReady still returns true afterwards.
            if (videoProcessor != null) videoProcessor.stop();
            if (videoDepacketizer != null) videoDepacketizer.reset();
        }

        private boolean isVideoReady() {
            return this.videoProcessor != null;
        }


        /**
         * Builds a depacketizer only when none exists, chosen by exact codec name; H264 from a
         * Flash-streaming session uses the AVCC variant. Only VP8 and H264 are bound to the
         * stream, and any other name throws UnsupportedCodecException out through initVideo and
         * playVideo.
         */
        private void initVideoDepacketizer() {
            Codec videoCodec = videoConfig.getCodec();
            // depacketizer was not created yet
            if (videoDepacketizer == null) {
                if (videoCodec.getName().equals("VP8")) {
                    videoDepacketizer = new Vp8Depacketizer(wcsClient);
                    videoDepacketizer.setStream(feedingSession);

                } else if (videoCodec.getName().equals("H264")) {
                    if (feedingSession.getMediaSession().isFlashStreaming()) {
                        videoDepacketizer = new AvccDepacketizer(wcsClient);
                    } else {
                        videoDepacketizer = new H264Depacketizer(videoCodec, wcsClient);
                    }
                    videoDepacketizer.setStream(feedingSession);

                } else if (videoCodec.getName().equals("FLV")) {
                    videoDepacketizer = new FlvDepacketizer(wcsClient);

                } else if (videoCodec.getName().equals("MPV")) {
                    videoDepacketizer = new RtpMpvDepacketizer(wcsClient);

                } else {
                    throw new UnsupportedCodecException("UNSUPPORTED streaming codec " + videoCodec.getName());
                }
            }
        }

        /**
         * Drops the old depacketizer so initVideoDepacketizer rebuilds one for the codec now
         * selected in videoConfig, then queues a NullDepacketizer so it sits between the old
         * codec's frames and the new ones.
         */
        private void onUpdateRemoteVideoCodec() {
            if (log.isDebugEnabled()) {
                log.debug("Video codec changed, rebuild");
            }
            if (videoDepacketizer != null) {
                videoDepacketizer.reset();
            }
            videoDepacketizer = null;
            initVideoDepacketizer();
            // insert null
            videoProcessor.enqueue(new NullDepacketizer());
        }


        public void reportProfile() {
            // Nothing is reported for a context that never got a video session.
            if (feedingSession != null) {
                CdnService.getInstance().notifyProfileAvailable(feedingSession.getMediaSession(), streamingProfile);
            }
        }

        public void processData(Object data) {
            videoProcessor.enqueue(data);
        }

        public void playVideo(RtpPacket rtpPacket) {
            // The first packet triggers initialization instead of a codec check. If initialization
            // cannot complete yet, the packet is dropped.
            if (!isVideoReady()) {
                // here video is not ready, init it
                initVideo();
                if (!isVideoReady()) {
                    return;
                }
            } else if (videoConfig.selectCodecByPt(rtpPacket.getPayloadType())) {
                onUpdateRemoteVideoCodec();
            }

            // The normalized sync time replaces the packet's, and the RTP timestamp is recomputed
            // from it on the 90 kHz video clock so the two agree.
            if (enableSyncTimeNormalizer) {
                long syncTime = syncTimeNormalizer.normalizeVideo(rtpPacket.getSyncTime());
                rtpPacket.setSyncTime(syncTime);
                rtpPacket.setTimestamp(ClockUtils.msToTicks(syncTime, 90000L));
            }

            videoDepacketizer.addPacket(rtpPacket);
            // create frame from packet
            AbstractDepacketizer videoFrame;
            // One packet can complete zero or more frames, so the depacketizer is drained until it
            // returns null.
            while ((videoFrame = videoDepacketizer.nextFrame()) != null) {
                // For H264 keyframes the session's video resolution is updated from the frame's
                // payload type and clock rate values; the check below does the same for any frame
                // where both are positive.
                if (videoFrame.getHeader().equals(FrameType.videoFrameKey) && videoConfig.getCodec().getName().equals("H264")) {
                    VideoResolution videoResolution = new VideoResolution(videoFrame.getPayloadType(), videoFrame.getClockRate());
                    feedingSession.setVideoResolutions(videoResolution, null);
                }

                if (videoFrame.getPayloadType() > 0 && videoFrame.getClockRate() > 0) {
                    feedingSession.setVideoResolutions(new VideoResolution(videoFrame.getPayloadType(), videoFrame.getClockRate()), null);
                }

                // Any keyframe, in either setting, can make the one-time CDN notice; with the
                // by-keyframe setting off, audio may already have sent it.
                if (FrameType.videoFrameKey.equals(videoFrame.getHeader())) {
                    notifyCDN();
                }


                processData(videoFrame);
            }
        }
    }
}
