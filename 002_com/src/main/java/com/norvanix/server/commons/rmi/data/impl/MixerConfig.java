/*
 * Holds a mixer's settings on top of MixerAgentFilter and adds one operation, update, which copies
 * audio, video, text, buffering, layout and output settings from another MixerConfig through the
 * inherited getters and setters. An instance starts either empty or from an existing
 * MixerAgentFilter through the superclass copy constructor. update calls each setter once with the
 * matching value from the other config and returns nothing. Afterwards the two configs agree on
 * every setting that update names.
 */
package com.norvanix.server.commons.rmi.data.impl;

/**
 * Contains mixer parameters.
 */
public class MixerConfig extends MixerAgentFilter {

    /**
     * Leaves every setting at whatever the superclass gives a new instance.
     */
    public MixerConfig() {

    }

    /**
     * Builds the config from an existing mixer filter by passing it to the superclass constructor,
     * which decides what gets copied.
     */
    public MixerConfig(MixerAgentFilter mixer) {
        super(mixer);
    }

    /**
     * Copy settings from another mixer config
     * @param config
     */
    public void update(MixerConfig config) {
        // Audio output settings of the mix: codec, sample rate, maximum delay and channel count.
        setAudioMixerOutputCodec(config.getAudioMixerOutputCodec());
        setAudioMixerOutputSampleRate(config.getAudioMixerOutputSampleRate());
        setAudioMixerMaxDelay(config.getAudioMixerMaxDelay());
        setAudioMixerOutputChannels(config.getAudioMixerOutputChannels());
        // Boolean settings are read through is-prefixed getters and the rest through get-prefixed
        // ones. Each getter must pair with the setter of the same setting, or a value would land
        // in the wrong field.
        setMixerAppName(config.getMixerAppName());
        setMixerActivityTimerCoolOffPeriod(config.getMixerActivityTimerCoolOffPeriod());
        setMixerActivityTimerTimeout(config.getMixerActivityTimerTimeout());
        setMixerAudioOnlyHeight(config.getMixerAudioOnlyHeight());
        setMixerAudioOnlyWidth(config.getMixerAudioOnlyWidth());
        setMixerAudioOpusFloatCoding(config.isMixerAudioOpusFloatCoding());
        setMixerLayoutClass(config.getMixerLayoutClass());
        setMixerAudioSilenceThreshold(config.getMixerAudioSilenceThreshold());
        setMixerAudioThreads(config.getMixerAudioThreads());
        setMixerAutoScaleDesktop(config.isMixerAutoScaleDesktop());
        setMixerDebugMode(config.isMixerDebugMode());
        setMixerDesktopAlign(config.getMixerDesktopAlign());
        setMixerFontSize(config.getMixerFontSize());
        setMixerFontSizeAudioOnly(config.getMixerFontSizeAudioOnly());
        setMixerIdleTimeout(config.getMixerIdleTimeout());
        setMixerInBufferingMs(config.getMixerInBufferingMs());
        setMixerIncomingTimeRateLowerThreshold(config.getMixerIncomingTimeRateLowerThreshold());
        setMixerIncomingTimeRateUpperThreshold(config.getMixerIncomingTimeRateUpperThreshold());
        // The four MCU switches, for audio, video, multithreaded mixing and multithreaded
        // delivery, are copied as a group.
        setMixerMcuAudio(config.isMixerMcuAudio());
        setMixerMcuVideo(config.isMixerMcuVideo());
        setMixerMcuMultithreadedMix(config.isMixerMcuMultithreadedMix());
        setMixerMcuMultithreadedDelivery(config.isMixerMcuMultithreadedDelivery());
        // Output buffer settings: whether the buffer is on, its initial and start sizes, its
        // polling time and how many bufferings are allowed.
        setMixerOutBufferEnabled(config.isMixerOutBufferEnabled());
        setMixerOutBufferInitialSize(config.getMixerOutBufferInitialSize());
        setMixerOutBufferStartSize(config.getMixerOutBufferStartSize());
        setMixerOutBufferPollingTime(config.getMixerOutBufferPollingTime());
        setMixerOutBufferMaxBufferingsAllowed(config.getMixerOutBufferMaxBufferingsAllowed());
        setMixerShowSeparateAudioFrame(config.isMixerShowSeparateAudioFrame());
        // Text overlay appearance: colour, the two bulk-write modes, background opacity and
        // colour, and padding on all four sides.
        setMixerTextColour(config.getMixerTextColour());
        setMixerTextBulkWriteWithBuffer(config.isMixerTextBulkWriteWithBuffer());
        setMixerTextBulkWrite(config.isMixerTextBulkWrite());
        setMixerTextBackgroundOpacity(config.getMixerTextBackgroundOpacity());
        setMixerTextBackgroundColour(config.getMixerTextBackgroundColour());
        setMixerTextPaddingLeft(config.getMixerTextPaddingLeft());
        setMixerTextPaddingRight(config.getMixerTextPaddingRight());
        setMixerTextPaddingTop(config.getMixerTextPaddingTop());
        setMixerTextPaddingBottom(config.getMixerTextPaddingBottom());
        // Voice activity highlighting: switch delay, frame thickness and colour; the on/off switch
        // itself is copied a few lines later, next to the video thread count.
        setMixerVoiceActivitySwitchDelay(config.getMixerVoiceActivitySwitchDelay());
        setMixerVoiceActivityFrameThickness(config.getMixerVoiceActivityFrameThickness());
        setMixerVoiceActivityColour(config.getMixerVoiceActivityColour());
        setMixerVideoThreads(config.getMixerVideoThreads());
        setMixerVoiceActivity(config.isMixerVoiceActivity());
        // Video output settings: stable fps threshold, quality, profile level, desktop layout key
        // word, size, frame rate, layout paddings, buffer length and bitrate.
        setMixerVideoStableFpsThreshold(config.getMixerVideoStableFpsThreshold());
        setMixerVideoQuality(config.getMixerVideoQuality());
        setMixerVideoProfileLevel(config.getMixerVideoProfileLevel());
        setMixerVideoLayoutDesktopKeyWord(config.getMixerVideoLayoutDesktopKeyWord());
        setMixerVideoHeight(config.getMixerVideoHeight());
        setMixerVideoWidth(config.getMixerVideoWidth());
        setMixerVideoGridLayoutPadding(config.getMixerVideoGridLayoutPadding());
        setMixerVideoFps(config.getMixerVideoFps());
        setMixerVideoGridLayoutMiddlePadding(config.getMixerVideoGridLayoutMiddlePadding());
        setMixerVideoDesktopLayoutPadding(config.getMixerVideoDesktopLayoutPadding());
        setMixerVideoDesktopLayoutInlinePadding(config.getMixerVideoDesktopLayoutInlinePadding());
        setMixerVideoBufferLength(config.getMixerVideoBufferLength());
        setMixerVideoBitrateKbps(config.getMixerVideoBitrateKbps());
        setMixerUseSdpState(config.isMixerUseSdpState());
        setMixerThreadTimeoutMs(config.getMixerThreadTimeoutMs());
        setMixerTextDisplayRoom(config.isMixerTextDisplayRoom());
        setMixerTextCutTop(config.getMixerTextCutTop());
        setMixerPruneStreams(config.isMixerPruneStreams());
        setMixerDisplayStreamName(config.isMixerDisplayStreamName());
        setMixerTextAutoscale(config.isMixerTextAutoscale());
        // Besides the mixer-prefixed settings, this method also copies the background, audio and
        // video presence, recording, watermark, and finally the video output codec.
        setBackground(config.getBackground());
        setHasAudio(config.isHasAudio());
        setHasVideo(config.isHasVideo());
        setRecord(config.isRecord());
        setWatermark(config.getWatermark());
        setMixerRealtime(config.isMixerRealtime());
        setMixerTextFont(config.getMixerTextFont());
        setMixerMinimalFontSize(config.getMixerMinimalFontSize());
        setMixerVoiceActivityFramePositionInner(config.isMixerVoiceActivityFramePositionInner());
        setMixerType(config.getMixerType());
        setMixerTextOutsideFramePadding(config.getMixerTextOutsideFramePadding());
        setMixerTextAlign(config.getMixerTextAlign());
        setMixerVideoDesktopFullscreen(config.isMixerVideoDesktopFullscreen());
        setMixerLayoutDir(config.getMixerLayoutDir());
        setVideoOutputCodec(config.getVideoOutputCodec());
    }
}
