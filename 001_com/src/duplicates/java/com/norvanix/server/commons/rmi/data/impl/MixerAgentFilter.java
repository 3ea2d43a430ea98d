/*
 * Holds one mixer's full set of tunable options as a plain mutable object, extending AgentFilter
 * with audio, video, text overlay, voice-activity, buffering and layout values plus a list of
 * MixerSessionStatus entries. Every new instance first fills its fields from the matching Settings
 * entries, so its defaults are whatever Settings returns at the moment of construction. The
 * five-argument constructor hands identity and media flags to AgentFilter and then re-applies the
 * two media flags locally. The copy constructor overwrites each setting with another filter's
 * value. After that, callers read and change values only through the getters and setters, which
 * store and return fields with no checks.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.media.mixer.streams.TextOverlay;
import com.norvanix.media.mixer.video.presentation.FrameSide;
import com.norvanix.media.mixer.video.presentation.canvas.CanvasType;
import com.norvanix.sdk.setting.Settings;

import java.util.List;

/**
 * Keeps its own hasAudio, hasVideo and record fields and overrides the matching AgentFilter
 * accessors. Through dynamic dispatch, any AgentFilter code that calls isHasAudio, isHasVideo or
 * isRecord on an instance gets the values held here.
 */
public class MixerAgentFilter extends AgentFilter {

