/*
 * Takes depacketized video from one publishing session and fans it out to subscribers. Packets go
 * unchanged to a proxy distributor for subscribers whose codec and settings fit the source. They
 * are also decoded once with an FFmpeg decoder and handed as reference-counted YUV frames to
 * per-config transcoding distributors, mixers, a snapshot distributor and an optional auto
 * snapshot writer. run() polls the inherited queue and calls processFrame, which records live
 * frames, tracks key frames and resolution, decodes lazily and applies the optional FPS filter and
 * rotation before distribute(). addSession and removeSession sort sessions into the proxy group or
 * a distributor keyed by the subscriber's RtpVideoConfig, creating and tearing distributors down
 * and reporting each change to the CDN service and the manager API. The inherited lock guards
 * regrouping, NullDepacketizer rebuilds and resolution-driven rescaling.
 */
package com.norvanix.media.processing;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.media.stats.ProcessorStats;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.NullDepacketizer;
import com.norvanix.media.distributor3.Distributor;
import com.norvanix.media.distributor3.SnapshotDistributor;
import com.norvanix.media.distributor3.SnapshotListener;
import com.norvanix.media.distributor3.VideoDistributor;
import com.norvanix.media.error.MediaException;
import com.norvanix.media.filter.FpsFilter;
import com.norvanix.media.filter.FrameFilter;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.h264.AvcConfigUtils;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.rtp.RtpVideoStreamer;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SessionState;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.commons.rmi.data.impl.StreamTranscodingGroupsParams;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video stream processor.
 * <p/>
 * Decodes incoming video frames and passes them to distributors, mixers and snapshot consumers.
 * <p/>
 * Frames for eligible subscribers are forwarded without decoding through the proxy distributor.
 */
public class VideoProcessor extends AbstractVideoProcessor {

    /**
     * The static LOGGER and the per-client logger fetched in the constructor both use this name.
     */
    private static final String LOG_NAME = "VideoProcessor";

    /**
     * Process-wide logger for warnings and debug output; per-client output goes through the logger
     * handed to the superclass.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LOG_NAME);

    /**
     * Given to a subscriber's streamer config when it asks for height 0, before proxy eligibility
     * is checked in addSession.
     */
    private final static VideoResolution DEFAULT_RESOLUTION = new VideoResolution(640,480);

    /**
     * Indicates whether processor should decode new frame only if encoder queues keep up.
     */
    private final boolean waitForDistributors;

    /**
     * Distributor queue length at which decoding waits for encoders.
     */
    private final int encoderQueueSizeAllowed;

    /**
     * Timeout to wait for if decoding and encoding do not keep up with each other.
     */
    private final int waitForDistributorsTimeout;


    /**
     * Forwards encoded packets untouched to sessions that pass isEligibleForProxy. It is created
     * once in the constructor and never replaced, so rebuild can move sessions in and out of it.
     */
    private final VideoDistributor proxyDistributor;
    /**
     * Receives decoded frames only while it has snapshot requests; takeSnapshot adds requests and
     * starts it on demand.
     */
    private final SnapshotDistributor snapshotDistributor;
    /**
     * Transcoding distributors keyed by the subscriber's own unscaled RtpVideoConfig, so
     * subscribers with equal configs share one distributor. ConcurrentHashMap lets processFrame
     * iterate the values while addSession and removeSession change the map.
     */
    private final Map<RtpVideoConfig, VideoDistributor> videoDistributors;

    /**
     * Created lazily by canDecode and cleared by closeDecoder. It is volatile so a decoder set or
     * cleared in one thread is seen by readers such as stop() and getStatistics().
     */
    private volatile FFDecoder decoder;

    /**
     * Both are fed each decoded frame in decodeFrame, watermark first; frameStats is stopped in
     * stop().
     */
    private VideoInterceptor decoderStats;
    private VideoWatermark frameStats;


    /**
     * Keep decoding even when only the proxy distributor consumes the stream.
     */
    private boolean fastStart = true;
    /**
     * Enable or disable decoder warmup.
     */
    private boolean warmup;
    /**
     * Maximum number of frames decoded without a decoding point after a key frame.
     */
    private int warmupFrames;
    /**
     * Indicates that a key frame arrived and warmup frames are being counted
     */
    private boolean warmingUp = false;
    /**
     * Number of warmup frames passed to the decoder
     */
    private int warmupFrameCount = 0;
    /**
     * Optional filter for video frames
     */
    private FrameFilter videoFilter;
    /**
     * Optional rotate filter
     */    
    private VideoRotator rotateFilter;
    /**
     * Video stream resolution
     */
    private VideoResolution resolution = new VideoResolution(0, 0);

    /**
     * Timestamp of the previous packet seen by isTimestampAdvancing; -1 means no packet yet.
     */
    private long lastTimestamp = -1;
    /**
     * Auto snapshot writer
     */
    private SnapshotWriter snapshotWriter;

    /**
     * Limits the VIDEO_KFRAME_RECEIVED event to the first key frame this processor sees.
     */
    private boolean keyFrameReceived = false;

    /**
     * Set once a decoded frame has been queued to at least one transcoding distributor; nothing
     * clears it.
     */
    private boolean hasDistributed = false;

