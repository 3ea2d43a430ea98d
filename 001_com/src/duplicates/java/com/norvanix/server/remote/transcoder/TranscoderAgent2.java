/*
 * Builds the outgoing codecs for a transcoding agent and rewrites SDP media descriptions to
 * announce them. applyEncoderConfig runs first: it checks that requested audio or video
 * transcoding matches the media the feeding session carries. It then creates the target codecs
 * through streamingCodec and copies video size, rate and key-frame settings onto the stream.
 * rewriteMediaFormats and isVideoStream later rely on encoderConfig, which applyEncoderConfig
 * never leaves null. The output codec getters compare each target with the source codec and either
 * pass the source through or switch to the target, keeping the source's payload type.
 */
package com.norvanix.server.remote.transcoder;

import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.sdp.codec.SdpCodecAttributes;
import com.norvanix.media.session.MediaSession;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderEncoderConfig;
import com.norvanix.server.commons.rmi.operations.exception.TranscoderAgentInitException;
import com.norvanix.server.remote.AgentCallbacks;

import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscoderAgent2 extends TranscoderAgent implements MediaClient {
    private static final Logger logger9 = LoggerFactory.getLogger("TranscoderAgent2");

    /**
     * Target audio codec, built by configureAudio; when no audio transcoding is requested, the
     * first getAudioOutputCodec call stores a clone of the player codec here.
     */
    private AudioCodec audioCodec;
    /**
     * Target video codec, held in the AudioCodec type; set by configureVideo, or by the first
     * getVideoOutputCodec call when no video config exists.
     */
    private AudioCodec videoCodec;

    public TranscoderAgent2(AgentFilter agentFilter, AgentCallbacks callbacks) throws Exception {
        super(agentFilter, callbacks);
        setName("TRANSCODER-AGENT2-" + getClientId());
    }

    @Override
    void applyEncoderConfig(TranscoderAgentFilter agentFilter) throws TranscoderAgentInitException {
        encoderConfig = agentFilter.getEncoder();

        if (encoderConfig != null){
            // Audio is configured before the video check, so a config asking for both on an
            // audio-only stream has already built audioCodec when the video check throws.
            if(encoderConfig.isNotEmptyAudioConfig()) {
                if (!feedingSession.hasAudio()) {
                    throw new TranscoderAgentInitException("Failed to start audio transcoding for video-only stream");
                }
                configureAudio(streamingCodec);
            }
            if(encoderConfig.isNotEmptyVideoConfig()){
                if (!feedingSession.hasVideo()){
                    throw new TranscoderAgentInitException("Failed to start video transcoding for audio-only stream");
                }
                configureVideo(streamingCodec);
            }
        }
        else {
            // No encoder config given: keep an empty one to collect the output codec parameters
            encoderConfig = new TranscoderEncoderConfig();
        }
    }

    @Override
    protected void rewriteMediaFormats(MediaDescription md) throws SdpException {
        AudioCodec codec;
        // Only an "audio" media line gets the audio codec; every other media type, whatever its
        // name, goes to the video branch.
        if ("audio".equalsIgnoreCase(md.getMedia().getMediaType())) {
            codec = getAudioOutputCodec();
        }
        else {
            codec = getVideoOutputCodec();
        }
        final Vector formats = md.getMedia().getMediaFormats(false);
        // The format list is emptied and given one payload type, so the description advertises
        // only the output codec; for example, formats "96 97" with an output payload type of 111
        // become "111".
        formats.clear();
        formats.add(String.valueOf(codec.getPt()));
        SdpCodecAttributes.apply(codec, md.getAttributes(false));
    }

    @Override
    protected boolean isVideoStream(MediaSession session) {
        boolean hasAudio = session.getStream().isHasAudio();
        boolean hasVideo = session.getStream().isHasVideo();
        // Returns false only when transcoding was requested for a kind of media the stream lacks;
        // with no audio or video config it returns true even for an audio-only stream.
        if (encoderConfig.isNotEmptyAudioConfig() && !hasAudio){
            return false;
        }
        if (encoderConfig.isNotEmptyVideoConfig() && !hasVideo) {
            return false;
        }
        return true;
    }

    private void configureAudio(CodecFactory codecFactory) {
        final AudioCodec playerCodec = feedingSession.getAudioSession().getPlayerCodec();
        final int rate = playerCodec.getSampleRate();
        final int channels = playerCodec.getChannels();
        final String codecName = encoderConfig.getAudioCodec() != null ? encoderConfig.getAudioCodec() : playerCodec.getName();
        // Null or non-positive requested values fall back to the player codec's values: a
        // requested rate of 0 with a 48000 Hz player gives 48000, and a missing channel count
        // keeps the player's count.
        final int audioRate = (encoderConfig.getAudioRate() != null && encoderConfig.getAudioRate() > 0) ? encoderConfig.getAudioRate() : rate;
        final int audioChannels = (encoderConfig.getAudioChannels() != null && encoderConfig.getAudioChannels() > 0) ? encoderConfig.getAudioChannels() : channels;

        audioCodec = codecFactory.createCodec(codecName, audioRate, audioChannels);

        // Bitrate reaches both the codec and the stream only for opus and mpeg4-generic; any other
        // codec keeps its default and the warning is logged.
        if (encoderConfig.getAudioBitrate() != null && supportsBitrate(audioCodec)) {
            audioCodec.setBitrate(encoderConfig.getAudioBitrate());
            stream.setAudioBitrate(encoderConfig.getAudioBitrate());
        } else {
            logger9.warn("Codec " + audioCodec + " doesn't support bitrate");
        }
    }

    private void configureVideo(CodecFactory codecFactory) {
        final AudioCodec requestedCodec = feedingSession.getVideoSession().getCurrentCodec();
        final String codecName = encoderConfig.getVideoCodec() != null ? encoderConfig.getVideoCodec() : requestedCodec.getName();

        // Video codecs are created with a fixed clock rate of 90000 and 0 channels, whatever the
        // source uses.
        videoCodec = codecFactory.createCodec(codecName, 90000, 0);

        // Records the resolved name, so the config shows the codec actually used even when it was
        // taken from the source.
        encoderConfig.setVideoCodec(codecName);

        if (encoderConfig.getBitrate() != null && encoderConfig.getBitrate() > 0) {
            // One requested value sets both the target and the maximum bitrate.
            stream.setBitrate(encoderConfig.getBitrate());
            stream.setMaxBitrate(encoderConfig.getBitrate());
        }

        // Height is applied before width so that a config giving both passes the check below. A
        // width of 640 with no height, on a stream whose height is still 0, throws
        // IllegalArgumentsException.
        if (encoderConfig.getHeight() != null && encoderConfig.getHeight() > 0) {
            stream.setHeight(encoderConfig.getHeight());
        }

        if (encoderConfig.getWidth() != null && encoderConfig.getWidth() > 0) {
            if (stream.getHeight() == 0) {
                throw new IllegalArgumentsException("Height is not specified");
            }
            stream.setWidth(encoderConfig.getWidth());
        }

        if (encoderConfig.getFps() != null) {
            stream.setFps(encoderConfig.getFps());
        }

        if(encoderConfig.getWatermark() != null) {
            stream.setWatermark(encoderConfig.getWatermark());
        }

        // An explicit interval wins. VP8 without one gets the inherited keyFrameInterval, which is
        // also written back to the config. Other codecs leave the GOP as it was.
        if(encoderConfig.getKeyFrameInterval() != null) {
            stream.setGop(encoderConfig.getKeyFrameInterval());
        } else if("VP8".equals(codecName)){
            encoderConfig.setKeyFrameInterval(keyFrameInterval);
            stream.setGop(keyFrameInterval);
        }
    }

    private AudioCodec getAudioOutputCodec() {
        AudioCodec playerCodec = feedingSession.getAudioSession().getPlayerCodec();
        AudioCodec codec;
        if (audioCodec != null) {
            // Bitrate is part of the match. For example, an opus target at a different bitrate
            // than an opus player takes the switching branch even if name, rate and channels
            // agree.
            if (audioCodec.getName().equals(playerCodec.getName())
                    && audioCodec.getSampleRate() == playerCodec.getSampleRate()
                    && audioCodec.getChannels() == playerCodec.getChannels()
                    && audioCodec.getBitrate() == playerCodec.getBitrate()) {
                codec = playerCodec.clone();
            } else {  //is switching the codecs
                codec = audioCodec.clone();
                // A dynamic target takes the player's payload type, so the rewritten SDP keeps the
                // number the player uses; static types keep their own.
                if (!codec.isStaticRtpPayloadType()) {
                    codec.setPt(playerCodec.getPt());
                }
            }
        } else {
            codec = playerCodec.clone();
            // Storing the clone makes every later call take the pass-through branch.
            audioCodec = codec;
        }
        return codec;
    }

    private AudioCodec getVideoOutputCodec() {
        AudioCodec codec;
        if (videoCodec != null) {
            // Only name and sample rate are compared. On a switch, the payload type is always
            // copied, with no static-type check.
            AudioCodec requestedCodec = feedingSession.getVideoSession().getCurrentCodec();
            if (videoCodec.getName().equals(requestedCodec.getName()) && videoCodec.getSampleRate() == requestedCodec.getSampleRate()) {
                codec = requestedCodec.clone();
            } else {  // We are switching the codecs
                codec = videoCodec.clone();
                codec.setPt(requestedCodec.getPt());
            }
        } else {
            // With no target yet, the source codec object itself is returned and a clone is kept
            // as the target.
            codec = feedingSession.getVideoSession().getCurrentCodec();
            videoCodec = codec.clone();
        }
        // Runs on every call, so the config always reflects the current target name and rate.
        encoderConfig.setVideoCodec(videoCodec.getName());
        encoderConfig.setVideoRate(videoCodec.getSampleRate());
        return codec;
    }

    private boolean supportsBitrate(AudioCodec codec) {
        // The name match is exact and case-sensitive.
        return codec.getName().equals("opus") || codec.getName().equals("mpeg4-generic");
    }
}