    /**
     * Starts null in every constructor. No initializer sets it, and the copy constructor does not
     * carry it over, so a copy has no session list until setMediaSessions is called.
     */
    private List<MixerSessionStatus> mediaSessions;
    /**
     * Like every field below with a Settings initializer, this runs on each construction after the
     * superclass constructor returns and before the constructor body. A new instance therefore
     * captures the value returned at that moment, and later changes to the setting do not reach
     * instances that already exist.
     */
    private String mixerLayoutClass = Settings.MIXER_LAYOUT_CLASS.getValue();
    private String background = Settings.MIXER_VIDEO_BACKGROUND_FILENAME.getValue();
    /**
     * Has no Settings default, so it is null until setWatermark or the copy constructor assigns
     * it.
     */
    private String watermark;
    /**
     * The call to intValue unboxes the setting value. If getValue returned null here, or in any
     * other unboxing initializer, a NullPointerException would abort construction of the whole
     * filter.
     */
    private int mixerActivityTimerCoolOffPeriod = Settings.MIXER_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue().intValue();
    private int mixerActivityTimerTimeout = Settings.MIXER_ACTIVITY_TIMER_TIMEOUT.getValue().intValue();
    private String mixerAppName = Settings.MIXER_APP_NAME.getValue();
    private boolean mixerAudioOpusFloatCoding = Settings.MIXER_AUDIO_OPUS_FLOAT_CODING.getValue().booleanValue();
    private double mixerAudioSilenceThreshold = Settings.MIXER_AUDIO_SILENCE_THRESHOLD.getValue().doubleValue();
    private int mixerAudioThreads = Settings.MIXER_AUDIO_THREADS.getValue().intValue();
    private boolean mixerAutoScaleDesktop = Settings.MIXER_AUTOSCALE_DESKTOP.getValue().booleanValue();
    private boolean mixerDebugMode = Settings.MIXER_DEBUG_MODE.getValue().booleanValue();
    /**
     * Enum-typed fields such as this one, mixerType and mixerTextAlign are assigned without
     * unboxing, so a null from Settings would be stored as null instead of failing construction.
     */
    private FrameSide mixerDesktopAlign = Settings.MIXER_DESKTOP_ALIGN.getValue();
    private boolean mixerDisplayStreamName = Settings.MIXER_DISPLAY_STREAM_NAME.getValue().booleanValue();
    private int mixerFontSize = Settings.MIXER_FONT_SIZE.getValue().intValue();
    private int mixerFontSizeAudioOnly = Settings.MIXER_FONT_SIZE_AUDIO_ONLY.getValue().intValue();
    /**
     * Kept as a long, unlike most timing values here, which are int. The copy constructor moves it
     * through getMixerIdleTimeout without narrowing.
     */
    private long mixerIdleTimeout = Settings.MIXER_IDLE_TIMEOUT.getValue().longValue();
    private int mixerInBufferingMs = Settings.MIXER_IN_BUFFERING_MS.getValue().intValue();
    /**
     * The lower and upper bounds are read independently. Nothing in this class checks that the
     * lower value is below the upper one, so they hold whatever Settings or the setters supply.
     */
    private double mixerIncomingTimeRateLowerThreshold = Settings.MIXER_INCOMING_TIME_RATE_LOWER_THRESHOLD.getValue()
            .doubleValue();
    private double mixerIncomingTimeRateUpperThreshold = Settings.MIXER_INCOMING_TIME_RATE_UPPER_THRESHOLD.getValue()
            .doubleValue();
    private boolean mixerMcuAudio = Settings.MIXER_MCU_AUDIO.getValue().booleanValue();
    private boolean mixerMcuVideo = Settings.MIXER_MCU_VIDEO.getValue().booleanValue();
    private boolean mixerMcuMultithreadedMix = Settings.MIXER_MCU_MULTITHREADED_MIX.getValue().booleanValue();
    private int mixerMinimalFontSize = Settings.MIXER_MINIMAL_AUTOSCALE_FONT_SIZE.getValue().intValue();
    private boolean mixerMcuMultithreadedDelivery = Settings.MIXER_MCU_MULTITHREADED_DELIVERY.getValue()
            .booleanValue();
    private boolean mixerOutBufferEnabled = Settings.MIXER_OUT_BUFFER_ENABLED.getValue().booleanValue();
    /**
     * The out-buffer sizes and polling time are longs, while the max-bufferings count is an int.
     * Each is copied through its own typed getter, so none is narrowed.
     */
    private long mixerOutBufferInitialSize = Settings.MIXER_OUT_BUFFER_INITIAL_SIZE.getValue().longValue();
    private long mixerOutBufferStartSize = Settings.MIXER_OUT_BUFFER_START_SIZE.getValue().longValue();
    private long mixerOutBufferPollingTime = Settings.MIXER_OUT_BUFFER_POLLING_TIME.getValue().longValue();
    private int mixerOutBufferMaxBufferingsAllowed = Settings.MIXER_OUT_BUFFER_MAX_BUFFERINGS_ALLOWED.getValue()
            .intValue();
    private boolean mixerShowSeparateAudioFrame = Settings.MIXER_SHOW_SEPARATE_AUDIO_FRAME.getValue().booleanValue();
    private boolean mixerTextAutoscale = Settings.MIXER_TEXT_AUTOSCALE.getValue().booleanValue();
    private String mixerTextColour = Settings.MIXER_TEXT_COLOUR.getValue();
    private boolean mixerTextBulkWriteWithBuffer = Settings.MIXER_TEXT_BULK_WRITE_WITH_BUFFER.getValue()
            .booleanValue();
    private boolean mixerTextBulkWrite = Settings.MIXER_TEXT_BULK_WRITE.getValue().booleanValue();
    private int mixerTextBackgroundOpacity = Settings.MIXER_TEXT_BACKGROUND_OPACITY.getValue().intValue();
    private String mixerTextBackgroundColour = Settings.MIXER_TEXT_BACKGROUND_COLOUR.getValue();
    private int mixerTextPaddingLeft = Settings.MIXER_TEXT_PADDING_LEFT.getValue().intValue();
    private int mixerVoiceActivitySwitchDelay = Settings.MIXER_VOICE_ACTIVITY_SWITCH_DELAY.getValue()
            .intValue();
    private int mixerVoiceActivityFrameThickness = Settings.MIXER_VOICE_ACTIVITY_FRAME_THICKNESS.getValue()
            .intValue();
    private boolean mixerVoiceActivityFramePositionInner = Settings.MIXER_VOICE_ACTIVITY_FRAME_POSITION_INNER
            .getValue().booleanValue();
    private String mixerVoiceActivityColour = Settings.MIXER_VOICE_ACTIVITY_FRAME_COLOUR.getValue();
    private boolean mixerVoiceActivity = Settings.MIXER_VOICE_ACTIVITY.getValue().booleanValue();
    private int mixerVideoWidth = Settings.MIXER_VIDEO_WIDTH.getValue().intValue();
    private int mixerVideoThreads = Settings.MIXER_VIDEO_THREADS.getValue().intValue();
    private int mixerVideoStableFpsThreshold = Settings.MIXER_VIDEO_STABLE_FPS_THRESHOLD.getValue().intValue();
    private int mixerVideoQuality = Settings.MIXER_VIDEO_QUALITY.getValue().intValue();
    private String mixerVideoProfileLevel = Settings.MIXER_VIDEO_PROFILE_LEVEL.getValue();
    private String mixerVideoLayoutDesktopKeyWord = Settings.MIXER_VIDEO_LAYOUT_DESKTOP_KEY_WORD.getValue();
    private int mixerVideoHeight = Settings.MIXER_VIDEO_HEIGHT.getValue().intValue();
    private int mixerVideoGridLayoutPadding = Settings.MIXER_VIDEO_GRID_LAYOUT_PADDING.getValue().intValue();
    private int mixerVideoGridLayoutMiddlePadding = Settings.MIXER_VIDEO_GRID_LAYOUT_MIDDLE_PADDING.getValue()
            .intValue();
    private int mixerVideoFps = Settings.MIXER_VIDEO_FPS.getValue().intValue();
    private int mixerVideoDesktopLayoutPadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_PADDING.getValue()
            .intValue();
    private int mixerVideoDesktopLayoutInlinePadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_INLINE_PADDING
            .getValue().intValue();
    private int mixerVideoBufferLength = Settings.MIXER_VIDEO_BUFFER_LENGTH.getValue().intValue();
    private int mixerVideoBitrateKbps = Settings.MIXER_VIDEO_BITRATE_KBPS.getValue().intValue();
    private boolean mixerUseSdpState = Settings.MIXER_USE_SDP_STATE.getValue().booleanValue();
    private CanvasType mixerType = Settings.MIXER_TYPE.getValue();
    private int mixerThreadTimeoutMs = Settings.MIXER_THREAD_TIMEOUT_MS.getValue().intValue();
    private int mixerTextPaddingTop = Settings.MIXER_TEXT_PADDING_TOP.getValue().intValue();
    private int mixerTextPaddingRight = Settings.MIXER_TEXT_PADDING_RIGHT.getValue().intValue();
    private String mixerTextFont = Settings.MIXER_TEXT_FONT.getValue();
    private int mixerTextPaddingBottom = Settings.MIXER_TEXT_PADDING_BOTTOM.getValue().intValue();
    private boolean mixerTextDisplayRoom = Settings.MIXER_TEXT_DISPLAY_ROOM.getValue().booleanValue();
    private int mixerTextCutTop = Settings.MIXER_TEXT_CUT_TOP.getValue().intValue();
    private boolean mixerRealtime = Settings.MIXER_REALTIME.getValue().booleanValue();
    private boolean mixerPruneStreams = Settings.MIXER_PRUNE_STREAMS.getValue().booleanValue();
    private String audioMixerOutputCodec = Settings.AUDIO_MIXER_OUTPUT_CODEC.getValue();
    private int audioMixerOutputSampleRate = Settings.AUDIO_MIXER_OUTPUT_SAMPLE_RATE.getValue().intValue();
    private int audioMixerOutputChannels = Settings.AUDIO_MIXER_OUTPUT_CHANNELS.getValue().intValue();
    private int audioMixerMaxDelay = Settings.AUDIO_MIXER_MAX_DELAY.getValue().intValue();
    /**
     * Caps the audio-only height at the configured video height. With an audio-only height of 1200
     * and a video height of 1080 the field becomes 1080, while 600 with 1080 stays 600. The cap
     * reads MIXER_VIDEO_HEIGHT directly rather than the mixerVideoHeight field. It is applied only
     * here, because the setter and the copy constructor store values as given.
     */
    private int mixerAudioOnlyHeight = Math.min(Settings.MIXER_AUDIO_ONLY_HEIGHT.getValue().intValue(),
            Settings.MIXER_VIDEO_HEIGHT.getValue().intValue());
    /**
     * Applies the same cap to width. With an audio-only width of 1920 and a video width of 1280
     * the field becomes 1280, while 640 with 1280 stays 640.
     */
    private int mixerAudioOnlyWidth = Math.min(Settings.MIXER_AUDIO_ONLY_WIDTH.getValue().intValue(),
            Settings.MIXER_VIDEO_WIDTH.getValue().intValue());
    /**
     * Shadows the media flags given to AgentFilter. It starts from Settings, and the five-argument
     * constructor replaces it with its argument.
     */
    private boolean hasAudio = Settings.MIXER_AUDIO_ENABLED.getValue().booleanValue();
    private boolean hasVideo = Settings.MIXER_VIDEO_ENABLED.getValue().booleanValue();
    /**
     * Backs the overridden isRecord and setRecord. No constructor takes it as an argument, so it
     * keeps the RECORD_MIXER_STREAMS value unless set or copied.
     */
    private boolean record = Settings.RECORD_MIXER_STREAMS.getValue().booleanValue();
    private int mixerTextOutsideFramePadding = Settings.MIXER_TEXT_OUTSIDE_FRAME_PADDING.getValue().intValue();
    private TextOverlay.TextAlign mixerTextAlign = Settings.MIXER_TEXT_ALIGN.getValue();
    private boolean mixerVideoDesktopFullscreen = Settings.MIXER_VIDEO_DESKTOP_FULLSCREEN.getValue().booleanValue();
    private String mixerLayoutDir = Settings.MIXER_LAYOUT_DIR.getValue();
    private String videoOutputCodec = Settings.VIDEO_MIXER_OUTPUT_CODEC.getValue();