    /**
     * Builds the fixed parts of the pipeline: the proxy distributor bound to the publishing
     * session, an empty snapshot distributor and distributor map, the decoder and backpressure
     * settings, and the optional FPS, rotate and auto snapshot features. Each setting is read once
     * here into a field.
     */
    public VideoProcessor(VideoSession session, MediaClient client, boolean threaded, boolean stats, RtpVideoConfig streamFormat) {
        super(session.getId(), client, threaded, stats, client.getWCSClient().getLogger(LOG_NAME), streamFormat);
        this.session = session;

        // Always send to proxy distributor
        proxyDistributor = new VideoDistributor(sessionId, client, threaded, streamFormat, true);
        // The proxy's target is bound to the publishing session, as every transcoding
        // distributor's target is in getOrCreateDistributor.
        proxyDistributor.getTarget().attachSession(session);

        snapshotDistributor = new SnapshotDistributor(sessionId, client, threaded, null);

        videoDistributors = new ConcurrentHashMap<>();

        // With fastStart true, processFrame keeps decoding even when no distributor, snapshot
        // consumer, writer or mixer needs decoded frames. With it false, the decoder is closed in
        // that case and reopened on demand.
        fastStart = Settings.STREAMING_VIDEO_DECODER_FAST_START.getValue();
        warmup = Settings.STREAMING_VIDEO_DECODER_WARMUP.getValue();
        warmupFrames = Settings.STREAMING_VIDEO_DECODER_WARMUP_FRAMES.getValue();
        // Backpressure settings for run(): decoding pauses when a transcoding distributor's queue
        // reaches encoderQueueSizeAllowed, sleeping waitForDistributorsTimeout ms between checks.
        waitForDistributors = Settings.STREAMING_VIDEO_DECODER_WAIT_FOR_DISTRIBUTORS.getValue();
        encoderQueueSizeAllowed = Settings.STREAMING_VIDEO_DECODER_WAIT_FOR_DISTRIBUTORS_MAX_QUEUE_SIZE.getValue();
        waitForDistributorsTimeout = Settings.STREAMING_VIDEO_DECODER_WAIT_FOR_DISTRIBUTORS_TIMEOUT.getValue();

        decoderStats = new VideoInterceptor();
        frameStats = new VideoWatermark();

        if (Settings.VIDEO_FILTER_ENABLE_FPS.getValue()) {
            // filter() returns an array of frames for each decoded frame, and processFrame
            // distributes every element of it.
            videoFilter = new FpsFilter(log, Settings.VIDEO_FILTER_FPS.getValue(), Settings.VIDEO_FILTER_FPS_GAP_COEFFICIENT.getValue(), Settings.VIDEO_FILTER_FPS_GOP_SYNCHRONIZATION.getValue());
        }
        
        if (Settings.VIDEO_FILTER_ENABLE_ROTATE.getValue()) {
            // Initial orientation from the session's video format; decodeFrame re-reads the
            // rotation for every frame.
            int degrees = session.getVideoFormat().getRotation();

            rotateFilter = new VideoRotator(VideoRotator.Rotation.fromDegrees(degrees));
            }

        // Only creates the writer when enabled; startAutoSnapshot may still decline for SIP calls.
        if (Settings.SNAPSHOT_AUTO_ENABLED.getValue()) {
            startAutoSnapshot();
        }
    }

    @Override
    protected String threadName() {
        // Carries the session id so each processor thread can be told apart.
        return "VideoProcessor-" + sessionId;
    }

