/*
 * Decodes queued video frames and fans the decoded pictures out to one distributor per RTP video
 * configuration. A worker loop in run polls the inherited queue and passes each item to
 * processFrame. processFrame records the raw frame when a file recorder exists, decodes it,
 * optionally runs it through an FPS filter, and enqueues the result on every distributor. Sessions
 * are grouped by their streamer's RtpVideoConfig: addSession creates or reuses a distributor, and
 * removeSession stops and drops one once it has no consumers. The decoders list is shared between
 * threads and guarded by synchronizing on the list itself, and a NullDepacketizer item triggers a
 * rebuild of the groups and decoders.
 */
package com.norvanix.media.processing;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.NullDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.distributor.IVideoDistributor;
import com.norvanix.media.distributor3.Distributor;
import com.norvanix.media.distributor3.SnapshotListener;
import com.norvanix.media.distributor3.VideoDistributor;
import com.norvanix.media.distributor3.VideoMultiDistributor;
import com.norvanix.media.filter.FpsFilter;
import com.norvanix.media.filter.FrameFilter;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.rtp.RtpVideoStreamer;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class VideoMultiProcessor extends AbstractVideoProcessor {
    private static final String NAME = "VideoMultiProcessor";
    /**
     * Fallback written into a streamer config whose width or height is 0, before that config is
     * used as a distributor key.
     */
    private static final VideoResolution DEFAULT_RESOLUTION = new VideoResolution(640, 480);
    /**
     * Keyed by RtpVideoConfig, so sessions whose configs are equal share one distributor; a
     * concurrent map because the worker thread iterates it while sessions are added and removed
     * from other calls.
     */
    private final Map<RtpVideoConfig, Distributor> distributors;
    /**
     * Guarded by synchronizing on the list itself wherever decoding, closing or clearing can
     * overlap with the worker thread.
     */
    final private List<FFDecoder> decoders = new ArrayList<FFDecoder>();
    private VideoSession session2;
    /**
     * Stays null unless the FPS filter setting is enabled; processFrame and stop both check for
     * null.
     */
    private FrameFilter fpsLimiter;
    /**
     * -1 means no frame has been seen yet; isNewTimecode overwrites it on every call.
     */
    private long lastTimecode = -1;

    public VideoMultiProcessor(VideoSession session, MediaClient mediaClient, boolean proxyHub, boolean disableProxyConnection, RtpVideoConfig rtpVideoConfig) {
        super(session.getId(), mediaClient, proxyHub, disableProxyConnection, mediaClient.getWCSClient().getLogger(NAME), rtpVideoConfig);
        this.session2 = session;
        this.distributors = new ConcurrentHashMap<RtpVideoConfig, Distributor>();
        if (Settings.VIDEO_FILTER_ENABLE_FPS.getValue()) {
            fpsLimiter = new FpsFilter(log, Settings.VIDEO_FILTER_FPS.getValue(),
                    Settings.VIDEO_FILTER_FPS_GAP_COEFFICIENT.getValue(),
                    Settings.VIDEO_FILTER_FPS_GOP_SYNCHRONIZATION.getValue());
        }
        // If streamFormat is still null this creates nothing, and ensureDecoders builds the
        // decoders later on the first frame.
        initDecoders();
    }

    @Override
    protected String threadName() {
        return NAME + '-' + sessionId;
    }

    @Override
    public void run() {
        log.info("Starting with queue size " + queue.size());
        while (running) {
            try {
                // The wait is bounded by maxWaitingTime so the loop rechecks running even when no
                // frames arrive, letting stop end it.
                Object data = queue.poll(maxWaitingTime, TimeUnit.MILLISECONDS);
                if (data == null) {
                    if (log.isDebugEnabled()) log.debug("run(): data==null, queueIsEmpty=" + queue.isEmpty());
                    continue;
                }
                processFrame(data);
            } catch (InterruptedException ignore) {
                log.warn("Interrupted");
            }
        }
        log.info("Ended with queue size " + queue.size());
    }

    @Override
    public void stop() {
        super.stop();
        // Closing under the list lock means a decode already running on the worker thread finishes
        // before its decoder is closed.
        synchronized (decoders) {
            for (FFDecoder decoder : decoders) {
                if (decoder != null) {
                    decoder.close();
                }
            }
            decoders.clear();
        }
        for (Distributor distributor : distributors.values()) {
            // Each distributor is stopped in its own try, so one failure is logged and the rest
            // are still stopped.
            try {
                stopDistributor(distributor);
            } catch (Exception ex) {
                log.warn("Error video distributor terminating, e: ", ex);
            }
        }
        if (fpsLimiter != null) {
            fpsLimiter.release();
        }
    }

    @Override
    protected void processFrame(Object data) {
        try {
            if (!(data instanceof AbstractDepacketizer)) {
                log.error("Data is not AbstractFrame");
            }
            AbstractDepacketizer frame = (AbstractDepacketizer) data;
            // A NullDepacketizer carries no picture here; it only signals that groups and decoders
            // must be rebuilt.
            if (frame instanceof NullDepacketizer) {
                rebuild();
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug("Process video frame " + frame.getTimestamp() + " sync " + frame.getSeqNumber());
            }

            FileRecorder fileRecorder = session2.getMediaSession().getFileRecorder();
            if (fileRecorder != null) {
                recordVideoFrame(fileRecorder, frame);
            }
            DecoderResult decodingResult;
            // Decoding holds the decoders lock so stop or rebuild cannot close a decoder in the
            // middle of a decode.
            synchronized (decoders) {
                decodingResult = decodeFrame(frame);
            }
            if (decodingResult != null) {
                if (fpsLimiter != null) {
                    YUVFrame[] filteredFrames = null;
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("Process filtering video frame " + decodingResult.getTimecode() + " sync " + decodingResult.getSyncTime());
                        }
                        // The filter can return several frames or none for one decoded result, and
                        // each returned frame is distributed separately.
                        filteredFrames = fpsLimiter.filter(decodingResult);
                        for (YUVFrame filteredFrame : filteredFrames) {
                            // The processor holds its own reference while distributing, so the
                            // frame cannot be released before every distributor has taken its own
                            // reference.
                            filteredFrame.incrementRef();
                            if (log.isDebugEnabled()) log.debug("Process filtered video frame " + filteredFrame.getTimecode() + " sync " + filteredFrame.getSyncTime());
                            distributeResult((DecoderResult) filteredFrame);
                            filteredFrame.decrementRef();
                        }
                    } catch (Throwable e) {
                        log.error("Got exception during video filtering", e);
                    }
                } else {
                    decodingResult.incrementRef();
                    distributeResult(decodingResult);
                    decodingResult.decrementRef();
                }
            }
        } catch (Exception e) {
            log.error("processor stoped, reason: ", e);
        }
        // Set on every call, even when decoding yielded nothing or threw, so it marks processing
        // activity rather than output.
        lastFrameTime.set(System.currentTimeMillis());
    }

    /**
     * Takes one extra reference per distributor before enqueueing; with three distributors the
     * count rises by three, one per enqueued use of the same result.
     */
    private void distributeResult(DecoderResult result) {
        for (Distributor distributor : distributors.values()) {
            result.incrementRef();
            distributor.enqueue(result);
        }
    }

    /**
     * Sessions are collected before any are moved. Removing the last session of a group stops and
     * drops its distributor, and re-adding creates a fresh one for the session's current config.
     * Afterwards all decoders are closed and cleared, and ensureDecoders recreates them on the
     * next frame.
     */
    private void rebuild() {
        if (log.isDebugEnabled()) log.debug("Rebuild video processor, codec " + streamFormat.getCodec());
        List<VideoSession> toRebuild = new ArrayList<VideoSession>();
        for (Distributor distributor : distributors.values()) {
            IVideoDistributor distributor2 = getGroup(distributor);
            toRebuild.addAll(distributor2.getSessions());
        }
        if (log.isDebugEnabled()) log.debug("State before rebuild " + describeGroups());
        for (VideoSession session : toRebuild) {
            removeSession(session);
            addSession(session);
        }
        if (log.isDebugEnabled()) log.debug("State after rebuild " + describeGroups());
        synchronized (decoders) {
            for (FFDecoder decoder : decoders) {
                decoder.close();
            }
            decoders.clear();
        }
    }

    @Override
    public boolean addSession(VideoSession session) {
        super.addSession(session);
        //Register session in the distributor group matching its video config
        synchronized (lock) {
            if (!running) {
                log.error("Failed to add session. Video processor not running!");
                return false;
            }
            try {
                RtpVideoStreamer videoStreamer = session.getRtpVideoStreamer();
                if (videoStreamer != null) {
                    RtpVideoConfig rtpConfig = videoStreamer.getConfig();
                    // The default is set on the streamer's own config object, so that mutated
                    // object becomes the map key for this session.
                    if (rtpConfig.getWidth() == 0 || rtpConfig.getHeight() == 0) {
                        log.debug("Requested resolution is null, trying to set it from publisher\n streamerRes: "
                                + new VideoResolution(rtpConfig.getWidth(), rtpConfig.getHeight()) + "\n");
                        rtpConfig.setVideoResolution(DEFAULT_RESOLUTION);
                    }

                    Distributor distributor = getOrCreateDistributor(rtpConfig);
                    IVideoDistributor group = getGroup(distributor);
                    group.addSession(session);

                    //Request a key frame once if any decoder has no decoding point yet
                    synchronized (decoders) {
                        for (FFDecoder decoder : decoders) {
                            if (!decoder.hasDecodingPoint()) {
                                requestKeyFrame();
                                break;
                            }
                        }
                    }
                } else {
                    if (log.isDebugEnabled())
                        log.debug("Adding session, rtp video streamer is null for media session " + session.getId());
                }

                log.info(describeGroups());

                // True only when the session had a streamer and was placed in a distributor group.
                return videoStreamer != null;
            } finally {
                // Runs on every exit path, including the early return when the processor is not
                // running.
                notifyTranscodingGroup();
            }
        }
    }

    private boolean isCompatible(RtpVideoConfig rtpConfig) {
        return false;
    }

    private void requestKeyFrame() {
        if (session2 != null) {
            log.info("Request K-Frame from far end");
            // PLI is the RTCP Picture Loss Indication feedback, which asks the sender to produce a
            // new key frame.
            session2.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
        }
    }

    @Override
    public boolean removeSession(VideoSession session) {
        try {
            RtpVideoStreamer streamer = session.getRtpVideoStreamer();
            if (streamer == null) {
                if (log.isDebugEnabled())
                    log.debug("Removing session, rtp video streamer is null for media session " + session.getId());
                return false;
            }

            RtpVideoConfig rtpConfig = streamer.getConfig();

            // The lookup uses the streamer's current config, so a session is only found if that
            // config still equals the key it was added under.
            if (!distributors.containsKey(rtpConfig)) {
                return false;
            }

            Distributor distributor = distributors.get(rtpConfig);

            getGroup(distributor).removeSession(session.getId());
            // Once the last consumer leaves, the distributor is stopped and removed, so a later
            // session with the same config gets a new distributor.
            if (!distributor.hasConsumers()) {
                stopDistributor(distributor);
                distributors.remove(rtpConfig);
            }

            return true;
        } finally {
            notifyTranscodingGroup();
        }
    }

    @Override
    protected void notifyTranscodingGroup() {

    }

    @Override
    public void takeSnapshot(SnapshotListener snapshot) {
    }

    @Override
    public List<IVideoStreamProfile> getProfiles() {
        return null;
    }

    /**
     * Closes and clears any existing decoders, then creates one decoder per comma-separated entry
     * of the priority setting and per TranscoderMode, in that order. For example, two entries and
     * three modes give six decoders. When the stream has sprop parameter sets, their extradata is
     * set on each decoder. Returns false when streamFormat is null or nothing was created.
     */
    private boolean initDecoders() {
        if (streamFormat != null) {
            Codec c = streamFormat.getCodec();
            byte[] config = null;
            if (streamFormat.hasSpropParameterSets()) {
                config = streamFormat.getExtradata();
            }
            for (FFDecoder decoder : decoders) {
                decoder.close();
            }
            decoders.clear();
            for (String decoderPriority : Settings.DECODER_PRIOTIRY.getValue().split(",")) {
                DecoderConfig decoderConfig = new DecoderConfig(c.getName(), TranscoderConfig.SAMPLE_AV_RATIONAL, true, decoderPriority);
                for (TranscoderMode decoderMode : TranscoderMode.values()) {
                    FFDecoder decoder = FFCodecFactory.createDecoder(decoderConfig, decoderMode);
                    decoders.add(decoder);
                    if (config != null && config.length > 0) {
                        log.info("Setting video stream config for decoder");
                        try {
                            log.info("DECODER EXTRADATA " + HexUtil.toHexString(config));
                            decoder.setExtraData(config);
                        } catch (TranscoderException ex) {
                            log.error("Failed to set video stream config for decoder, already closed");
                        }
                    }
                }
            }
        }
        return !decoders.isEmpty();
    }

    /**
     * Every decoder is fed every frame so each keeps its own decoding state, but only the first
     * non-null result is returned and later outputs are discarded. A closed decoder is skipped
     * with a warning. Returns null when ensureDecoders fails.
     */
    private DecoderResult decodeFrame(AbstractDepacketizer frame) {
        DecoderResult result = null;
        if (ensureDecoders(frame)) {
            byte[] data = frame.getPayload(true);
            for (FFDecoder decoder : decoders) {
                try {
                    if (result == null) {
                        result = decoder.decode(data, frame.getTimestamp(), frame.getSeqNumber(), frame.getPayloadType(), frame.getClockRate(), frame.getHeader());
                        if (result != null) {
                            // When the depacketized header is the key-frame type, the result is
                            // marked with picture type 1.
                            if (FrameType.videoFrameKey.equals(frame.getHeader())) {
                                result.setPic_type(1);
                            }
                        }
                    } else {
                        decoder.decode(data, frame.getTimestamp(), frame.getSeqNumber(), frame.getPayloadType(), frame.getClockRate(), frame.getHeader());
                    }
                } catch (TranscoderException ex) {
                    log.warn("Decoder already closed!");
                    continue;
                }

            }
            return result;
        } else {
            return null;
        }
    }

    private Distributor getOrCreateDistributor(RtpVideoConfig rtpVideoConfig) {
        log.debug("createAndAddDistributorIfNotExist - with config - " + rtpVideoConfig);
        // The contains-then-put pair is not atomic on its own; addSession calls this under lock.
        if (distributors.containsKey(rtpVideoConfig)) {
            return distributors.get(rtpVideoConfig);
        }

        Distributor distributor = null;
        // The setting selects which distributor implementation serves new configs, and getGroup
        // and stopDistributor handle each type differently.
        if (Settings.VIDEO_DISTRIBUTOR_MULTI_TEST.getValue()) {
            distributor = new VideoMultiDistributor(sessionId, client, threaded, rtpVideoConfig, false);
        } else {
            distributor = new VideoDistributor(sessionId, client, threaded, rtpVideoConfig, false);
        }
        distributors.put(rtpVideoConfig, distributor);
        distributor.start();
        return distributor;
    }

    /**
     * Creates decoders if none exist while running, and also rebuilds them whenever the frame
     * timestamp goes backwards. For example, with the last timestamp at 9000, a frame at 6000
     * forces a re-init, while a frame at 9000 or later does not. If the first init fails, the
     * timestamp check is skipped and lastTimecode is not updated.
     */
    private boolean ensureDecoders(AbstractDepacketizer frame) {
        if (decoders.isEmpty() && running)
            if (!initDecoders()) {
                log.error("Failed to init video decoder");
                return false;
            }
        if (!isNewTimecode(frame.getTimestamp())) {
            if (!initDecoders()) {
                log.error("Failed to re-init video decoder");
                return false;
            }
        }
        return !decoders.isEmpty();
    }

    private boolean isNewTimecode(long timecode) {
        boolean result = false;
        if (lastTimecode == -1) {    //it means first frame - allowed
            result = true;
        } else if (timecode - lastTimecode >= 0) { //timecode did not go backwards
            result = true;
        } else {
            result = false;
        }
        lastTimecode = timecode;
        return result;
    }

    /**
     * Returns a VideoDistributor's target, or a VideoMultiDistributor's first encoder, and null
     * for any other Distributor type.
     */
    private IVideoDistributor getGroup(Distributor distributor) {
        IVideoDistributor group = null;
        if (distributor instanceof VideoDistributor) {
            group = ((VideoDistributor) distributor).getTarget();
        } else if (distributor instanceof VideoMultiDistributor) {
            group = ((VideoMultiDistributor) distributor).getFirstEncoder();
        }
        return group;
    }

    /**
     * A VideoDistributor's target group is stopped after the distributor stops; a
     * VideoMultiDistributor is released instead.
     */
    private void stopDistributor(Distributor distributor) {
        // The distributor is stopped before its group is stopped or released.
        distributor.stop();
        if (distributor instanceof VideoDistributor) {
            getGroup(distributor).stop();
        } else if (distributor instanceof VideoMultiDistributor) {
            ((VideoMultiDistributor) distributor).release();
        }
    }

    @Override
    protected IVideoStreamProfile getStreamProfile() {
        return null;
    }

    /**
     * Produces one line per distributor group, used in log messages and in toString.
     */
    private String describeGroups() {
        StringBuilder describer = new StringBuilder();
        describer.append("GROUPS:").append("\n");
        for (Distributor distributor : distributors.values()) {
            IVideoDistributor group = getGroup(distributor);
            describer.append(group + "\n");
        }
        return describer.toString();
    }

    @Override
    public String toString() {
        return "VideoProcessor ID: " + sessionId + "\n" +
                " running: " + running + "\n" +
                " " + describeGroups();
    }
}