    /**
     * Leaves every field at its Settings-derived value, with mediaSessions and watermark left
     * null. The implicit no-argument AgentFilter constructor runs first.
     */
    public MixerAgentFilter() {

    }

    /**
     * Builds a field-by-field copy. The initializers first load Settings values, then each setter
     * overwrites one field with f's value, so the result matches f everywhere except
     * mediaSessions, which stays null. Strings and enum constants are shared with f by reference.
     * Every setter called is declared in this class, so no AgentFilter state of f is copied here.
     * A null f throws NullPointerException at the first getter call.
     */
    public MixerAgentFilter(MixerAgentFilter f) {
        // The order of these calls has no effect on the result, because each setter only assigns
        // its own field and none reads another.
        this.setAudioMixerOutputCodec(f.getAudioMixerOutputCodec());
        this.setAudioMixerOutputSampleRate(f.getAudioMixerOutputSampleRate());
        this.setAudioMixerOutputChannels(f.getAudioMixerOutputChannels());
        this.setAudioMixerMaxDelay(f.getAudioMixerMaxDelay());
        this.setMixerAppName(f.getMixerAppName());
        this.setMixerActivityTimerCoolOffPeriod(f.getMixerActivityTimerCoolOffPeriod());
        this.setMixerActivityTimerTimeout(f.getMixerActivityTimerTimeout());
        // Copies the audio-only sizes exactly as f holds them, without reapplying the cap against
        // the video size.
        this.setMixerAudioOnlyHeight(f.getMixerAudioOnlyHeight());
        this.setMixerAudioOnlyWidth(f.getMixerAudioOnlyWidth());
        this.setMixerAudioOpusFloatCoding(f.isMixerAudioOpusFloatCoding());
        this.setMixerLayoutClass(f.getMixerLayoutClass());
        this.setMixerAudioSilenceThreshold(f.getMixerAudioSilenceThreshold());
        this.setMixerAudioThreads(f.getMixerAudioThreads());
        this.setMixerAutoScaleDesktop(f.isMixerAutoScaleDesktop());
        this.setMixerDebugMode(f.isMixerDebugMode());
        this.setMixerDesktopAlign(f.getMixerDesktopAlign());
        this.setMixerFontSize(f.getMixerFontSize());
        this.setMixerFontSizeAudioOnly(f.getMixerFontSizeAudioOnly());
        this.setMixerIdleTimeout(f.getMixerIdleTimeout());
        this.setMixerInBufferingMs(f.getMixerInBufferingMs());
        this.setMixerIncomingTimeRateLowerThreshold(f.getMixerIncomingTimeRateLowerThreshold());
        this.setMixerIncomingTimeRateUpperThreshold(f.getMixerIncomingTimeRateUpperThreshold());
        this.setMixerMcuAudio(f.isMixerMcuAudio());
        this.setMixerMcuVideo(f.isMixerMcuVideo());
        this.setMixerMcuMultithreadedMix(f.isMixerMcuMultithreadedMix());
        this.setMixerMcuMultithreadedDelivery(f.isMixerMcuMultithreadedDelivery());
        this.setMixerOutBufferEnabled(f.isMixerOutBufferEnabled());
        this.setMixerOutBufferInitialSize(f.getMixerOutBufferInitialSize());
        this.setMixerOutBufferStartSize(f.getMixerOutBufferStartSize());
        this.setMixerOutBufferPollingTime(f.getMixerOutBufferPollingTime());
        this.setMixerOutBufferMaxBufferingsAllowed(f.getMixerOutBufferMaxBufferingsAllowed());
        this.setMixerShowSeparateAudioFrame(f.isMixerShowSeparateAudioFrame());
        this.setMixerTextColour(f.getMixerTextColour());
        this.setMixerTextBulkWriteWithBuffer(f.isMixerTextBulkWriteWithBuffer());
        this.setMixerTextBulkWrite(f.isMixerTextBulkWrite());
        this.setMixerTextBackgroundOpacity(f.getMixerTextBackgroundOpacity());
        this.setMixerTextBackgroundColour(f.getMixerTextBackgroundColour());
        this.setMixerTextPaddingLeft(f.getMixerTextPaddingLeft());
        this.setMixerTextPaddingRight(f.getMixerTextPaddingRight());
        this.setMixerTextPaddingTop(f.getMixerTextPaddingTop());
        this.setMixerTextPaddingBottom(f.getMixerTextPaddingBottom());
        this.setMixerVoiceActivitySwitchDelay(f.getMixerVoiceActivitySwitchDelay());
        this.setMixerVoiceActivityFrameThickness(f.getMixerVoiceActivityFrameThickness());
        this.setMixerVoiceActivityColour(f.getMixerVoiceActivityColour());
        this.setMixerVideoThreads(f.getMixerVideoThreads());
        this.setMixerVoiceActivity(f.isMixerVoiceActivity());
        this.setMixerVideoStableFpsThreshold(f.getMixerVideoStableFpsThreshold());
        this.setMixerVideoQuality(f.getMixerVideoQuality());
        this.setMixerVideoProfileLevel(f.getMixerVideoProfileLevel());
        this.setMixerVideoLayoutDesktopKeyWord(f.getMixerVideoLayoutDesktopKeyWord());
        // Copies height and width after the audio-only sizes. Because the setters recompute
        // nothing, this order leaves the audio-only values untouched.
        this.setMixerVideoHeight(f.getMixerVideoHeight());
        this.setMixerVideoWidth(f.getMixerVideoWidth());
        this.setMixerVideoGridLayoutPadding(f.getMixerVideoGridLayoutPadding());
        this.setMixerVideoFps(f.getMixerVideoFps());
        this.setMixerVideoGridLayoutMiddlePadding(f.getMixerVideoGridLayoutMiddlePadding());
        this.setMixerVideoDesktopLayoutPadding(f.getMixerVideoDesktopLayoutPadding());
        this.setMixerVideoDesktopLayoutInlinePadding(f.getMixerVideoDesktopLayoutInlinePadding());
        this.setMixerVideoBufferLength(f.getMixerVideoBufferLength());
        this.setMixerVideoBitrateKbps(f.getMixerVideoBitrateKbps());
        this.setMixerUseSdpState(f.isMixerUseSdpState());
        this.setMixerThreadTimeoutMs(f.getMixerThreadTimeoutMs());
        this.setMixerTextDisplayRoom(f.isMixerTextDisplayRoom());
        this.setMixerTextCutTop(f.getMixerTextCutTop());
        this.setMixerPruneStreams(f.isMixerPruneStreams());
        this.setMixerDisplayStreamName(f.isMixerDisplayStreamName());
        this.setMixerTextAutoscale(f.isMixerTextAutoscale());
        this.setBackground(f.getBackground());
        // These go through the overridden setters, so they assign this class's fields and not any
        // state inside AgentFilter.
        this.setHasAudio(f.isHasAudio());
        this.setHasVideo(f.isHasVideo());
        this.setRecord(f.isRecord());
        // If f's watermark is null, the copy's watermark is null too.
        this.setWatermark(f.getWatermark());
        this.setMixerRealtime(f.isMixerRealtime());
        this.setRecord(f.isRecord());
        this.setMixerTextFont(f.getMixerTextFont());
        this.setMixerMinimalFontSize(f.getMixerMinimalFontSize());
        this.setMixerVoiceActivityFramePositionInner(f.isMixerVoiceActivityFramePositionInner());
        this.setMixerType(f.getMixerType());
        this.setMixerTextOutsideFramePadding(f.getMixerTextOutsideFramePadding());
        this.setMixerTextAlign(f.getMixerTextAlign());
        this.setMixerVideoDesktopFullscreen(f.isMixerVideoDesktopFullscreen());
        this.setMixerLayoutDir(f.getMixerLayoutDir());
        this.setVideoOutputCodec(f.getVideoOutputCodec());
    }

