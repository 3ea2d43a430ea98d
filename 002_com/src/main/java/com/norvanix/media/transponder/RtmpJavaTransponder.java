/*
 * Pushes a published session's H.264 access units and audio to an RTMP URL through an RtmpWriter
 * obtained from RtmpWriterFactory. One constructor takes key-frame and stream-name-prefix settings
 * from global Settings. The other takes them from a TransponderStartup, along with fps, GOP, flash
 * version and whether connecting should wait. start() creates, connects and starts the writer;
 * after that, isWriterReady gates each frame on whether the feeding session carries video, which
 * checkVideo decides once. On a write failure the transponder stops and, if enabled in settings,
 * tries to reconnect by starting a new transponder through TransponderManager. stop shuts the
 * writer down and hands it back to the factory.
 */
package com.norvanix.media.transponder;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.sync.TimePair;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.remote.rtmp.RtmpWriter;
import com.norvanix.server.remote.rtmp.RtmpWriterFactory;
import com.norvanix.server.remote.rtmp.PublisherState;
import com.google.common.base.Strings;

import java.math.BigInteger;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;

import org.bouncycastle.util.Arrays;

public class RtmpJavaTransponder extends MediaTransponder {

    /**
     * Set by initWriter from RtmpWriterFactory and handed back to the factory in stop.
     */
    private RtmpWriter writer;
    private long frameCounter = 0;
    private int kframeInterval;
    /**
     * When true, playVideo asks the video source for a key frame every kframeInterval frames.
     */
    private boolean forceKframeInterval;
    private static final Codec placeholderCodec = new com.norvanix.media.codec.video.VideoCodec();
    private String streamNamePrefix;
    /**
     * Makes checkVideo inspect the feeding session only once; later calls read the writer's
     * hasVideo flag instead.
     */
    private boolean videoChecked = false;
    /**
     * Passed to writer.connect; only the startup constructor sets it, so the other constructor
     * leaves it false.
     */
    private boolean waitForConnect = false;

    public RtmpJavaTransponder(WCSClient client, MediaSession mediaSession, Stream stream, boolean prepare) {
        super(client, mediaSession, prepare);
        // A clone is used, so the prefix and flags applied later do not change the caller's
        // Stream.
        this.stream = stream.clone();
        this.stream.setSdp(this.sdp);
        // 130 random bits in radix 32, at most 26 characters, used by TransponderManager as the
        // registry key.
        this.stream.setMediaSessionId(new BigInteger(130, new SecureRandom()).toString(32));
        this.stream.setPublished(false);
        this.stream.setMediaProvider("Flash");
        this.stream.setMediaType("push");
        kframeInterval = Settings.RTMP_TRANSPONDER_KFRAME_INTERVAL.getValue();
        forceKframeInterval = Settings.RTMP_TRANSPONDER_FORCE_KFRAME_INTERVAL.getValue();
        streamNamePrefix = Settings.RTMP_TRANSPONDER_STREAM_NAME_PREFIX.getValue();

        logger.info("Created rtmp transponder, rtmp url " + stream.getRtmpUrl());
    }


    public RtmpJavaTransponder(WCSClient client, MediaSession mediaSession, Stream stream, boolean prepare, TransponderStartup transponderStartup, boolean waitForConnect) {
        super(client, mediaSession, prepare, transponderStartup);

        this.stream = stream.clone();
        this.stream.setSdp(this.sdp);
        this.stream.setMediaSessionId(new BigInteger(130, new SecureRandom()).toString(32));
        this.stream.setPublished(false);

        // Fps and GOP from the startup are copied onto the cloned stream before the writer is
        // created.
        setRtmpFlashVersion(transponderStartup.getRtmpFlashVersion());
        this.stream.setFps(transponderStartup.getFps());
        this.stream.setGop(transponderStartup.getKeyFrameInterval());

        if (transponderStartup.getKeyFrameInterval() > 0) {
            this.kframeInterval = transponderStartup.getKeyFrameInterval();
        }

        this.waitForConnect = waitForConnect;

        kframeInterval = transponderStartup.getRtmpTransponderKframeInterval();
        forceKframeInterval = transponderStartup.isRtmpTransponderForceKframeInterval();
        streamNamePrefix = transponderStartup.getRtmpTransponderStreamNamePrefix();
        logger.info("Created rtmp transponder, rtmp url " + stream.getRtmpUrl());
    }