    /**
     * Read frames from queue and pass them to streamers
     */
    @Override
    public void run() {
        log.info("Starting with queue size " + queue.size());

        while (running) {
            try {

                // While a transcoding distributor with consumers lags, decoding pauses, but only
                // while the input queue still has headroom. For example, with queueSize 300 and
                // encoderQueueSizeAllowed 50: a queue of 240 is under 250, so the loop sleeps and
                // checks again. At 260 it warns and decodes anyway, so incoming frames are not
                // dropped.
                if (waitForDistributors && !allDistributorsKeepUp()) {
                    final int size = queue.size();

                    if (size < queueSize - encoderQueueSizeAllowed) {
                        Thread.sleep(waitForDistributorsTimeout);
                        continue;
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Encoding fails to keep up with decoding and decoder coded video frames queue is about to overflow, keep decoding instead of dropping frames, queueSize " + size
                                    + " maxQueueSize " + queueSize + " encoderQueueSizeAllowed " + encoderQueueSizeAllowed);

                        LOGGER.warn("Encoding fails to keep up with decoding and decoder coded video frames queue is about to overflow, keep decoding instead of dropping frames, queueSize " + size
                                + " maxQueueSize " + queueSize + " encoderQueueSizeAllowed " + encoderQueueSizeAllowed);
                    }
                }

                // The bounded wait lets the loop re-check running even when no input arrives; a
                // null result just restarts the loop.
                Object data = queue.poll(maxWaitingTime, TimeUnit.MILLISECONDS);

                if (log.isDebugEnabled())
                    log.debug("Processor queue size " + queue.size());

                if (data == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("run(): data==null, queueIsEmpty=" + queue.isEmpty());
                    }
                    continue;
                }
                // processFrame catches its own exceptions, so one bad frame does not end the loop.
                processFrame(data);

            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop goes on; only running turning false
                // ends it.
                log.warn("Interrupted");
            }
        }

        // After the loop has ended the filter is released here; stop() releases it only when the
        // processor is not threaded.
        if (videoFilter != null)
            videoFilter.release();

        log.info("Ended with queue size " + queue.size());
    }

    /**
     * Checks whether every distributor with consumers has a queue shorter than the allowed size
     * @return if all distributors keep up with decoding
     */
    private boolean allDistributorsKeepUp() {
        // Only distributors with consumers count. The proxy distributor is never checked, so a
        // slow proxy subscriber does not pause decoding.
        for (Distributor c : videoDistributors.values()) {
            if (c.hasConsumers() && c.getQueueLength() >= encoderQueueSizeAllowed) {
                if (log.isDebugEnabled())
                    log.debug("Distributor does not keep up with decoding: " + c + " , queue size " + c.getQueueLength());
                return false;
            }
        }

        // Also true when there are no transcoding distributors at all.
        return true;
    }

    @Override
    public void stop() {
        // The superclass stops first, then the decoder, proxy, snapshot parts, transcoding
        // distributors and watermark are shut down in that order.
        super.stop();
        // decodeFrame turns a TranscoderException from a closed decoder into a null frame.
        if (decoder != null) {
            decoder.close();
        }

        // Each distributor is stopped before its target is closed, and exceptions are logged so
        // the remaining parts still shut down.
        if (proxyDistributor != null) {
            try {
                proxyDistributor.stop();
                proxyDistributor.getTarget().close();
            } catch (Exception e) {
                log.warn("Error proxy distributor terminating, e: ", e);
            }
        }

        if (snapshotDistributor != null) {
            snapshotDistributor.stop();
        }

        if (snapshotWriter != null) {
            snapshotWriter.close();
        }

        // A failure closing one transcoding distributor is logged and the loop continues with the
        // next.
        for (VideoDistributor d : videoDistributors.values()) {
            try {
                d.stop();
                d.getTarget().close();
            } catch (Exception e) {
                log.warn("Error video distributor terminating, e: ", e);
            }
        }
        
        if (frameStats != null) {
            frameStats.stop();
        }
        
        // In threaded mode run() releases the filter once its loop ends, so only the non-threaded
        // case is handled here.
        if (!threaded && videoFilter != null)
            videoFilter.release();
    }

    /**
     * Decode incoming frames and pass it to streamers
     */
    @Override
    protected void processFrame(Object data) {
        // Each packet is recorded when live, checked for a first key frame and a new resolution,
        // then either decoded and fanned out or, when nothing needs decoded output, handed only to
        // the proxy. Any exception is logged and lastFrameTime is still updated.
        try {
            if (!(data instanceof AbstractDepacketizer)) {
                log.error("Data is not AbstractFrame");
            }

            AbstractDepacketizer packet = (AbstractDepacketizer) data;

            // A NullDepacketizer is handled as a control marker, not media. It triggers
            // rebuild(true), which regroups every subscriber and closes the decoder, and it is
            // neither recorded nor distributed.
            if (packet instanceof NullDepacketizer) {
                synchronized (lock) {
                    rebuild(true);
                }
                return;
            }

            if (log.isDebugEnabled())
                log.debug("Process video frame " + packet.getTimestamp() + " sync " + packet.getSeqNumber());

            // In live mode the encoded packet goes to the media session's file recorder before
            // decoding, whatever the subscribers are.
            if (liveMode) {
                FileRecorder fileRecorder = session.getMediaSession().getFileRecorder();
                if (fileRecorder != null) {
                    recordVideoFrame(fileRecorder, packet);
                }
            }

            // Every key frame is checked for a resolution change, but the stream event is logged
            // only for the first one.
            if (FrameType.videoFrameKey.equals(packet.getHeader())) {
                if (!keyFrameReceived) {
                    keyFrameReceived = true;
                    RemoteEventLogger.getInstance().logStreamEvent(session.getMediaSession().getStream(),
                            SessionState.VIDEO_KFRAME_RECEIVED,
                            packet.getSeqNumber());
                }

                updateResolution(packet);
            }

            // Decoding is needed when there is any transcoding distributor, snapshot consumer,
            // snapshot writer or mixer, or when fastStart is set. For example, with fastStart
            // false, only proxy subscribers and no mixers, the else branch runs and the decoder is
            // closed.
            if (!videoDistributors.isEmpty() || snapshotDistributor.hasConsumers() || snapshotWriter != null || fastStart || !mixers.isEmpty()) {
                // In the decoding branch the proxy runs on its own thread: it is started lazily
                // the first time it has consumers, then packets are queued to it.
                if (proxyDistributor.hasConsumers()) {
                    if (!proxyDistributor.isRunning()) {
                        proxyDistributor.start();
                    }
                    proxyDistributor.enqueue(packet);
                }
                // Null when canDecode refuses the packet, the decoder yields no picture yet, or
                // the decoder was already closed.
                DecoderResult frame = decodeFrame(packet);
                if (frame != null) {
                    synchronized (lock) {
                        // Under the lock so rescaling does not interleave with addSession or
                        // removeSession. When setSizeReportingAspectChange returns true, every
                        // distributor's output size is recomputed.
                        if (resolution.setSizeReportingAspectChange(frame.getWidth(), frame.getHeight())) {
                            rebuildForResolution();
                        }
                    }
                    if (videoFilter != null) {
                        // The decoded frame's reference is held across filtering and distribution
                        // and released in finally, even if filtering throws.
                        frame.incrementRef();
                        YUVFrame[] filtered = null;
                        try {
                            if (log.isDebugEnabled())
                                log.debug("Process filtering video frame " + frame.getTimecode() + " sync " + frame.getSyncTime());

                            filtered = videoFilter.filter(frame);
                            for (YUVFrame f : filtered) {
                                // Each filtered frame gets its own reference around distribute, so
                                // the distributors' extra references are taken while it is still
                                // held.
                                f.incrementRef();
                                if (log.isDebugEnabled())
                                    log.debug("Process filtered video frame " + f.getTimecode() + " sync " + f.getSyncTime());

                                // Filtered frames are cast back to DecoderResult because
                                // distribute takes that type.
                                distribute((DecoderResult) f, mixers);
                                f.decrementRef();
                            }
                        } catch (Throwable e) {
                            // Need to catch exceptions here, otherwise it will abort processor thread
                            log.error("Got exception during video filtering", e);
                        } finally {
                            frame.decrementRef();
                        }
                    } else {
                        try {
                            // Without a filter, the decoded frame itself is referenced for the
                            // duration of distribute.
                            frame.incrementRef();
                            distribute(frame, mixers);
                        } catch (Throwable e) {
                            // Need to catch exceptions here, otherwise it will abort processor thread
                            log.error("Got exception during video distribution", e);
                        } finally {
                            frame.decrementRef();
                        }
                    }
                }

            } else {
                // Nothing needs decoded frames: close the decoder and pass the frame to the proxy only
                if (proxyDistributor.isRunning()) {
                    // Without decoding, the proxy's own thread is stopped and the packet goes
                    // through process() instead of its queue.
                    proxyDistributor.stop();
                }

                // Closing the decoder here means the next decoding pass reinitializes it in
                // canDecode, which also requests a key frame.
                closeDecoder();

                proxyDistributor.process(packet);
            }

        } catch (Exception e) {
            log.error("processor stopped, reason: ", e);
        }

        // Runs even after an exception or when nothing was decoded, so it reflects the last
        // processed item of any kind.
        lastFrameTime.set(System.currentTimeMillis());
    }

    private void updateResolution(AbstractDepacketizer packet) {
        final int streamerWidth = streamFormat.getWidth();
        final int streamerHeight = streamFormat.getHeight();

        // streamFormat's width is compared with packet.getPayloadType() and its height with
        // packet.getClockRate(), the same values passed to the decoder in those positions.
        // Example: with streamFormat 640x480 and a packet giving 1280 and 720, both differ, so
        // streamFormat becomes 1280x720, the event is logged and applyProfile runs.
        if (streamerHeight != packet.getClockRate()
                || streamerWidth!= packet.getPayloadType()) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resolution was changed, update config and notify to CDN");
            }

            streamFormat.setWidth(packet.getPayloadType());
            streamFormat.setHeight(packet.getClockRate());

            RemoteEventLogger.getInstance().logStreamEvent(session.getMediaSession().getStream(),
                    SessionState.RESOLUTION_RECEIVED,
                    new VideoResolution(packet.getPayloadType(), packet.getClockRate()));

            applyProfile();
        }
    }

    /**
     * Tells whether any decoded frame has ever been queued to a transcoding distributor.
     */
    public boolean hasDistributed() {
        return hasDistributed;
    }

    /**
     * Distribute video frame to the connected listeners
     * @param frame given frame
     */
    private void distribute(DecoderResult frame, Set<Mixer> mixers) {
        // Prepare for input to mixer
        if (mixers != null && !mixers.isEmpty()) {
            // Mixers get frames only when the media session has a stream. Each mixer receives its
            // own softClone, referenced only for the duration of onVideo.
            String streamName = "";
            if (session.getMediaSession().getStream() != null) {
                streamName = session.getMediaSession().getStream().getName();
                for (Mixer mixer : mixers) {
                    YUVFrame copyFrame = frame.softClone();
                    copyFrame.incrementRef();
                    try {
                        mixer.onVideo(getSessionId(), (DecoderResult) copyFrame, streamName);
                    } finally {
                        copyFrame.decrementRef();
                    }
                }
            }
        }

        // Each transcoding distributor takes one extra reference on the shared frame as it is
        // queued; processFrame releases its own reference once distribute returns.
        for (VideoDistributor d : videoDistributors.values()) {
            frame.incrementRef();
            hasDistributed = true;
            d.enqueue(frame);
        }
        // The snapshot distributor gets a referenced frame only while it has consumers.
        if (snapshotDistributor.hasConsumers()) {
            frame.incrementRef();
            snapshotDistributor.enqueue(frame);
        }
        // The writer is given the frame without an extra reference.
        if (snapshotWriter != null)
            snapshotWriter.saveSnapshot(frame);
    }

    /**
     * Sessions are collected from the proxy and every distributor before any change, so the loop
     * works on a fixed list while removeSession may drop emptied distributors. Each session is
     * then removed and added back, so addSession re-evaluates proxy eligibility against the
     * current streamFormat.
     */
    private void rebuild(boolean resetDecoder) {
        if (log.isDebugEnabled()) {
            log.debug("Rebuild video processor, codec " + streamFormat.getCodec());
        }

        final List<VideoSession> sessions = new ArrayList<>();
        sessions.addAll(proxyDistributor.getTarget().getSessions());
        for (VideoDistributor d : videoDistributors.values()) {
            sessions.addAll(d.getTarget().getSessions());
        }

        if (log.isDebugEnabled()) {
            log.debug("State before rebuild " + describeGroups());
        }

        for (VideoSession videoSession : sessions) {
            removeSession(videoSession);
            addSession(videoSession);
        }

        if (log.isDebugEnabled()) {
            log.debug("State after rebuild " + describeGroups());
        }

        // With a reset, the decoder is closed and applyProfile runs; the next decodable packet
        // builds a new decoder in canDecode.
        if (resetDecoder) {
            closeDecoder();
            applyProfile();
        }
    }

    private void rebuildForResolution() {
        if (log.isDebugEnabled()) {
            log.debug("Rebuild video processor, resolution " + resolution);
        }

        // The map key stays the requested config; only each distributor's output resolution
        // changes, to the requested size scaled for the new input.
        for (Map.Entry<RtpVideoConfig, VideoDistributor> entry : videoDistributors.entrySet()) {
            RtpVideoConfig config = entry.getKey();
            config = scaleConfig(config);
            entry.getValue().setResolution(config.getVideoResolution());
        }
    }

    @Override
    public boolean addSession(VideoSession videoSession) {
        // The superclass call runs before the running check, so it takes effect even when false is
        // returned.
        super.addSession(videoSession);

        synchronized (lock) {

            // A stopped processor accepts no sessions and returns before the try block.
            if (!running) {
                log.error("Failed to add session. Video processor not running!");
                return false;
            }

            try {

                RtpVideoStreamer rtpVideoStreamer = videoSession.getRtpVideoStreamer();
                if (rtpVideoStreamer != null) {

                    RtpVideoConfig streamerConfig = rtpVideoStreamer.getVideoConfig();

                    // Fall back to the default resolution when none is requested
                    if (streamerConfig.getHeight() == 0) {
                        log.debug("Requested resolution is null, trying to set it from publisher\n" +
                            " streamerRes: " + new VideoResolution(streamerConfig.getWidth(), streamerConfig.getHeight()) + "\n");

                        streamerConfig.setVideoResolution(DEFAULT_RESOLUTION);
                    }

                    // Proxy subscribers receive the publisher's packets, so their streamer config
                    // is given the publisher's SPS/PPS extradata when one can be found.
                    if (isEligibleForProxy(streamerConfig)) {
                        log.debug("Adding video session to proxy group, id " + videoSession.getId());
                        // Push to proxy distributor
                        proxyDistributor.getTarget().addSession(videoSession);

                        // Copy feeding SPS PPS extradata to streamer config
                        if (streamFormat.hasSpropParameterSets()) {
                            log.info("Copy sps pps to streamer config");
                            rtpVideoStreamer.getVideoConfig().setExtradata(streamFormat.getExtradata());
                        }
                        // Or make own SPS PPS extradata from H264 sprop parameter sets
                        else {
                            // For H264 without stored parameter sets, the SDP sprop-parameter-sets
                            // for the publisher's payload type are parsed into SPS (index 0) and
                            // PPS (index 1) and built into extradata. Nothing is copied when there
                            // is no media processor or no such attribute.
                            if ("H264".equals(streamFormat.getCodec().getName())) {
                                log.info("Trying to get sps pps and copy them to streamer config");
                                SdpMediaInfo mediaProcessor = session.getMediaProcessor();
                                if (mediaProcessor != null) {
                                    String spropParameterSets = mediaProcessor.getSpropParameterSets(streamFormat.getCodec().getPt());
                                    if (spropParameterSets != null) {
                                        byte[][] spsAndPPS = AvcConfigUtils.parseSpropParameterSets(spropParameterSets);
                                        byte[] extraData = AvcConfigUtils.buildExtradata(spsAndPPS[0], spsAndPPS[1]);

                                        log.info("Copy sps pps to streamer config");
                                        rtpVideoStreamer.getVideoConfig().setExtradata(extraData);
                                    }
                                }
                            }
                        }
                    } else {
                        // With transcoding disabled, a subscriber that cannot use the proxy is
                        // refused with a MediaException giving the first mismatch found; the
                        // finally block still reports the groups.
                        if (transcodingDisabled) {
                            String reason = describeProxyMismatch(streamerConfig);
                            throw new MediaException(reason);
                        } else {
                            // Joins or creates the distributor for this config. The CDN is told on
                            // every such add, with width and height reported as 0 unless the
                            // config resamples.
                            getOrCreateDistributor(streamerConfig).getTarget().addSession(videoSession);
                            CdnService.getInstance().notifyProfileAvailable(session.getMediaSession(),
                                    new VideoStreamProfile(
                                            streamerConfig.isResample() ? streamerConfig.getWidth() : 0,
                                            streamerConfig.isResample() ? streamerConfig.getHeight() : 0,
                                            streamerConfig.getGopSize(),
                                            streamerConfig.getFps(),
                                            streamerConfig.getBitrate(),
                                            streamerConfig.getCodec().getName(),
                                            streamerConfig.getEncoderPriority(),
                                            streamerConfig.getProfileOverride(),
                                            streamerConfig.getLevelOverride(),
                                            streamerConfig.getPreset(),
                                            streamerConfig.getQuality()));
                        }
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Adding session, rtp video streamer is null for media session " + videoSession.getId());
                    }
                }
                log.info(describeGroups());
                // True whenever a streamer exists, whether it went to the proxy or a distributor;
                // false when there is none.
                return rtpVideoStreamer != null;
            } finally {
                // Runs on every exit from the try block, including a MediaException, but not on
                // the not-running return above.
                notifyTranscodingGroup();
            }
        }
    }

    private String describeProxyMismatch(RtpVideoConfig streamerConfig) {
        // Checks run in this fixed order and the first that applies is returned; a config that
        // fails only the GOP or FPS rule falls through to "unknown".
        if (proxyDisabled) return "enabled disable_streaming_proxy setting";
        if (!streamFormat.getCodec().equals(streamerConfig.getCodec())) {
            return "streamer codec == " + streamerConfig.getCodec().getName() + ", publisher codec == " + streamFormat.getCodec().getName();
        }
        if (streamFormat.getWidth() != streamerConfig.getWidth() || streamFormat.getHeight() != streamerConfig.getHeight()) {
            return "streamer width == " + streamerConfig.getWidth() + " height == " + streamerConfig.getHeight() + ", publisher width == " + streamFormat.getWidth() + " height == " + streamFormat.getHeight();
        }
        if (streamerConfig.isResample()) {
            return "need resample";
        }
        if (streamerConfig.getBitrate() != 0) {
            return "streamer config bitrate == " + streamerConfig.getBitrate();
        }
        return "unknown";
    }

    private boolean isEligibleForProxy(RtpVideoConfig streamerConfig) {
        log.debug("isEligibleForVideoProxy - DISABLE_PROXY - " + proxyDisabled + "; feeding config - " + streamFormat);
        log.debug("isEligibleForVideoProxy - subscribe config - " + streamerConfig);
        // Proxying needs the proxy enabled, the same codec, no resampling, bitrate 0 and GOP and
        // FPS unset or 0. Example: same codec, no resample, bitrate 0, GOP null and FPS 0 is
        // proxied; the same config with FPS 30 is transcoded.
        return !proxyDisabled
                && streamFormat.getCodec().equals(streamerConfig.getCodec())
                && !streamerConfig.isResample()
                && (streamerConfig.getBitrate() == 0)
                && (streamerConfig.getGopSize() == null || streamerConfig.getGopSize() == 0)
                && (streamerConfig.getFps() == null || streamerConfig.getFps() == 0);
    }

    private void requestKeyFrame() {
        if (session != null) {
            log.info("Request K-Frame from far end");
            // A PLI feedback message asks the publisher for a fresh key frame; initDecoder calls
            // this after each new decoder.
            session.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
        }
    }

    @Override
    public boolean removeSession(VideoSession videoSession) {
        try {

            // Proxy membership is checked first, and a session found there is removed without
            // touching any distributor.
            if (proxyDistributor.getTarget().containsSession(videoSession.getId())) {
                proxyDistributor.getTarget().removeSession(videoSession.getId());
                return true;
            }

            RtpVideoStreamer rtpVideoStreamer = videoSession.getRtpVideoStreamer();
            if (rtpVideoStreamer == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing session, rtp video streamer is null for media session " + videoSession.getId());
                }
                return false;
            }
            RtpVideoConfig config = rtpVideoStreamer.getVideoConfig();

            // The distributor is found by equality with the streamer's config, the object
            // addSession used as the key.
            if (!videoDistributors.containsKey(config)) {
                return false;
            }

            final VideoDistributor d = videoDistributors.get(config);
            d.getTarget().removeSession(videoSession.getId());
            // When the last consumer leaves, the distributor is stopped, its target closed and its
            // entry removed, the CDN is told the profile is gone with the same fields used on add,
            // and the disposal is logged. True is returned either way.
            if (!d.hasConsumers()) {
                d.stop();
                d.getTarget().close();

                videoDistributors.remove(config);

                CdnService.getInstance().notifyProfileUnavailable(session.getMediaSession(),
                        new VideoStreamProfile(
                                config.isResample() ? config.getWidth() : 0,
                                config.isResample() ? config.getHeight() : 0,
                                config.getGopSize(),
                                config.getFps(),
                                config.getBitrate(),
                                config.getCodec().getName(),
                                config.getEncoderPriority(),
                                config.getProfileOverride(),
                                config.getLevelOverride(),
                                config.getPreset(),
                                config.getQuality()));

            RemoteEventLogger.getInstance().logStreamEvent(session.getMediaSession().getStream(),
                    SessionState.VIDEO_ENCODER_DISPOSED,
                    config);
            }

            return true;
        } finally {
            // Runs on every return, including the proxy case and the false returns.
            notifyTranscodingGroup();
        }
    }

    @Override
    protected void notifyTranscodingGroup() {
        // Sends a snapshot of the proxy group and every distributor's group parameters
        // asynchronously to the manager API as a StreamTranscodingGroupEvent; the HashSet merges
        // equal group parameters.
        StreamTranscodingGroupsParams params = new StreamTranscodingGroupsParams();
        params.setMediaSessionId(sessionId);
        params.setProxyVideoGroup(proxyDistributor.getGroupParams());

        Set videoGroups = new HashSet<>();
        for (Distributor c : videoDistributors.values()) {
            videoGroups.add(c.getGroupParams());
        }
        params.setVideoGroups(videoGroups);

        ManagerApiConnection.instance().notifyApiAsync(
                ((WCSClient)client).getClient().getRestClientConfig(),
                        "StreamTranscodingGroupEvent", params, true);
    }

    @Override
    public void takeSnapshot(SnapshotListener listener) {
        // The request is added before the lazy start, so the distributor already has a consumer
        // when it begins.
        snapshotDistributor.addRequest(listener);
        if (!snapshotDistributor.isRunning()) {
            snapshotDistributor.start();
        }
    }

    /**
     * Any existing decoder is closed first, and a new one is built from the publisher codec's
     * name. Returns whether a decoder exists afterwards; with a null streamFormat nothing is
     * created or closed.
     */
    private boolean initDecoder() {
        if (streamFormat != null) {
            Codec codec = streamFormat.getCodec();
            byte[] extradata = null;
            if (streamFormat.hasSpropParameterSets()) {
                extradata = streamFormat.getExtradata();
            }
            closeDecoder();
            DecoderConfig config = new DecoderConfig(codec.getName(), TranscoderConfig.SAMPLE_AV_RATIONAL, true);
            decoder = FFCodecFactory.createDecoder(config);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Decoder " + decoder.getId() + ":" + decoder.getName() + " allocated by session " + sessionId);
                LOGGER.debug("Decoder config " + config);
            }
            // Extradata is only set when the publisher has sprop parameter sets. A failure here is
            // logged and the decoder is kept.
            if (extradata != null && extradata.length > 0) {
                log.info("Setting video stream config for decoder");
                try {
                    log.info("DECODER EXTRADATA " + HexUtil.toHex(extradata));
                    decoder.setExtraData(extradata);
                } catch (TranscoderException e) {
                    log.error("Failed to set video stream config for decoder, already closed");
                }
            }
            // A new decoder has no reference picture, so a key frame is requested after every
            // init.
            requestKeyFrame();
        }
        return decoder != null;
    }

    /**
     * Clearing the field makes canDecode build a new decoder on the next packet that needs one.
     */
    private void closeDecoder() {
        if (decoder != null) {
            decoder.close();
            decoder = null;
        }

    }

    private DecoderResult decodeFrame(AbstractDepacketizer packet) {

        if (!canDecode(packet)) {
            return null;
        }

        try {
            // the decoder takes presentation times (an FLV frame's sync time is its decode time)
            DecoderResult frame = decoder.decode(packet.getPayload(true), packet.getTimestamp(), packet.getSeqNumber() + packet.getCompositionTimeOffset(), packet.getPayloadType(), packet.getClockRate(), packet.getHeader());
            if (frame != null) {

                // Marks decoder output from a key frame packet with picture type 1.
                if (FrameType.videoFrameKey.equals(packet.getHeader())) {
                    frame.setPic_type(1);
                }

                // Rotation is read from the session for every frame, so a change in the session's
                // orientation takes effect on the next frame.
                if (rotateFilter != null) {
                    int degrees = session.getVideoFormat().getRotation();
                    rotateFilter.setOrientation(VideoRotator.Rotation.fromDegrees(degrees));
                    frame = rotateFilter.rotate(frame);
                }               
                        
                frameStats.watermark(frame);
                decoderStats.interceptFrame(frame);

            }
            return frame;
        } catch (TranscoderException e) {
            log.warn("Decoder already closed!");
            return null;
        }
    }

    /**
     * Looks up / creates new video distributor for a given video session.
     * @param streamerConfig rtp video streamer config
     * @return existing or newly created distributor instance
     */
    private VideoDistributor getOrCreateDistributor(RtpVideoConfig streamerConfig) {
        // Lookup and insert are separate steps; addSession calls this under the lock.
        log.debug("createAndAddDistributorIfNotExist - with config - " + streamerConfig);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("createAndAddDistributorIfNotExist - with config - " + streamerConfig);
        }

        // An equal config reuses the existing distributor, whatever its current output resolution.
        if (videoDistributors.containsKey(streamerConfig)) {
            return videoDistributors.get(streamerConfig);
        }

        RtpVideoConfig scaledConfig = scaleConfig(streamerConfig);
        // The distributor encodes at the scaled config but is stored under the requested one, so
        // later lookups by the subscriber's config still match.
        final VideoDistributor d = new VideoDistributor(sessionId, client, threaded, scaledConfig, false, streamerConfig.getWatermark());
        d.getTarget().attachSession(session);
        videoDistributors.put(streamerConfig, d);
        // Started at once, so it can take frames from the next distribute call.
        d.start();

        RemoteEventLogger.getInstance().logStreamEvent(session.getMediaSession().getStream(),
                SessionState.VIDEO_ENCODER_CREATED,
                streamerConfig);

        return d;
    }

    private RtpVideoConfig scaleConfig(RtpVideoConfig config) {
        // Scaling happens only when aspect ratio is preserved and an input resolution is known;
        // otherwise the same config object is returned unchanged.
        if (VideoConfig.PRESERVE_ASPECT_RATIO && !resolution.equals(VideoResolution.EMPTY)) {
            RtpVideoConfig clone = config.clone();
            clone.setVideoResolution(VideoConfig.scale(resolution, config.getVideoResolution()));
            // A result under 2 pixels is logged with a stack trace, but the clone is still
            // returned.
            if (clone.getWidth() < 2 || clone.getHeight() < 2) {
                LOGGER.error("Failed scaling", new Exception("Failed to scale from " + resolution + " to " +
                        config.getVideoResolution() + ", result is " + clone.getVideoResolution()));
            }
            return clone;
        }
        return config;
    }

    /**
     * Precheck if it's ok to decode the frame.
     * @param packet Chunk of data from receiver
     * @return true if it is decodable
     */
    private boolean canDecode(AbstractDepacketizer packet) {
        // A decoder is created lazily, and only while running; when stopped with no decoder, the
        // final check returns false.
        if (decoder == null && running) {
            if (!initDecoder()) {
                log.error("Failed to init video decoder");
                return false;
            }
        }

        // Re-initialize the decoder when the timestamp goes backwards
        if (!isTimestampAdvancing(packet.getTimestamp())) {
            if (!initDecoder()) {
                log.error("Failed to re-init video decoder");
                return false;
            }
        }

        if (shouldWaitForKeyFrame(packet)) {
            if (log.isDebugEnabled()) {
                log.debug("Wait for key frame to decode");
            }
            return false;
        }

        return decoder != null;
    }

    /**
     * Whether we should wait for key frame.
     * @param packet Chunk of data from receiver
     * @return true if stream needs to wait for next key frame
     */
    private boolean shouldWaitForKeyFrame(AbstractDepacketizer packet) {
        // A key frame starts the warmup period
        if (FrameType.videoFrameKey.equals(packet.getHeader())) {
            // A key frame starts warmup, is always decoded and resets the counter.
            warmingUp = true;
            warmupFrameCount = 0;
            return false;
        }

        boolean needWarmup = decoder != null && !decoder.hasDecodingPoint();

        // Without a decoding point, up to warmupFrames non-key frames are still decoded after a
        // key frame. Example with warmupFrames 3: the 1st and 2nd are decoded, the 3rd is decoded
        // and ends warmup, and a 4th still lacking a decoding point is held back.
        if (needWarmup && warmingUp && warmup) {   // decoder is in warmup state
            warmupFrameCount++;
            if (warmupFrameCount >= warmupFrames)
                warmingUp = false;
            return false;
        }

        // With warmup off or finished, frames are held back only while the decoder has no decoding
        // point.
        return needWarmup;
    }

    private boolean isTimestampAdvancing(long timestamp) {
        boolean advancing = false;

        // The first packet always counts as advancing, and so does a timestamp equal to the
        // previous one.
        if (lastTimestamp == -1) {
            advancing = true;
        } else {
            if (timestamp - lastTimestamp >= 0) {
                advancing = true;
            }
        }

        // Updated whatever the result, so only the step from the previous packet is judged.
        lastTimestamp = timestamp;

        return advancing;
    }

    private String describeGroups() {
        StringBuilder builder = new StringBuilder();
        builder.append("GROUPS:\n");
        // The proxy target is listed first, then each transcoding distributor's target, one per
        // line.
        builder.append(proxyDistributor.getTarget() + "\n");
        for (VideoDistributor d : videoDistributors.values()) {
            builder.append(d.getTarget() + "\n");
        }
        return builder.toString();
    }

    private void startAutoSnapshot() {
        // SIP calls get no auto snapshot writer unless their media is wrapped as a stream.
        if (session.getMediaSession().getSipCall() != null && !session.getMediaSession().getSipCall().wrapMediaAsStream()) {
            if (log.isDebugEnabled()) {
                log.debug("Auto snapshot writer doesn't work for SIP call");
            }
            return;
        }
        this.snapshotWriter = new SnapshotWriter(client, session);
    }

    public ProcessorStats getStatistics() {
        // Decoder processing time is -1 when no decoder exists, and incoming FPS comes from the
        // session's VIDEO_FPS metric. Transcoding distributors are listed first and the proxy
        // last.
        final ProcessorStats stats = new ProcessorStats(
                resolution,
                streamFormat.getCodec().getName(),
                queue.size(),
                decoder != null ? decoder.getAverageProcessingTime() : -1,
                session.getIncomingVideoStatistics().getMetricValues()
                        .get(MetricType.VIDEO_FPS.name()).intValue());
        for (VideoDistributor d : videoDistributors.values()) {
            stats.getDistributors().add(d.getStats());
        }
        stats.getDistributors().add(proxyDistributor.getStats());
        return stats;
    }

    @Override
    public List<IVideoStreamProfile> getProfiles() {
        final List<IVideoStreamProfile> list = new ArrayList<>();
        // The source profile is listed only once both dimensions are known, with an empty encoder
        // priority, followed by each requested config, unscaled.
        if (streamFormat.getWidth() > 0 && streamFormat.getHeight() > 0) {
            list.add(new VideoStreamProfile(
                    streamFormat.getWidth(), streamFormat.getHeight(),
                    streamFormat.getGopSize(), streamFormat.getFps(), streamFormat.getBitrate(), streamFormat.getCodec().getName(), "",
                    streamFormat.getProfileOverride(),
                    streamFormat.getLevelOverride(),
                    streamFormat.getPreset(),
                    streamFormat.getQuality()
                    ));
        }
        for (RtpVideoConfig config : videoDistributors.keySet()) {
            list.add(new VideoStreamProfile(
                    config.getWidth(), config.getHeight(),
                    config.getGopSize(), config.getFps(), config.getBitrate(), config.getCodec().getName(), config.getEncoderPriority(),
                    config.getProfileOverride(),
                    config.getLevelOverride(),
                    config.getPreset(),
                    config.getQuality()
                    ));
        }
        return list;
    }

    @Override
    protected IVideoStreamProfile getStreamProfile() {
        // Null until the source dimensions are known; unlike getProfiles, it uses streamFormat's
        // encoder priority.
        if (streamFormat.getWidth() > 0 && streamFormat.getHeight() > 0) {
            return new VideoStreamProfile(
                    streamFormat.getWidth(), streamFormat.getHeight(),
                    streamFormat.getGopSize(), streamFormat.getFps(), streamFormat.getBitrate(), streamFormat.getCodec().getName(), streamFormat.getEncoderPriority(),
                    streamFormat.getProfileOverride(),
                    streamFormat.getLevelOverride(),
                    streamFormat.getPreset(),
                    streamFormat.getQuality()
            );
        }
        return null;
    }

    @Override
    public void addMixer(Mixer mixer) {
        // Only delegates to the superclass.
        super.addMixer(mixer);
    }

    @Override
    public String toString() {
        // Shows the running flag and the current group layout from describeGroups.
        return  "VideoProcessor ID: " + sessionId + "\n" +
                " running: " + running + "\n " +
                describeGroups();
    }

}