    /**
     * Passes the identifying values and media flags to AgentFilter. This class's field
     * initializers run after that call and before the body below.
     */
    public MixerAgentFilter(String name, String appName, String streamName, boolean hasAudio, boolean hasVideo) {
        super(name, appName, streamName, hasAudio, hasVideo);
        // These assignments are needed because the initializers run after super returns and set
        // hasAudio and hasVideo from Settings. Without them, passing hasAudio false while
        // MIXER_AUDIO_ENABLED is true would read back true from isHasAudio.
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
    }

    /**
     * Returns the VIDEO_MIXER_OUTPUT_CODEC value unless the setter or the copy constructor has
     * replaced it.
     */
    public String getVideoOutputCodec() {
        return videoOutputCodec;
    }

    public void setVideoOutputCodec(String videoOutputCodec) {
        this.videoOutputCodec = videoOutputCodec;
    }

    public String getMixerLayoutDir() {
        return mixerLayoutDir;
    }

    public void setMixerLayoutDir(String mixerLayoutDir) {
        this.mixerLayoutDir = mixerLayoutDir;
    }

    /**
     * The returned value is the one copied or set last. Like all int settings here, it is never
     * range-checked.
     */
    public int getMixerTextOutsideFramePadding() {
        return mixerTextOutsideFramePadding;
    }