    @Override
    public void start() throws Exception {
        super.start();
        initWriter();
        finishStart();
    }

    @Override
    public void playVideo(AbstractDepacketizer payload) {
        if (logger.isDebugEnabled()) {
            logger.debug("Play video frame, ts " + payload.getTimestamp() + ", type " + payload.getHeader());
        }
        frameCounter++;
        // kframeInterval must be non-zero when key frames are forced, or the modulo throws.
        if (forceKframeInterval && frameCounter%kframeInterval == 0) {
            // The Picture Loss Indication goes to the remote address of the video RTP session's
            // source registered under id 0.
            SocketAddress remoteAddress = mediaSession.getVideoSession().getRtpSession().getSource(Long.valueOf(0)).getRemoteAddress();
            RtcpCompound rtcpCompound = new RtcpCompound(new PictureLossIndication());
            mediaSession.getVideoSession().getRtpSession().sendRtcp(remoteAddress, rtcpCompound);
        }
        // Unlike the FFmpeg variant, the frame is handed to the writer directly (started in initWriter).
        if (isWriterReady((H264AccessUnit) payload)) {
            // The cast throws ClassCastException for any depacketizer other than an
            // H264AccessUnit.
            this.writer.playVideo((H264AccessUnit) payload);
        }
    }

    @Override
    public boolean playAudio(String name, Codec codec, byte[] audio, long ts, long timeSync) {
        if (logger.isDebugEnabled()) {
            logger.debug("Play audio, ts " + ts + "; timeSync - " + timeSync);
        }
        // Null marks an audio call, which isWriterReady lets through even when the stream has no
        // video.
        if (isWriterReady(null)) {
            // Muted transponders send silence
            if (isMuted()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Audio is muted");
                }
                // Zeroes the caller's own array in place, so the buffer passed in is silenced as
                // well.
                Arrays.fill(audio, (byte) 0);
            }
            // The ts argument is not forwarded: the writer gets an empty name and timestamp 0, and
            // only timeSync is passed through.
            this.writer.playAudio("",codec, audio, 0,timeSync);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Synchronized on the transponder. It refuses video frames on a stream without video but lets
     * audio through: for audio, isNoFrame is true, so the first test fails and the call goes on.
     * Because initWriter already started the writer, the started check usually decides. For a
     * writer that is not started on a video stream, a key frame returns true without calling
     * start.
     */
    private synchronized boolean isWriterReady(H264AccessUnit payload) {
        if (writer == null || (!checkVideo() && !isNoFrame(payload))) {
            if (logger.isDebugEnabled()) logger.debug("Writer is not ready");
            return false;
        }
        if (writer.isStarted()) {
            return true;
        }
        if (!stream.isHasVideo()) {
            writer.start();
            return true;
        }
        if (payload == null || !FrameType.videoFrameKey.equals(payload.getHeader())) {
            if (logger.isDebugEnabled()) logger.debug("Writer is not ready");
            return false;
        }
        return true;
    }

    /**
     * A null payload means the caller is playAudio rather than playVideo.
     */
    private boolean isNoFrame(H264AccessUnit payload) {
        return payload == null;
    }

    @Override
    public void stop(Throwable cause) {
        super.stop(cause);
        if (writer != null) {
            writer.shutdown();
            // Release happens after shutdown and only when a writer was created.
            RtmpWriterFactory.getInstance().release(writer);
        }
    }

    /**
     * A malformed URL throws URISyntaxException out of start(), which TransponderManager turns
     * into a TransponderConflictException.
     */
    private void initWriter() throws URISyntaxException {
        logger.info("Init rtmp writer");

        if (!Strings.isNullOrEmpty(streamNamePrefix)) {
            String name = streamNamePrefix + stream.getName();
            logger.info("Change rtmp stream name to " + name);
            stream.setName(name);
        }
        normalizeRtmpUrl();
        writer = RtmpWriterFactory.getInstance().createWriter(client, new URI(stream.getRtmpUrl()), stream.getName(), getRtmpFlashVersion(),
                new FFOutputWriterListener() {
                    @Override
                    public void initFailed(FFInitException cause) {
                        stop(cause);
                    }

                    @Override
                    public void writeFailed(WriteException cause) {
                        stop(cause);
                        // Reconnect is attempted only after write failures, never after init
                        // failures, and only after this transponder has stopped.
                        if (Settings.RTMP_PUSH_RESTORE.getValue()) {
                            reconnect();
                        }
                    }
                }
        );
        // Runs before connect and start, so a no-video decision reaches the writer first; it also
        // sets videoChecked, so later calls only read the writer's flag.
        checkVideo();
        writer.connect(waitForConnect);
        writer.start();
    }

    /**
     * Makes up to RTMP_PUSH_RESTORE_ATTEMPTS attempts and sleeps before each one. With 3 attempts
     * and 5000 ms, new transponders are tried about 5, 10 and 15 seconds after the failure. Each
     * attempt starts a fresh transponder with waitForConnect set, so its writer state can be
     * checked at once. A STOPPED or FAILED writer is stopped and retried. Any exception, including
     * one from the sleep, ends the retries.
     */
    private void reconnect() {
        for (int i = 0; i < Settings.RTMP_PUSH_RESTORE_ATTEMPTS.getValue(); i++) {
            try {
                Thread.sleep(Settings.RTMP_PUSH_RESTORE_INTERVAL_MS.getValue());
                LOG.info("Trying to reconnect. Attempt n" + (i + 1));
                // Uses the startup held by the base class, so the new transponder gets the same
                // URL, stream name and options.
                MediaTransponder mediaTransponder = TransponderManager.getInstance().startTransponder(startup, true);
                RtmpJavaTransponder t = (RtmpJavaTransponder) mediaTransponder;
                if (t.getWriter().getState().equals(PublisherState.STOPPED) || t.getWriter().getState().equals(PublisherState.FAILED)) {
                    mediaTransponder.stop(null);
                } else {
                    LOG.info("Successfully reconnected to " + stream.getRtmpUrl());
                    return;
                }
            } catch (Exception ex) {
                LOG.error("Reconnect failed, exception while reconnect", ex);
                return;
            }
        }
        LOG.warn("Reconnect failed, url: " + stream.getRtmpUrl());
    }

    /**
     * On the first call, video counts as absent if the feeding session is null, if its video SDP
     * direction is inactive or sendonly, or if its media processor skips media; the writer is then
     * told there is no video. The first call never sets the flag to true. Every later call returns
     * writer.isHasVideo(), so the writer must already exist.
     */
    private boolean checkVideo() {
        if (!videoChecked) {
            videoChecked = true;
            if (feedSession == null) {
                logger.error("Feeding media session is null!");
                writer.setHasVideo(false);
                return false;
            } else if ((feedSession.getVideoSession().getSdpState() != null && (SdpDirection.inactive.equals(feedSession.getVideoSession().getSdpState()) ||
                    SdpDirection.sendonly.equals(feedSession.getVideoSession().getSdpState()))) ||
                    (feedSession.getVideoSession().getMediaProcessor() != null && feedSession.getVideoSession().getMediaProcessor().isSkipMedia())) {
                if (logger.isDebugEnabled()) logger.debug("Stream without video");
                writer.setHasVideo(false);
                return false;
            }
        } else {
            return writer.isHasVideo();
        }
        return true;
    }

    @Override
    public WCSClient getWCSClient() {
        return client;
    }

    @Override
    public MediaConfig getMediaConfig() {
        return client.getMediaConfig();
    }

    /**
     * These callbacks are ignored, and video reaches the writer only through
     * playVideo(AbstractDepacketizer).
     */
    @Override
    public void playVideo(String name, Codec codec, byte[] video, boolean keyFrame, long ts, Integer markerBit, long timeSync) {

    }

    @Override
    public void playVideo(String name, RtpPacket rtpPacket, IVideoStreamProfile profile) {

    }

    @Override
    public void notifyControlPacket(RtcpPacket controlPacket){

    }

    @Override
    public void notifyAudioTime(TimePair audioPair){

    }

    @Override
    public void notifyVideoTime(TimePair videoPair){

    }

    @Override
    public void notifyAudioCodec(String codecName, String groupId) {

    }

    @Override
    public void notifyVideoFormat(VideoFormat videoFormat, String groupId) {

    }

    @Override
    public void notifyRecordComplete(RecordReport report) {

    }

    @Override
    public void lostAudioPacket(int localPort) {

    }

    @Override
    public void callbackHold(String sdpDirection, Boolean isAudio) {

    }

    /**
     * reconnect reads the state of a newly started transponder's writer through this.
     */
    public RtmpWriter getWriter() {
        return writer;
    }
}
