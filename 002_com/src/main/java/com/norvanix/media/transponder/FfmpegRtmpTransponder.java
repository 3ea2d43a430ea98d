/*
 * Forwards a published session's H.264 access units and audio chunks to an RTMP URL through an
 * FFRtmpOutputWriter. start() runs the base start, builds the writer from the session's current
 * codecs and the stream's audio and video flags, and then calls finishStart. Until that writer
 * exists, play calls drop their input. ensureWriterStarted starts the writer lazily: at once for
 * streams without video, otherwise only on the first video key frame, whose SPS supplies
 * resolution, profile and level. Optionally every kframeInterval-th video frame sends an RTCP
 * Picture Loss Indication to the video source, and an init or write failure stops the transponder.
 */
package com.norvanix.media.transponder;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.frame.video.h264.AvcConfigUtils;
import com.norvanix.media.rtp.depacketizer.h264.nal.avc.AvcProfile;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.FFRtmpOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.sync.TimePair;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.google.common.base.Strings;

import java.math.BigInteger;
import java.net.SocketAddress;
import java.security.SecureRandom;

@Deprecated
public class FfmpegRtmpTransponder extends MediaTransponder {

    /**
     * Null until initWriter runs inside start(), which is why ensureWriterStarted and stop both
     * test for null.
     */
    private FFRtmpOutputWriter writer;
    /**
     * Counts every frame given to playVideo, including frames dropped before the writer starts,
     * and is used only for the key-frame request cadence.
     */
    private long frameCounter = 0;
    /**
     * Read once per instance from settings; when forcing is enabled it must be non-zero, because
     * playVideo takes the counter modulo this value.
     */
    private int kframeInterval = Settings.RTMP_TRANSPONDER_KFRAME_INTERVAL.getValue();
    private boolean forceKframeInterval = Settings.RTMP_TRANSPONDER_FORCE_KFRAME_INTERVAL.getValue();
    /**
     * One static VideoCodec instance, shared by all instances of this class and passed to every
     * VideoWriterTask.
     */
    private static final Codec placeholderCodec = new com.norvanix.media.codec.video.VideoCodec();

    public FfmpegRtmpTransponder(WCSClient client, MediaSession mediaSession, Stream stream, boolean prepare) {
        super(client, mediaSession, prepare);

        // The given Stream is changed in place, here and later in initWriter when the name prefix
        // is applied.
        this.stream = stream;
        this.stream.setSdp(this.sdp);
        // 130 random bits printed in radix 32, at most 26 characters; TransponderManager uses this
        // id as the registry key.
        this.stream.setMediaSessionId(new BigInteger(130, new SecureRandom()).toString(32));
        this.stream.setPublished(false);
        this.stream.setMediaProvider("Flash");
        this.stream.setMediaType("push");
        logger.info("Created rtmp transponder, rtmp url " + stream.getRtmpUrl());
    }

    @Override
    public void start() throws Exception {
        // initWriter runs between the base start and finishStart, so the writer exists before
        // start returns; play calls made earlier see a null writer and are dropped.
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
        // The counter is incremented first, so with an interval of 30 a key-frame request goes out
        // on frames 30, 60, 90 and so on.
        if (forceKframeInterval && frameCounter%kframeInterval == 0) {
            // The request is sent to the remote address of the video RTP session's source
            // registered under id 0.
            SocketAddress remoteAddress = mediaSession.getVideoSession().getRtpSession().getSource(Long.valueOf(0)).getRemoteAddress();
            RtcpCompound rtcpCompound = new RtcpCompound(new PictureLossIndication());
            mediaSession.getVideoSession().getRtpSession().sendRtcp(remoteAddress, rtcpCompound);
        }
        // The cast throws ClassCastException for any depacketizer that is not an H264AccessUnit,
        // and on a stream without video the frame may start the writer but is not queued.
        if (ensureWriterStarted((H264AccessUnit) payload) && stream.isHasVideo()) {
            VideoWriterTask task = new VideoWriterTask(null, placeholderCodec, payload);
            this.writer.addWriterTask(task);
        }
    }