    public boolean isMixerVideoDesktopFullscreen() {
        return mixerVideoDesktopFullscreen;
    }

    public void setMixerVideoDesktopFullscreen(boolean mixerVideoDesktopFullscreen) {
        this.mixerVideoDesktopFullscreen = mixerVideoDesktopFullscreen;
    }

    public void setMixerTextOutsideFramePadding(int mixerTextOutsideFramePadding) {
        this.mixerTextOutsideFramePadding = mixerTextOutsideFramePadding;
    }

    /**
     * Separate from the appName handed to AgentFilter. This value starts from MIXER_APP_NAME, and
     * nothing here keeps the two in step.
     */
    public String getMixerAppName() {
        return mixerAppName;
    }

    public void setMixerAppName(String mixerAppName) {
        this.mixerAppName = mixerAppName;
    }

    public int getMixerActivityTimerTimeout() {
        return mixerActivityTimerTimeout;
    }

    public void setMixerActivityTimerTimeout(int mixerActivityTimerTimeout) {
        this.mixerActivityTimerTimeout = mixerActivityTimerTimeout;
    }

    public int getMixerAudioOnlyHeight() {
        return mixerAudioOnlyHeight;
    }

    /**
     * Stores the value without the video-height cap that the initializer applies. A caller can
     * therefore make it larger than getMixerVideoHeight.
     */
    public void setMixerAudioOnlyHeight(int mixerAudioOnlyHeight) {
        this.mixerAudioOnlyHeight = mixerAudioOnlyHeight;
    }

    public int getMixerAudioOnlyWidth() {
        return mixerAudioOnlyWidth;
    }

    /**
     * Like the height setter, this skips the cap, so a width of 2000 is stored even when the video
     * width is 1280.
     */
    public void setMixerAudioOnlyWidth(int mixerAudioOnlyWidth) {
        this.mixerAudioOnlyWidth = mixerAudioOnlyWidth;
    }

    public int getMixerActivityTimerCoolOffPeriod() {
        return mixerActivityTimerCoolOffPeriod;
    }

    public void setMixerActivityTimerCoolOffPeriod(int mixerActivityTimerCoolOffPeriod) {
        this.mixerActivityTimerCoolOffPeriod = mixerActivityTimerCoolOffPeriod;
    }

    public String getMixerLayoutClass() {
        return mixerLayoutClass;
    }

    public void setMixerLayoutClass(String mixerLayoutClass) {
        this.mixerLayoutClass = mixerLayoutClass;
    }

    public int getAudioMixerMaxDelay() {
        return audioMixerMaxDelay;
    }

    public void setAudioMixerMaxDelay(int audioMixerMaxDelay) {
        this.audioMixerMaxDelay = audioMixerMaxDelay;
    }

    /**
     * Returns the stored list itself, so the caller and this filter share one object and a change
     * made through either is visible to both. Returns null until a list is set.
     */
    public List<MixerSessionStatus> getMediaSessions() {
        return mediaSessions;
    }

    /**
     * Keeps the caller's reference, so later changes to that list appear here. Passing null clears
     * the sessions.
     */
    public void setMediaSessions(List<MixerSessionStatus> mediaSessions) {
        this.mediaSessions = mediaSessions;
    }

    /**
     * Returns null for a filter built by the no-argument or five-argument constructor until a
     * watermark is set.
     */
    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public boolean isMixerAudioOpusFloatCoding() {
        return mixerAudioOpusFloatCoding;
    }

    public void setMixerAudioOpusFloatCoding(boolean mixerAudioOpusFloatCoding) {
        this.mixerAudioOpusFloatCoding = mixerAudioOpusFloatCoding;
    }

    public double getMixerAudioSilenceThreshold() {
        return mixerAudioSilenceThreshold;
    }

    public void setMixerAudioSilenceThreshold(double mixerAudioSilenceThreshold) {
        this.mixerAudioSilenceThreshold = mixerAudioSilenceThreshold;
    }

    public int getMixerAudioThreads() {
        return mixerAudioThreads;
    }

    public void setMixerAudioThreads(int mixerAudioThreads) {
        this.mixerAudioThreads = mixerAudioThreads;
    }

    public boolean isMixerAutoScaleDesktop() {
        return mixerAutoScaleDesktop;
    }

    public void setMixerAutoScaleDesktop(boolean mixerAutoScaleDesktop) {
        this.mixerAutoScaleDesktop = mixerAutoScaleDesktop;
    }

    public boolean isMixerDebugMode() {
        return mixerDebugMode;
    }

    public void setMixerDebugMode(boolean mixerDebugMode) {
        this.mixerDebugMode = mixerDebugMode;
    }

    /**
     * Returns the enum constant from MIXER_DESKTOP_ALIGN, or whatever the setter or copy
     * constructor stored, including null.
     */
    public FrameSide getMixerDesktopAlign() {
        return mixerDesktopAlign;
    }

    public void setMixerDesktopAlign(FrameSide mixerDesktopAlign) {
        this.mixerDesktopAlign = mixerDesktopAlign;
    }

    public boolean isMixerDisplayStreamName() {
        return mixerDisplayStreamName;
    }

    public void setMixerDisplayStreamName(boolean mixerDisplayStreamName) {
        this.mixerDisplayStreamName = mixerDisplayStreamName;
    }

    public int getMixerFontSize() {
        return mixerFontSize;
    }

    public void setMixerFontSize(int mixerFontSize) {
        this.mixerFontSize = mixerFontSize;
    }

    public int getMixerFontSizeAudioOnly() {
        return mixerFontSizeAudioOnly;
    }

