/*
 * Transcodes a feeding session into target audio and video codecs. applyEncoderConfig checks the
 * requested tracks against the feed, then builds the target codecs and stream settings. When media
 * descriptions are rewritten, each description gets a single payload type and rtpmap, taken from a
 * codec picked from either the target or the feeder. applyEncoderConfig leaves encoderConfig
 * non-null, and isVideoStream and pickVideoCodec dereference it.
 */
package com.norvanix.server.remote.transcoder;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.sdp2.BaseSdpBuilder;
import com.norvanix.media.session.MediaSession;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderEncoderConfig;
import com.norvanix.server.commons.rmi.operations.exception.TranscoderAgentInitException;
import com.norvanix.server.remote.AgentListener;

import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscoderAgent2 extends TranscoderAgent implements MediaClient {

    private static final Logger LOG7 = LoggerFactory.getLogger("TranscoderAgent2");

    private Codec audioCodec;
    private Codec videoCodec;

    public TranscoderAgent2(AgentFilter config, AgentListener listener) throws Exception {
        super(config, listener);
        // The agent name carries the client id, so the instance can be told apart in logs.
        this.setName("TRANSCODER-AGENT2-" + getClientId());
    }

    @Override
    void applyEncoderConfig(TranscoderAgentFilter filter) throws TranscoderAgentInitException {
        encoderConfig = filter.getEncoder();
        // With no encoder section, an empty config is installed, so later reads of encoderConfig
        // do not hit null.
        if (encoderConfig != null) {
            if (encoderConfig.isNotEmptyAudioConfig()) {
                // Asking for audio transcoding on a stream without audio fails initialisation
                // instead of being ignored; video below follows the same rule.
                if (feedingSession.hasAudio()) {
                    setupAudioCodec(codecContext);
                } else {
                    throw new TranscoderAgentInitException("Failed to start audio transcoding for video-only stream");
                }
            }

            if (encoderConfig.isNotEmptyVideoConfig()) {
                if (feedingSession.hasVideo()) {
                    setupVideoCodec(codecContext);
                } else {
                    throw new TranscoderAgentInitException("Failed to start video transcoding for audio-only stream");
                }
            }
        } else {
            encoderConfig = new TranscoderEncoderConfig();
        }
    }

    @Override
    protected void rewriteMediaFormats(MediaDescription mediaDescription) throws SdpException {
        Codec userCodec;
        // A case-insensitive "audio" media type takes the audio codec; every other media type
        // takes the video path.
        if("audio".equalsIgnoreCase(mediaDescription.getMedia().getMediaType())) {
            userCodec = pickAudioCodec();
        }else{
            userCodec = pickVideoCodec();
        }

        @SuppressWarnings("unchecked")
        Vector<String> mediaFormats = mediaDescription.getMedia().getMediaFormats(false);
        // The format vector is edited in place, so the description advertises exactly one payload
        // type, the chosen codec's.
        mediaFormats.clear();
        mediaFormats.add(String.valueOf(userCodec.getPt()));

        // update a= rtpmap
        BaseSdpBuilder.writeRtpMap(userCodec, mediaDescription.getAttributes(false));

    }

    /**
     * It returns false only when the config requests a track the stream lacks; for example, a
     * video config on an audio-only stream gives false. An empty config always gives true.
     */
    @Override
    protected boolean isVideoStream(MediaSession s) {
        boolean hasAudio = s.getStream().isHasAudio();
        boolean hasVideo = s.getStream().isHasVideo();
        if (encoderConfig.isNotEmptyAudioConfig() && !hasAudio) return false;
        if (encoderConfig.isNotEmptyVideoConfig() && !hasVideo) return false;
        return true;
    }

    /**
     * Each target parameter falls back to the feeder's value when the config leaves it null or
     * non-positive. For example, an opus feed at 48000/2 with a config rate of 16000 and no
     * channel count gives opus 16000/2.
     */
    private void setupAudioCodec(Codecs codecContext) {
        Codec feedingCodec = feedingSession.getAudioSession().getActiveCodec();
        int rate = feedingCodec.getSampleRate();
        int channels = feedingCodec.getChannels();
        String codecName = encoderConfig.getAudioCodec() != null ? encoderConfig.getAudioCodec() : feedingCodec.getName();
        int encoderRate = encoderConfig.getAudioRate() != null && encoderConfig.getAudioRate() > 0 ? encoderConfig.getAudioRate() : rate;
        int encoderChannels = encoderConfig.getAudioChannels() != null && encoderConfig.getAudioChannels() > 0 ? encoderConfig.getAudioChannels() : channels;
        this.audioCodec = codecContext.getCodec(codecName, encoderRate, encoderChannels);
        // A bitrate is applied, to both the codec and the stream, only for the codec names that
        // supportsBitrate accepts.
        if (encoderConfig.getAudioBitrate() != null && supportsBitrate(audioCodec)) {
            this.audioCodec.setBitrate(encoderConfig.getAudioBitrate());
            stream.setAudioBitrate(encoderConfig.getAudioBitrate().longValue());
        } else {
            LOG7.warn("Codec " + audioCodec + " doesn't support bitrate");
        }
    }

    private void setupVideoCodec(Codecs codecs) {
        Codec feedingCodec = feedingSession.getVideoSession().getCurrentCodec();
        String codecName = encoderConfig.getVideoCodec() != null ? encoderConfig.getVideoCodec() : feedingCodec.getName();
        // Video is looked up with a 90000 Hz clock and 0 channels. The chosen name is written back
        // into the config, so later reads see the effective codec.
        this.videoCodec = codecs.getCodec(codecName, 90000, 0);
        encoderConfig.setVideoCodec(codecName);
        // Configure stream
        if (encoderConfig.getBitrate() != null && encoderConfig.getBitrate() > 0) {
            this.stream.setBitrate(encoderConfig.getBitrate());
            this.stream.setMaxBitrate(encoderConfig.getBitrate());
        }
        if (encoderConfig.getHeight() != null && encoderConfig.getHeight() > 0) {
            this.stream.setHeight(encoderConfig.getHeight());
        }
        if (encoderConfig.getWidth() != null && encoderConfig.getWidth() > 0) {
            // Width needs a height already on the stream, taken from the config just above or set
            // earlier. A width of 1280 with the stream height still 0 throws.
            if (stream.getHeight() == 0) throw new IllegalArgumentsException("Height is not specified");
            this.stream.setWidth(encoderConfig.getWidth());
        }
        // Unlike the dimensions, fps is applied whenever it is non-null, including zero.
        if (encoderConfig.getFps() != null) {
            this.stream.setFps(encoderConfig.getFps());
        }
        if (encoderConfig.getWatermark() != null) this.stream.setWatermark(encoderConfig.getWatermark());
        // An explicit key frame interval always wins. Otherwise only VP8 gets the inherited
        // default interval, which is also recorded in the config.
        if (encoderConfig.getKeyFrameInterval() != null) {
            this.stream.setGop(encoderConfig.getKeyFrameInterval());
        } else {
            if ("VP8".equals(codecName)) {
                encoderConfig.setKeyFrameInterval(keyFrameInterval);
                this.stream.setGop(keyFrameInterval);
            }
        }
    }

    /**
     * When the target matches the feeder on name, rate, channels and bitrate, the feeder's clone
     * is used unchanged. Otherwise the target's clone is used, taking the feeder's payload type if
     * the target's is dynamic. The first call without a target adopts the feeder's clone as the
     * target.
     */
    private Codec pickAudioCodec() {
        Codec sourceCodec = null;
        Codec result;

        Codec feederCodec = feedingSession.getAudioSession().getActiveCodec();
        if (audioCodec != null) {
            if (audioCodec.getName().equals(feederCodec.getName())
                    && audioCodec.getSampleRate() == feederCodec.getSampleRate()
                    && audioCodec.getChannels() == feederCodec.getChannels()
                    && audioCodec.getBitrate() == feederCodec.getBitrate())
            {
                // All codec settings are unchanged.
                // Audio codec will be replaced entirely with clone of feeder codec
                result = feederCodec.clone();
            } else {
                // Example: target opus 48000/2 with bitrate 32000 against feeder opus 48000/2 with
                // bitrate 0 differ, so the target clone is used, carrying the feeder's dynamic
                // payload type.
                result = audioCodec.clone();
                if (!result.isStaticRtpPayloadType()) {
                    // Use feeder codec PT for dynamic audio codecs
                    result.setPt(feederCodec.getPt());
                }
            }
        } else {
            // Audio codec is not set up yet
            result = feederCodec.clone();
            // The same object is both returned and kept as the target, so later calls compare
            // against the feeder's settings at this moment.
            audioCodec = result;
        }
        return result;
    }

    /**
     * Only name and sample rate are compared for video, and here the feeder's payload type is
     * copied even when the target's type is static.
     */
    private Codec pickVideoCodec() {
        Codec sourceCodec = null;
        Codec result;

        if (videoCodec != null) {
            Codec feederCodec = feedingSession.getVideoSession().getCurrentCodec();
            if (videoCodec.getName().equals(feederCodec.getName())
                    && videoCodec.getSampleRate() == feederCodec.getSampleRate()) {
                // Video codec name and sample rate weren't changed.
                // Video codec will be replaced entirely with clone of feeder codec
                result = feederCodec.clone();
            } else {
                result = videoCodec.clone();
                // PT of transcoded video codec must match feeder one
                result.setPt(feederCodec.getPt());
            }
        } else {
            // Video codec is not set up yet. Create clone
            result = feedingSession.getVideoSession().getCurrentCodec();
            videoCodec = result.clone();
        }
        // Update config with actual video codec
        this.encoderConfig.setVideoCodec(videoCodec.getName());
        this.encoderConfig.setVideoRate(videoCodec.getSampleRate());
        return result;
    }

    private boolean supportsBitrate(Codec codec) {
        // The names are compared exactly and case-sensitively; only "opus" and "mpeg4-generic"
        // count.
        return codec.getName().equals("opus") || codec.getName().equals("mpeg4-generic");
    }
}