    @Override
    public boolean playAudio(String name, Codec codec, byte[] audio, long ts, long timeSync) {
        if (logger.isDebugEnabled()) {
            logger.debug("Play audio, ts " + ts + "; timeSync - " + timeSync);
        }
        // Passing null means audio can start the writer only on streams without video; with video,
        // audio is refused and false is returned until a key frame has started the writer.
        if (ensureWriterStarted(null)) {
            AudioDataChunk chunk = new AudioDataChunk(
                    codec,
                    audio,
                    ts,
                    timeSync
            );
            AudioWriterTask task = new AudioWriterTask(null, chunk);
            this.writer.addWriterTask(task);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Synchronized so that the audio and video paths cannot both configure and start the writer.
     * It returns true once the writer is running. The checks run in order: no writer, already
     * started, no video (start now), then a key frame is required.
     */
    private synchronized boolean ensureWriterStarted(H264AccessUnit payload) {
        if (writer == null) {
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

        // A non-key frame or an audio call leaves the writer idle, because the configuration below
        // is read from a key frame's SPS and extradata.
        if (payload == null || !FrameType.videoFrameKey.equals(payload.getHeader())) {
            if (logger.isDebugEnabled()) logger.debug("Writer is not ready");
            return false;
        }

        logger.info("Configure writer's video");
        //Copy profile params from encoded keyframe
        AvcProfile videoProfile = AvcConfigUtils.parseProfile(payload.getCodecConfig().getSps());
        // The extradata is passed unchanged into the writer's video configuration.
        byte[] extradata = payload.getExtradata();

        VideoConfig videoConfig = writer.getVideoConfig();
        videoConfig.setVideoResolution(new VideoResolution(videoProfile.width, videoProfile.height));
        videoConfig.setProfile(videoProfile.profile);
        videoConfig.setLevel(videoProfile.level);
        videoConfig.setExtradata(extradata);

        // Started only after the video configuration is filled, so the writer opens with the key
        // frame's resolution, profile and level.
        writer.start();
        return true;

    }

    @Override
    public void stop(Throwable cause) {
        super.stop(cause);
        // The writer can still be null if stop runs before initWriter did, for example when the
        // base start throws.
        if (writer != null) {
            writer.shutdown();
        }
    }


    private void initWriter() {
        logger.info("Init rtmp writer");

        // The audio codec is read even when the stream has no audio, so the session must have an
        // audio session either way.
        Codec aCodec = mediaSession.getAudioSession().getCurrentCodec();
        final AudioConfig audioConfig;
        if (stream.isHasAudio()) {
            audioConfig = new AudioConfig(
                    aCodec.getName(),
                    new AVRational(1, aCodec.getSampleRate()),
                    aCodec.getChannels()
            );
        } else {
            audioConfig = null;
        }

        final VideoConfig videoConfig;
        if (stream.isHasVideo()) {
            Codec vCodec = mediaSession.getVideoSession().getCurrentCodec();
            videoConfig = new VideoConfig(vCodec);
        } else {
            videoConfig = null;
        }

        String prefix = Settings.RTMP_TRANSPONDER_STREAM_NAME_PREFIX.getValue();
        if (!Strings.isNullOrEmpty(prefix)) {
            // With the prefix "live_" and the name "cam1", the published name becomes "live_cam1".
            String name = prefix + stream.getName();
            logger.info("Change rtmp stream name to " + name);
            stream.setName(name);
        }
        normalizeRtmpUrl();
        writer = new FFRtmpOutputWriter(
                this,
                stream.getRtmpUrl(),
                stream.getName(),
                audioConfig,
                videoConfig,
                TimestampUnit.MILLISECONDS,
                new FFOutputWriterListener() {
                    @Override
                    public void initFailed(FFInitException cause) {
                        // Both listener paths log the error and stop this transponder, which also
                        // shuts the writer down.
                        logger.error("Failed to init rtmp output writer", cause);
                        stop(cause);
                    }

                    @Override
                    public void writeFailed(WriteException cause) {
                        logger.error("Failed to write to rtmp output writer", cause);
                        stop(cause);
                    }
                }
        );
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

}