    public void setMixerFontSizeAudioOnly(int mixerFontSizeAudioOnly) {
        this.mixerFontSizeAudioOnly = mixerFontSizeAudioOnly;
    }

    /**
     * Because the field is a long, values beyond int range survive both the getter and the copy.
     */
    public long getMixerIdleTimeout() {
        return mixerIdleTimeout;
    }

    public void setMixerIdleTimeout(long mixerIdleTimeout) {
        this.mixerIdleTimeout = mixerIdleTimeout;
    }

    public int getMixerInBufferingMs() {
        return mixerInBufferingMs;
    }

    public void setMixerInBufferingMs(int mixerInBufferingMs) {
        this.mixerInBufferingMs = mixerInBufferingMs;
    }

    public double getMixerIncomingTimeRateLowerThreshold() {
        return mixerIncomingTimeRateLowerThreshold;
    }

    /**
     * Performs no ordering check against the upper threshold. Setting the lower value to 1.2 while
     * the upper is 1.1 stores both as given.
     */
    public void setMixerIncomingTimeRateLowerThreshold(double mixerIncomingTimeRateLowerThreshold) {
        this.mixerIncomingTimeRateLowerThreshold = mixerIncomingTimeRateLowerThreshold;
    }

    public double getMixerIncomingTimeRateUpperThreshold() {
        return mixerIncomingTimeRateUpperThreshold;
    }

    /**
     * Performs no ordering check against the lower threshold either. Any double, including NaN, is
     * stored unchanged.
     */
    public void setMixerIncomingTimeRateUpperThreshold(double mixerIncomingTimeRateUpperThreshold) {
        this.mixerIncomingTimeRateUpperThreshold = mixerIncomingTimeRateUpperThreshold;
    }

    public boolean isMixerMcuAudio() {
        return mixerMcuAudio;
    }

    public void setMixerMcuAudio(boolean mixerMcuAudio) {
        this.mixerMcuAudio = mixerMcuAudio;
    }

    public boolean isMixerMcuVideo() {
        return mixerMcuVideo;
    }

    public void setMixerMcuVideo(boolean mixerMcuVideo) {
        this.mixerMcuVideo = mixerMcuVideo;
    }

    public boolean isMixerMcuMultithreadedMix() {
        return mixerMcuMultithreadedMix;
    }

    public void setMixerMcuMultithreadedMix(boolean mixerMcuMultithreadedMix) {
        this.mixerMcuMultithreadedMix = mixerMcuMultithreadedMix;
    }

    public int getMixerMinimalFontSize() {
        return mixerMinimalFontSize;
    }

    public void setMixerMinimalFontSize(int mixerMinimalFontSize) {
        this.mixerMinimalFontSize = mixerMinimalFontSize;
    }

    public boolean isMixerMcuMultithreadedDelivery() {
        return mixerMcuMultithreadedDelivery;
    }

    public void setMixerMcuMultithreadedDelivery(boolean mixerMcuMultithreadedDelivery) {
        this.mixerMcuMultithreadedDelivery = mixerMcuMultithreadedDelivery;
    }

    public boolean isMixerOutBufferEnabled() {
        return mixerOutBufferEnabled;
    }

    public void setMixerOutBufferEnabled(boolean mixerOutBufferEnabled) {
        this.mixerOutBufferEnabled = mixerOutBufferEnabled;
    }

    public long getMixerOutBufferInitialSize() {
        return mixerOutBufferInitialSize;
    }

    /**
     * Each out-buffer value is independent here. Setting the initial size above the start size,
     * for example, is stored without adjustment.
     */
    public void setMixerOutBufferInitialSize(long mixerOutBufferInitialSize) {
        this.mixerOutBufferInitialSize = mixerOutBufferInitialSize;
    }

    public long getMixerOutBufferStartSize() {
        return mixerOutBufferStartSize;
    }

    public void setMixerOutBufferStartSize(long mixerOutBufferStartSize) {
        this.mixerOutBufferStartSize = mixerOutBufferStartSize;
    }

    public long getMixerOutBufferPollingTime() {
        return mixerOutBufferPollingTime;
    }

    public void setMixerOutBufferPollingTime(long mixerOutBufferPollingTime) {
        this.mixerOutBufferPollingTime = mixerOutBufferPollingTime;
    }

    public int getMixerOutBufferMaxBufferingsAllowed() {
        return mixerOutBufferMaxBufferingsAllowed;
    }

    public void setMixerOutBufferMaxBufferingsAllowed(int mixerOutBufferMaxBufferingsAllowed) {
        this.mixerOutBufferMaxBufferingsAllowed = mixerOutBufferMaxBufferingsAllowed;
    }

    public boolean isMixerShowSeparateAudioFrame() {
        return mixerShowSeparateAudioFrame;
    }

    public void setMixerShowSeparateAudioFrame(boolean mixerShowSeparateAudioFrame) {
        this.mixerShowSeparateAudioFrame = mixerShowSeparateAudioFrame;
    }

    public boolean isMixerTextAutoscale() {
        return mixerTextAutoscale;
    }

    public void setMixerTextAutoscale(boolean mixerTextAutoscale) {
        this.mixerTextAutoscale = mixerTextAutoscale;
    }

    public String getMixerTextColour() {
        return mixerTextColour;
    }

    public void setMixerTextColour(String mixerTextColour) {
        this.mixerTextColour = mixerTextColour;
    }

    public boolean isMixerTextBulkWriteWithBuffer() {
        return mixerTextBulkWriteWithBuffer;
    }

    public void setMixerTextBulkWriteWithBuffer(boolean mixerTextBulkWriteWithBuffer) {
        this.mixerTextBulkWriteWithBuffer = mixerTextBulkWriteWithBuffer;
    }

    public boolean isMixerTextBulkWrite() {
        return mixerTextBulkWrite;
    }

    public void setMixerTextBulkWrite(boolean mixerTextBulkWrite) {
        this.mixerTextBulkWrite = mixerTextBulkWrite;
    }

    public int getMixerTextBackgroundOpacity() {
        return mixerTextBackgroundOpacity;
    }

    /**
     * Stores any int, with no clamp to a percentage or byte range.
     */
    public void setMixerTextBackgroundOpacity(int mixerTextBackgroundOpacity) {
        this.mixerTextBackgroundOpacity = mixerTextBackgroundOpacity;
    }

    public String getMixerTextBackgroundColour() {
        return mixerTextBackgroundColour;
    }

    public void setMixerTextBackgroundColour(String mixerTextBackgroundColour) {
        this.mixerTextBackgroundColour = mixerTextBackgroundColour;
    }

    public int getMixerTextPaddingLeft() {
        return mixerTextPaddingLeft;
    }

    public void setMixerTextPaddingLeft(int mixerTextPaddingLeft) {
        this.mixerTextPaddingLeft = mixerTextPaddingLeft;
    }

    public int getMixerVoiceActivitySwitchDelay() {
        return mixerVoiceActivitySwitchDelay;
    }

    public void setMixerVoiceActivitySwitchDelay(int mixerVoiceActivitySwitchDelay) {
        this.mixerVoiceActivitySwitchDelay = mixerVoiceActivitySwitchDelay;
    }

    public int getMixerVoiceActivityFrameThickness() {
        return mixerVoiceActivityFrameThickness;
    }

    public void setMixerVoiceActivityFrameThickness(int mixerVoiceActivityFrameThickness) {
        this.mixerVoiceActivityFrameThickness = mixerVoiceActivityFrameThickness;
    }

    public boolean isMixerVoiceActivityFramePositionInner() {
        return mixerVoiceActivityFramePositionInner;
    }

    public void setMixerVoiceActivityFramePositionInner(boolean mixerVoiceActivityFramePositionInner) {
        this.mixerVoiceActivityFramePositionInner = mixerVoiceActivityFramePositionInner;
    }

    public String getMixerVoiceActivityColour() {
        return mixerVoiceActivityColour;
    }

    public void setMixerVoiceActivityColour(String mixerVoiceActivityColour) {
        this.mixerVoiceActivityColour = mixerVoiceActivityColour;
    }

    public boolean isMixerVoiceActivity() {
        return mixerVoiceActivity;
    }

    public void setMixerVoiceActivity(boolean mixerVoiceActivity) {
        this.mixerVoiceActivity = mixerVoiceActivity;
    }

    public int getMixerVideoWidth() {
        return mixerVideoWidth;
    }

    /**
     * Changing the video width leaves mixerAudioOnlyWidth as it was. With video and audio-only
     * widths both 1280, setting the video width to 640 still leaves the audio-only width at 1280.
     */
    public void setMixerVideoWidth(int mixerVideoWidth) {
        this.mixerVideoWidth = mixerVideoWidth;
    }

    public int getMixerVideoThreads() {
        return mixerVideoThreads;
    }

    public void setMixerVideoThreads(int mixerVideoThreads) {
        this.mixerVideoThreads = mixerVideoThreads;
    }

    public int getMixerVideoStableFpsThreshold() {
        return mixerVideoStableFpsThreshold;
    }

    public void setMixerVideoStableFpsThreshold(int mixerVideoStableFpsThreshold) {
        this.mixerVideoStableFpsThreshold = mixerVideoStableFpsThreshold;
    }

    public int getMixerVideoQuality() {
        return mixerVideoQuality;
    }

    public void setMixerVideoQuality(int mixerVideoQuality) {
        this.mixerVideoQuality = mixerVideoQuality;
    }

    public String getMixerVideoProfileLevel() {
        return mixerVideoProfileLevel;
    }

    public void setMixerVideoProfileLevel(String mixerVideoProfileLevel) {
        this.mixerVideoProfileLevel = mixerVideoProfileLevel;
    }

    public String getMixerVideoLayoutDesktopKeyWord() {
        return mixerVideoLayoutDesktopKeyWord;
    }

    public void setMixerVideoLayoutDesktopKeyWord(String mixerVideoLayoutDesktopKeyWord) {
        this.mixerVideoLayoutDesktopKeyWord = mixerVideoLayoutDesktopKeyWord;
    }

    public int getMixerVideoHeight() {
        return mixerVideoHeight;
    }

    /**
     * Likewise leaves mixerAudioOnlyHeight unchanged, so the cap applied at construction can stop
     * holding after this call.
     */
    public void setMixerVideoHeight(int mixerVideoHeight) {
        this.mixerVideoHeight = mixerVideoHeight;
    }

    public int getMixerVideoGridLayoutPadding() {
        return mixerVideoGridLayoutPadding;
    }

    public void setMixerVideoGridLayoutPadding(int mixerVideoGridLayoutPadding) {
        this.mixerVideoGridLayoutPadding = mixerVideoGridLayoutPadding;
    }

    public int getMixerVideoGridLayoutMiddlePadding() {
        return mixerVideoGridLayoutMiddlePadding;
    }

    public void setMixerVideoGridLayoutMiddlePadding(int mixerVideoGridLayoutMiddlePadding) {
        this.mixerVideoGridLayoutMiddlePadding = mixerVideoGridLayoutMiddlePadding;
    }

    public int getMixerVideoFps() {
        return mixerVideoFps;
    }

    public void setMixerVideoFps(int mixerVideoFps) {
        this.mixerVideoFps = mixerVideoFps;
    }

    public int getMixerVideoDesktopLayoutPadding() {
        return mixerVideoDesktopLayoutPadding;
    }

    public void setMixerVideoDesktopLayoutPadding(int mixerVideoDesktopLayoutPadding) {
        this.mixerVideoDesktopLayoutPadding = mixerVideoDesktopLayoutPadding;
    }

    public int getMixerVideoDesktopLayoutInlinePadding() {
        return mixerVideoDesktopLayoutInlinePadding;
    }

    public void setMixerVideoDesktopLayoutInlinePadding(int mixerVideoDesktopLayoutInlinePadding) {
        this.mixerVideoDesktopLayoutInlinePadding = mixerVideoDesktopLayoutInlinePadding;
    }

    public int getMixerVideoBufferLength() {
        return mixerVideoBufferLength;
    }

    public void setMixerVideoBufferLength(int mixerVideoBufferLength) {
        this.mixerVideoBufferLength = mixerVideoBufferLength;
    }

    public int getMixerVideoBitrateKbps() {
        return mixerVideoBitrateKbps;
    }

    public void setMixerVideoBitrateKbps(int mixerVideoBitrateKbps) {
        this.mixerVideoBitrateKbps = mixerVideoBitrateKbps;
    }

    public boolean isMixerUseSdpState() {
        return mixerUseSdpState;
    }

    public void setMixerUseSdpState(boolean mixerUseSdpState) {
        this.mixerUseSdpState = mixerUseSdpState;
    }

    public CanvasType getMixerType() {
        return mixerType;
    }

    /**
     * Replaces the enum constant read from MIXER_TYPE. The copy constructor passes f's value
     * through here.
     */
    public void setMixerType(CanvasType mixerType) {
        this.mixerType = mixerType;
    }

    public int getMixerThreadTimeoutMs() {
        return mixerThreadTimeoutMs;
    }

    public void setMixerThreadTimeoutMs(int mixerThreadTimeoutMs) {
        this.mixerThreadTimeoutMs = mixerThreadTimeoutMs;
    }

    public int getMixerTextPaddingTop() {
        return mixerTextPaddingTop;
    }

    public void setMixerTextPaddingTop(int mixerTextPaddingTop) {
        this.mixerTextPaddingTop = mixerTextPaddingTop;
    }

    public int getMixerTextPaddingRight() {
        return mixerTextPaddingRight;
    }

    public void setMixerTextPaddingRight(int mixerTextPaddingRight) {
        this.mixerTextPaddingRight = mixerTextPaddingRight;
    }

    public String getMixerTextFont() {
        return mixerTextFont;
    }

    public void setMixerTextFont(String mixerTextFont) {
        this.mixerTextFont = mixerTextFont;
    }

    public int getMixerTextPaddingBottom() {
        return mixerTextPaddingBottom;
    }

    public void setMixerTextPaddingBottom(int mixerTextPaddingBottom) {
        this.mixerTextPaddingBottom = mixerTextPaddingBottom;
    }

    public boolean isMixerTextDisplayRoom() {
        return mixerTextDisplayRoom;
    }

    public void setMixerTextDisplayRoom(boolean mixerTextDisplayRoom) {
        this.mixerTextDisplayRoom = mixerTextDisplayRoom;
    }

    public int getMixerTextCutTop() {
        return mixerTextCutTop;
    }

    public void setMixerTextCutTop(int mixerTextCutTop) {
        this.mixerTextCutTop = mixerTextCutTop;
    }

    public boolean isMixerRealtime() {
        return mixerRealtime;
    }

    public void setMixerRealtime(boolean mixerRealtime) {
        this.mixerRealtime = mixerRealtime;
    }

    public boolean isMixerPruneStreams() {
        return mixerPruneStreams;
    }

    public void setMixerPruneStreams(boolean mixerPruneStreams) {
        this.mixerPruneStreams = mixerPruneStreams;
    }

    /**
     * The audio output codec, sample rate and channel count start from separate Settings entries
     * and are stored independently. Nothing here checks that they fit together.
     */
    public String getAudioMixerOutputCodec() {
        return audioMixerOutputCodec;
    }

    public void setAudioMixerOutputCodec(String audioMixerOutputCodec) {
        this.audioMixerOutputCodec = audioMixerOutputCodec;
    }

    public int getAudioMixerOutputSampleRate() {
        return audioMixerOutputSampleRate;
    }

    public void setAudioMixerOutputSampleRate(int audioMixerOutputSampleRate) {
        this.audioMixerOutputSampleRate = audioMixerOutputSampleRate;
    }

    public int getAudioMixerOutputChannels() {
        return audioMixerOutputChannels;
    }

    public void setAudioMixerOutputChannels(int audioMixerOutputChannels) {
        this.audioMixerOutputChannels = audioMixerOutputChannels;
    }

    /**
     * Overrides AgentFilter's accessor to return the local field. In the five-argument
     * constructor, that field is set from the hasAudio argument.
     */
    @Override
    public boolean isHasAudio() {
        return hasAudio;
    }

    @Override
    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    @Override
    public boolean isHasVideo() {
        return hasVideo;
    }

    @Override
    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    @Override
    public boolean isRecord() {
        return record;
    }

    @Override
    public void setRecord(boolean record) {
        this.record = record;
    }

    /**
     * Starts from MIXER_VIDEO_BACKGROUND_FILENAME and is returned as stored.
     */
    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    /**
     * Returns the TextOverlay.TextAlign constant taken from MIXER_TEXT_ALIGN unless it has been
     * replaced.
     */
    public TextOverlay.TextAlign getMixerTextAlign() {
        return mixerTextAlign;
    }

    /**
     * Accepts any constant, or null, without checking it against the other text options.
     */
    public void setMixerTextAlign(TextOverlay.TextAlign mixerTextAlign) {
        this.mixerTextAlign = mixerTextAlign;
    }
}
