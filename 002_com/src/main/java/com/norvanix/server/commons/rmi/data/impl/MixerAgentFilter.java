/*
 * Holds one mixer configuration as an AgentFilter subclass. It is a flat set of audio, video,
 * text-overlay, buffering, voice-activity and layout values, plus an optional list of
 * MixerSessionStatus entries. Field initializers read Settings each time an instance is created,
 * so every constructor starts from the Settings values of that moment. The exceptions are
 * watermark and mediaSessions, which start null, and videoOutputCodec, which starts as "H264". The
 * MixerConfig and copy constructors then overwrite every mixer field except mediaSessions through
 * its setter, while the five-argument constructor only hands filter criteria to AgentFilter.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.media.mixer.streams.TextOverlay.TextAlign;
import com.norvanix.media.mixerimpl.session.VerticalAlignment;
import com.norvanix.media.mixer.video.presentation.BoxSide;
import com.norvanix.media.mixer.video.presentation.canvas.CanvasMode;
import com.norvanix.sdk.setting.Settings;

import java.util.List;

/**
 * Overrides AgentFilter's hasAudio, hasVideo and record accessors, so calls made through an
 * AgentFilter reference read and write the three fields declared here. Every other member is a
 * plain field with a getter and a setter, and no setter reads another field.
 */
public class MixerAgentFilter extends AgentFilter{
    /**
     * Has no initializer, so it is null until setMediaSessions is called. No constructor sets it,
     * not even the copy constructor, so a copied filter starts without sessions.
     */
    private List<MixerSessionStatus> mediaSessions;
    /**
     * Each Settings-backed initializer runs once per new instance, after the superclass
     * constructor and before the constructor body. Changes made to Settings afterwards do not
     * reach a filter that already exists.
     */
    private String mixerLayoutClass = Settings.MIXER_LAYOUT_CLASS.getValue();
    /**
     * Both copying constructors set this last. The order of their setter calls does not matter,
     * because each setter writes exactly one field and reads none.
     */
    private String mixerLayoutDir = Settings.MIXER_LAYOUT_DIR.getValue();
    /**
     * Starts from the Settings background file name. setBackground accepts any string, including
     * null, and nothing here checks that such a file exists.
     */
    private String background = Settings.MIXER_VIDEO_BACKGROUND_FILENAME.getValue();
    /**
     * The only String value here without a Settings default, so it stays null in filters built by
     * the no-argument or criteria constructors.
     */
    private String watermark;
    /**
     * The cool-off period and the timeout below are separate ints, set independently by every
     * constructor; nothing here relates one to the other.
     */
    private int mixerActivityTimerCoolOffPeriod = Settings.MIXER_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue();
    private int mixerActivityTimerTimeout = Settings.MIXER_ACTIVITY_TIMER_TIMEOUT.getValue();
    private String mixerAppName = Settings.MIXER_APP_NAME.getValue();
    /**
     * Boolean read straight from its Settings entry; false is a valid stored value, not an unset
     * marker.
     */
    private boolean mixerAudioOpusFloatCoding = Settings.MIXER_AUDIO_OPUS_FLOAT_CODING.getValue();
    /**
     * Kept as a double so fractional thresholds survive, whereas most other numeric values in this
     * class are ints.
     */
    private double mixerAudioSilenceThreshold = Settings.MIXER_AUDIO_SILENCE_THRESHOLD.getValue();
    /**
     * Stored as given; zero or a negative count is accepted here, since no setter checks ranges.
     */
    private int mixerAudioThreads = Settings.MIXER_AUDIO_THREADS.getValue();
    private boolean mixerAutoScaleDesktop = Settings.MIXER_AUTOSCALE_DESKTOP.getValue();
    private boolean mixerDebugMode = Settings.MIXER_DEBUG_MODE.getValue();
    /**
     * Typed setting: the Settings entry already yields a BoxSide, so no parsing happens here,
     * unlike mixerTextOutsideFrame.
     */
    private BoxSide mixerDesktopAlign = Settings.MIXER_DESKTOP_ALIGN.getValue();
    private boolean mixerDisplayStreamName = Settings.MIXER_DISPLAY_STREAM_NAME.getValue();
    /**
     * Separate from mixerFontSizeAudioOnly and mixerMinimalFontSize; the three sizes are copied
     * independently, and nothing enforces any ordering among them.
     */
    private int mixerFontSize = Settings.MIXER_FONT_SIZE.getValue();
    private int mixerFontSizeAudioOnly = Settings.MIXER_FONT_SIZE_AUDIO_ONLY.getValue();
    /**
     * Held as a long, like the three out-buffer size and polling fields, while the other timing
     * values such as mixerThreadTimeoutMs are ints.
     */
    private long mixerIdleTimeout = Settings.MIXER_IDLE_TIMEOUT.getValue();
    private int mixerInBufferingMs = Settings.MIXER_IN_BUFFERING_MS.getValue();
    /**
     * The lower and upper thresholds are two independent doubles; nothing in this class keeps
     * lower at or below upper.
     */
    private double mixerIncomingTimeRateLowerThreshold = Settings.MIXER_INCOMING_TIME_RATE_LOWER_THRESHOLD.getValue();
    private double mixerIncomingTimeRateUpperThreshold = Settings.MIXER_INCOMING_TIME_RATE_UPPER_THRESHOLD.getValue();
    private boolean mixerMcuAudio = Settings.MIXER_MCU_AUDIO.getValue();
    private boolean mixerMcuVideo = Settings.MIXER_MCU_VIDEO.getValue();
    private boolean mixerMcuMultithreadedMix = Settings.MIXER_MCU_MULTITHREADED_MIX.getValue();
    private int mixerMinimalFontSize = Settings.MIXER_MINIMAL_AUTOSCALE_FONT_SIZE.getValue();
    private boolean mixerMcuMultithreadedDelivery = Settings.MIXER_MCU_MULTITHREADED_DELIVERY.getValue();
    /**
     * The out-buffer group is this flag plus the initial size, start size, polling time and
     * maximum bufferings. The sizes are kept even when the flag is false.
     */
    private boolean mixerOutBufferEnabled = Settings.MIXER_OUT_BUFFER_ENABLED.getValue();
    private long mixerOutBufferInitialSize = Settings.MIXER_OUT_BUFFER_INITIAL_SIZE.getValue();
    private long mixerOutBufferStartSize = Settings.MIXER_OUT_BUFFER_START_SIZE.getValue();
    private long mixerOutBufferPollingTime = Settings.MIXER_OUT_BUFFER_POLLING_TIME.getValue();
    /**
     * An int count copied as given; zero and negative values pass through unchanged.
     */
    private int mixerOutBufferMaxBufferingsAllowed = Settings.MIXER_OUT_BUFFER_MAX_BUFFERINGS_ALLOWED.getValue();
    private boolean mixerShowSeparateAudioFrame = Settings.MIXER_SHOW_SEPARATE_AUDIO_FRAME.getValue();
    private boolean mixerTextAutoscale = Settings.MIXER_TEXT_AUTOSCALE.getValue();
    private String mixerTextColour = Settings.MIXER_TEXT_COLOUR.getValue();
    private boolean mixerTextBulkWriteWithBuffer = Settings.MIXER_TEXT_BULK_WRITE_WITH_BUFFER.getValue();
    private boolean mixerTextBulkWrite = Settings.MIXER_TEXT_BULK_WRITE.getValue();
    /**
     * Kept as a plain int with no clamping, so any range the renderer expects must already hold in
     * Settings or in the config.
     */
    private int mixerTextBackgroundOpacity = Settings.MIXER_TEXT_BACKGROUND_OPACITY.getValue();
    private String mixerTextBackgroundColour = Settings.MIXER_TEXT_BACKGROUND_COLOUR.getValue();
    private int mixerTextPaddingLeft = Settings.MIXER_TEXT_PADDING_LEFT.getValue();
    private int mixerVoiceActivitySwitchDelay = Settings.MIXER_VOICE_ACTIVITY_SWITCH_DELAY.getValue();
    private int mixerVoiceActivityFrameThickness = Settings.MIXER_VOICE_ACTIVITY_FRAME_THICKNESS.getValue();
    private boolean mixerVoiceActivityFramePositionInner = Settings.MIXER_VOICE_ACTIVITY_FRAME_POSITION_INNER.getValue();
    /**
     * Colour values are kept as raw strings, with no parsing or format check, as are the text and
     * text-background colours.
     */
    private String mixerVoiceActivityColour = Settings.MIXER_VOICE_ACTIVITY_FRAME_COLOUR.getValue();
    private boolean mixerVoiceActivity = Settings.MIXER_VOICE_ACTIVITY.getValue();
    /**
     * Width and height are separate ints with no aspect-ratio link between them, and they are
     * distinct from the audio-only width and height.
     */
    private int mixerVideoWidth = Settings.MIXER_VIDEO_WIDTH.getValue();
    private int mixerVideoThreads = Settings.MIXER_VIDEO_THREADS.getValue();
    private int mixerVideoStableFpsThreshold = Settings.MIXER_VIDEO_STABLE_FPS_THRESHOLD.getValue();
    private int mixerVideoQuality = Settings.MIXER_VIDEO_QUALITY.getValue();
    private String mixerVideoProfileLevel = Settings.MIXER_VIDEO_PROFILE_LEVEL.getValue();
    /**
     * Raw string from Settings; this class only stores it and never matches it against anything.
     */
    private String mixerVideoLayoutDesktopKeyWord = Settings.MIXER_VIDEO_LAYOUT_DESKTOP_KEY_WORD.getValue();
    private int mixerVideoHeight = Settings.MIXER_VIDEO_HEIGHT.getValue();
    private int mixerVideoGridLayoutPadding = Settings.MIXER_VIDEO_GRID_LAYOUT_PADDING.getValue();
    private int mixerVideoGridLayoutMiddlePadding = Settings.MIXER_VIDEO_GRID_LAYOUT_MIDDLE_PADDING.getValue();
    private int mixerVideoFps = Settings.MIXER_VIDEO_FPS.getValue();
    private int mixerVideoDesktopLayoutPadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_PADDING.getValue();
    private int mixerVideoDesktopLayoutInlinePadding = Settings.MIXER_VIDEO_DESKTOP_LAYOUT_INLINE_PADDING.getValue();
    private int mixerVideoBufferLength = Settings.MIXER_VIDEO_BUFFER_LENGTH.getValue();
    private int mixerVideoBitrateKbps = Settings.MIXER_VIDEO_BITRATE_KBPS.getValue();
    private boolean mixerUseSdpState = Settings.MIXER_USE_SDP_STATE.getValue();
    /**
     * Typed as CanvasMode, taken directly from the typed Settings entry.
     */
    private CanvasMode mixerType = Settings.MIXER_TYPE.getValue();
    private int mixerThreadTimeoutMs = Settings.MIXER_THREAD_TIMEOUT_MS.getValue();
    private int mixerTextPaddingTop = Settings.MIXER_TEXT_PADDING_TOP.getValue();
    private int mixerTextPaddingRight = Settings.MIXER_TEXT_PADDING_RIGHT.getValue();
    private String mixerTextFont = Settings.MIXER_TEXT_FONT.getValue();
    private int mixerTextPaddingBottom = Settings.MIXER_TEXT_PADDING_BOTTOM.getValue();
    private boolean mixerTextDisplayRoom = Settings.MIXER_TEXT_DISPLAY_ROOM.getValue();
    private int mixerTextCutTop = Settings.MIXER_TEXT_CUT_TOP.getValue();
    private boolean mixerRealtime = Settings.MIXER_REALTIME.getValue();
    private boolean mixerPruneStreams = Settings.MIXER_PRUNE_STREAMS.getValue();
    /**
     * Audio output codec name as a string from Settings. The video codec, by contrast, has a fixed
     * literal default.
     */
    private String audioMixerOutputCodec = Settings.AUDIO_MIXER_OUTPUT_CODEC.getValue();
    /**
     * The mixers encode their video output as H264.
     */
    private String videoOutputCodec = "H264";
    /**
     * Sample rate, channel count and maximum delay come from separate audio Settings entries and
     * are copied independently.
     */
    private int audioMixerOutputSampleRate = Settings.AUDIO_MIXER_OUTPUT_SAMPLE_RATE.getValue();
    private int audioMixerOutputChannels = Settings.AUDIO_MIXER_OUTPUT_CHANNELS.getValue();
    private int audioMixerMaxDelay = Settings.AUDIO_MIXER_MAX_DELAY.getValue();
    private int mixerAudioOnlyHeight = Settings.MIXER_AUDIO_ONLY_HEIGHT.getValue();
    private int mixerAudioOnlyWidth = Settings.MIXER_AUDIO_ONLY_WIDTH.getValue();
    /**
     * Backing fields for the AgentFilter overrides at the end of the class; their defaults come
     * from the mixer-specific Settings entries.
     */
    private boolean hasAudio = Settings.MIXER_AUDIO_ENABLED.getValue();
    private boolean hasVideo = Settings.MIXER_VIDEO_ENABLED.getValue();
    private boolean record = Settings.RECORD_MIXER_STREAMS.getValue();
    private int mixerTextOutsideFramePadding = Settings.MIXER_TEXT_OUTSIDE_FRAME_PADDING.getValue();
    /**
     * The only initializer that converts its setting: the stored string is turned into a constant
     * with VerticalAlignment.valueOf. Any exception valueOf raises for that string surfaces from
     * every constructor, including the copy and MixerConfig constructors, because this initializer
     * runs before their bodies.
     */
    private VerticalAlignment mixerTextOutsideFrame = VerticalAlignment.valueOf(Settings.MIXER_TEXT_OUTSIDE_FRAME.getValue());
    /**
     * Typed TextAlign setting, so unlike the field above no name lookup happens here.
     */
    private TextAlign mixerTextAlign = Settings.MIXER_TEXT_ALIGN.getValue();
    private boolean mixerVideoDesktopFullscreen = Settings.MIXER_VIDEO_DESKTOP_FULLSCREEN.getValue();

    /**
     * Leaves every field at its initializer value and AgentFilter in its no-argument state.
     * Callers that need other values set them afterwards through the setters.
     */
    public MixerAgentFilter() {

    }

    /**
     * Builds a filter from a MixerConfig. The initializers first load Settings, then each setter
     * replaces that default with the config's value. Example: if Settings gives a video width of
     * 1280 and config.getMixerVideoWidth() returns 640, the field holds 1280 briefly and ends at
     * 640. A null from any object-typed config getter replaces its default with null. config must
     * be non-null, or the first getter call throws NullPointerException.
     */
    public MixerAgentFilter(MixerConfig config) {
        // Runs AgentFilter's no-argument constructor before this class's field initializers, so no
        // filter criteria come from the config.
        super();
        // The four audio output values are grouped first only for readability; since each setter
        // writes a single field, the calls could run in any order.
        setAudioMixerOutputCodec(config.getAudioMixerOutputCodec());
        setAudioMixerOutputSampleRate(config.getAudioMixerOutputSampleRate());
        setAudioMixerOutputChannels(config.getAudioMixerOutputChannels());
        setAudioMixerMaxDelay(config.getAudioMixerMaxDelay());

        // From here on, config values are copied one by one without validation. A value that makes
        // no sense for the mixer is stored exactly as the config returns it.
        setMixerAppName(config.getMixerAppName());
        setMixerActivityTimerCoolOffPeriod(config.getMixerActivityTimerCoolOffPeriod());
        setMixerActivityTimerTimeout(config.getMixerActivityTimerTimeout());
        setMixerAudioOnlyHeight(config.getMixerAudioOnlyHeight());
        setMixerAudioOnlyWidth(config.getMixerAudioOnlyWidth());
        setMixerAudioOpusFloatCoding(config.isMixerAudioOpusFloatCoding());
        // The layout class name is copied as a plain string, and nothing here tries to resolve it.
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
        setMixerMcuAudio(config.isMixerMcuAudio());
        setMixerMcuVideo(config.isMixerMcuVideo());
        setMixerMcuMultithreadedMix(config.isMixerMcuMultithreadedMix());
        setMixerMcuMultithreadedDelivery(config.isMixerMcuMultithreadedDelivery());
        setMixerOutBufferEnabled(config.isMixerOutBufferEnabled());
        setMixerOutBufferInitialSize(config.getMixerOutBufferInitialSize());
        setMixerOutBufferStartSize(config.getMixerOutBufferStartSize());
        setMixerOutBufferPollingTime(config.getMixerOutBufferPollingTime());
        setMixerOutBufferMaxBufferingsAllowed(config.getMixerOutBufferMaxBufferingsAllowed());
        setMixerShowSeparateAudioFrame(config.isMixerShowSeparateAudioFrame());
        setMixerTextColour(config.getMixerTextColour());
        setMixerTextBulkWriteWithBuffer(config.isMixerTextBulkWriteWithBuffer());
        setMixerTextBulkWrite(config.isMixerTextBulkWrite());
        setMixerTextBackgroundOpacity(config.getMixerTextBackgroundOpacity());
        setMixerTextBackgroundColour(config.getMixerTextBackgroundColour());
        setMixerTextPaddingLeft(config.getMixerTextPaddingLeft());
        setMixerTextPaddingRight(config.getMixerTextPaddingRight());
        setMixerTextPaddingTop(config.getMixerTextPaddingTop());
        setMixerTextPaddingBottom(config.getMixerTextPaddingBottom());
        setMixerVoiceActivitySwitchDelay(config.getMixerVoiceActivitySwitchDelay());
        setMixerVoiceActivityFrameThickness(config.getMixerVoiceActivityFrameThickness());
        setMixerVoiceActivityColour(config.getMixerVoiceActivityColour());
        setMixerVideoThreads(config.getMixerVideoThreads());
        setMixerVoiceActivity(config.isMixerVoiceActivity());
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
        // setHasAudio, setHasVideo and setRecord dispatch to this class's overrides, so the config
        // flags land in the local fields.
        setBackground(config.getBackground());
        setHasAudio(config.isHasAudio());
        setHasVideo(config.isHasVideo());
        setRecord(config.isRecord());
        // Here a watermark can become non-null; with a config that returns null, it stays null as
        // in the other constructors.
        setWatermark(config.getWatermark());
        setMixerRealtime(config.isMixerRealtime());
        setMixerTextFont(config.getMixerTextFont());
        setMixerMinimalFontSize(config.getMixerMinimalFontSize());
        setMixerVoiceActivityFramePositionInner(config.isMixerVoiceActivityFramePositionInner());
        // The CanvasMode reference from the config replaces the Settings default.
        setMixerType(config.getMixerType());
        setMixerTextOutsideFramePadding(config.getMixerTextOutsideFramePadding());
        // Takes an already-typed VerticalAlignment from the config, so valueOf is not applied to
        // this value. The Settings-based value parsed by the initializer is simply overwritten.
        setMixerTextOutsideFrame(config.getMixerTextOutsideFrame());
        setMixerTextAlign(config.getMixerTextAlign());
        // Replaces the "H264" literal default with whatever codec string the config holds, which
        // may be null.
        setVideoOutputCodec(config.getVideoOutputCodec());
        setMixerVideoDesktopFullscreen(config.isMixerVideoDesktopFullscreen());
        setMixerLayoutDir(config.getMixerLayoutDir());

    }

    /**
     * Copies every mixer field from another filter through its getters, each reference assigned as
     * is. Strings and enums are immutable, so sharing them is harmless. mediaSessions and
     * AgentFilter's criteria are not carried over, so the copy has null sessions and the base
     * no-argument state. filter must be non-null.
     */
    public MixerAgentFilter(MixerAgentFilter filter) {
        // The base class's no-argument constructor runs, so the source filter's subject, patterns
        // and liveness flags are not copied.
        super();
        setAudioMixerOutputCodec(filter.getAudioMixerOutputCodec());
        setAudioMixerOutputSampleRate(filter.getAudioMixerOutputSampleRate());
        setAudioMixerOutputChannels(filter.getAudioMixerOutputChannels());
        setAudioMixerMaxDelay(filter.getAudioMixerMaxDelay());

        setMixerAppName(filter.getMixerAppName());
        setMixerActivityTimerCoolOffPeriod(filter.getMixerActivityTimerCoolOffPeriod());
        setMixerActivityTimerTimeout(filter.getMixerActivityTimerTimeout());
        setMixerAudioOnlyHeight(filter.getMixerAudioOnlyHeight());
        setMixerAudioOnlyWidth(filter.getMixerAudioOnlyWidth());
        setMixerAudioOpusFloatCoding(filter.isMixerAudioOpusFloatCoding());
        setMixerLayoutClass(filter.getMixerLayoutClass());
        setMixerAudioSilenceThreshold(filter.getMixerAudioSilenceThreshold());
        setMixerAudioThreads(filter.getMixerAudioThreads());
        setMixerAutoScaleDesktop(filter.isMixerAutoScaleDesktop());
        setMixerDebugMode(filter.isMixerDebugMode());
        setMixerDesktopAlign(filter.getMixerDesktopAlign());
        setMixerFontSize(filter.getMixerFontSize());
        setMixerFontSizeAudioOnly(filter.getMixerFontSizeAudioOnly());
        setMixerIdleTimeout(filter.getMixerIdleTimeout());
        setMixerInBufferingMs(filter.getMixerInBufferingMs());
        setMixerIncomingTimeRateLowerThreshold(filter.getMixerIncomingTimeRateLowerThreshold());
        setMixerIncomingTimeRateUpperThreshold(filter.getMixerIncomingTimeRateUpperThreshold());
        setMixerMcuAudio(filter.isMixerMcuAudio());
        setMixerMcuVideo(filter.isMixerMcuVideo());
        setMixerMcuMultithreadedMix(filter.isMixerMcuMultithreadedMix());
        setMixerMcuMultithreadedDelivery(filter.isMixerMcuMultithreadedDelivery());
        setMixerOutBufferEnabled(filter.isMixerOutBufferEnabled());
        setMixerOutBufferInitialSize(filter.getMixerOutBufferInitialSize());
        setMixerOutBufferStartSize(filter.getMixerOutBufferStartSize());
        setMixerOutBufferPollingTime(filter.getMixerOutBufferPollingTime());
        setMixerOutBufferMaxBufferingsAllowed(filter.getMixerOutBufferMaxBufferingsAllowed());
        setMixerShowSeparateAudioFrame(filter.isMixerShowSeparateAudioFrame());
        setMixerTextColour(filter.getMixerTextColour());
        setMixerTextBulkWriteWithBuffer(filter.isMixerTextBulkWriteWithBuffer());
        setMixerTextBulkWrite(filter.isMixerTextBulkWrite());
        setMixerTextBackgroundOpacity(filter.getMixerTextBackgroundOpacity());
        setMixerTextBackgroundColour(filter.getMixerTextBackgroundColour());
        setMixerTextPaddingLeft(filter.getMixerTextPaddingLeft());
        setMixerTextPaddingRight(filter.getMixerTextPaddingRight());
        setMixerTextPaddingTop(filter.getMixerTextPaddingTop());
        setMixerTextPaddingBottom(filter.getMixerTextPaddingBottom());
        setMixerVoiceActivitySwitchDelay(filter.getMixerVoiceActivitySwitchDelay());
        setMixerVoiceActivityFrameThickness(filter.getMixerVoiceActivityFrameThickness());
        setMixerVoiceActivityColour(filter.getMixerVoiceActivityColour());
        setMixerVideoThreads(filter.getMixerVideoThreads());
        setMixerVoiceActivity(filter.isMixerVoiceActivity());
        setMixerVideoStableFpsThreshold(filter.getMixerVideoStableFpsThreshold());
        setMixerVideoQuality(filter.getMixerVideoQuality());
        setMixerVideoProfileLevel(filter.getMixerVideoProfileLevel());
        setMixerVideoLayoutDesktopKeyWord(filter.getMixerVideoLayoutDesktopKeyWord());
        setMixerVideoHeight(filter.getMixerVideoHeight());
        setMixerVideoWidth(filter.getMixerVideoWidth());
        setMixerVideoGridLayoutPadding(filter.getMixerVideoGridLayoutPadding());
        setMixerVideoFps(filter.getMixerVideoFps());
        setMixerVideoGridLayoutMiddlePadding(filter.getMixerVideoGridLayoutMiddlePadding());
        setMixerVideoDesktopLayoutPadding(filter.getMixerVideoDesktopLayoutPadding());
        setMixerVideoDesktopLayoutInlinePadding(filter.getMixerVideoDesktopLayoutInlinePadding());
        setMixerVideoBufferLength(filter.getMixerVideoBufferLength());
        setMixerVideoBitrateKbps(filter.getMixerVideoBitrateKbps());
        setMixerUseSdpState(filter.isMixerUseSdpState());
        setMixerThreadTimeoutMs(filter.getMixerThreadTimeoutMs());
        setMixerTextDisplayRoom(filter.isMixerTextDisplayRoom());
        setMixerTextCutTop(filter.getMixerTextCutTop());
        setMixerPruneStreams(filter.isMixerPruneStreams());
        setMixerDisplayStreamName(filter.isMixerDisplayStreamName());
        setMixerTextAutoscale(filter.isMixerTextAutoscale());
        setBackground(filter.getBackground());
        // These getters are the overridden ones, so the flags read are the source's local fields.
        setHasAudio(filter.isHasAudio());
        setHasVideo(filter.isHasVideo());
        setRecord(filter.isRecord());
        // A null watermark in the source stays null in the copy.
        setWatermark(filter.getWatermark());
        setMixerRealtime(filter.isMixerRealtime());
        setRecord(filter.isRecord());
        setMixerTextFont(filter.getMixerTextFont());
        setMixerMinimalFontSize(filter.getMixerMinimalFontSize());
        setMixerVoiceActivityFramePositionInner(filter.isMixerVoiceActivityFramePositionInner());
        setMixerType(filter.getMixerType());
        setMixerTextOutsideFramePadding(filter.getMixerTextOutsideFramePadding());
        // Copies the source's parsed alignment directly; the valueOf lookup only happened once, in
        // this object's initializer.
        setMixerTextOutsideFrame(filter.getMixerTextOutsideFrame());
        setMixerTextAlign(filter.getMixerTextAlign());
        setVideoOutputCodec(filter.getVideoOutputCodec());
        setMixerVideoDesktopFullscreen(filter.isMixerVideoDesktopFullscreen());
        setMixerLayoutDir(filter.getMixerLayoutDir());
    }

    /**
     * Hands the subject, the two pattern strings and the two boolean flags to AgentFilter. All
     * mixer fields keep their Settings defaults, while watermark and mediaSessions stay null.
     */
    public MixerAgentFilter(String subject, String msisdnRegExp, String sessionNameRegExp, boolean agentAlive, boolean sessionActive) {
        super(subject, msisdnRegExp, sessionNameRegExp, agentAlive, sessionActive);
    }

    /**
     * Returns the alignment parsed in the initializer or later replaced by the setter below. It is
     * null only if null was stored.
     */
    public VerticalAlignment getMixerTextOutsideFrame() {
        return mixerTextOutsideFrame;
    }

    /**
     * No check is made here, so null is accepted and later returned by the getter.
     */
    public void setMixerTextOutsideFrame(VerticalAlignment mixerTextOutsideFrame) {
        this.mixerTextOutsideFrame = mixerTextOutsideFrame;
    }

    /**
     * Returns the TextAlign set by Settings, a config, a copy or the setter.
     */
    public TextAlign getMixerTextAlign() {
        return mixerTextAlign;
    }

    public void setMixerTextAlign(TextAlign mixerTextAlign) {
        this.mixerTextAlign = mixerTextAlign;
    }

    /**
     * Returned as a plain int; whether it is negative or zero depends only on what was stored.
     */
    public int getMixerTextOutsideFramePadding() {
        return mixerTextOutsideFramePadding;
    }

    /**
     * Starts from the desktop-fullscreen setting, and the two copying constructors overwrite it.
     */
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
     * The app name is kept as a raw string, with no trimming or emptiness check.
     */
    public String getMixerAppName() {
        return mixerAppName;
    }

    public void setMixerAppName(String mixerAppName) {
        this.mixerAppName = mixerAppName;
    }

    /**
     * Value in whatever unit the Settings entry uses; this class does no conversion.
     */
    public int getMixerActivityTimerTimeout() {
        return mixerActivityTimerTimeout;
    }

    public void setMixerActivityTimerTimeout(int mixerActivityTimerTimeout) {
        this.mixerActivityTimerTimeout = mixerActivityTimerTimeout;
    }

    /**
     * Audio-only height, stored apart from mixerVideoHeight; the width counterpart follows.
     */
    public int getMixerAudioOnlyHeight() {
        return mixerAudioOnlyHeight;
    }

    public void setMixerAudioOnlyHeight(int mixerAudioOnlyHeight) {
        this.mixerAudioOnlyHeight = mixerAudioOnlyHeight;
    }

    public int getMixerAudioOnlyWidth() {
        return mixerAudioOnlyWidth;
    }

    public void setMixerAudioOnlyWidth(int mixerAudioOnlyWidth) {
        this.mixerAudioOnlyWidth = mixerAudioOnlyWidth;
    }

    public int getMixerActivityTimerCoolOffPeriod() {
        return mixerActivityTimerCoolOffPeriod;
    }

    public void setMixerActivityTimerCoolOffPeriod(int mixerActivityTimerCoolOffPeriod) {
        this.mixerActivityTimerCoolOffPeriod = mixerActivityTimerCoolOffPeriod;
    }

    /**
     * Returned as the raw string; nothing here loads or checks a class by that name.
     */
    public String getMixerLayoutClass() {
        return mixerLayoutClass;
    }

    public void setMixerLayoutClass(String mixerLayoutClass) {
        this.mixerLayoutClass = mixerLayoutClass;
    }

    /**
     * Returns the int read from AUDIO_MIXER_MAX_DELAY unless a constructor or the setter replaced
     * it.
     */
    public int getAudioMixerMaxDelay() {
        return audioMixerMaxDelay;
    }

    public void setAudioMixerMaxDelay(int audioMixerMaxDelay) {
        this.audioMixerMaxDelay = audioMixerMaxDelay;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through the returned list affect
     * this filter. It returns null until the setter is called.
     */
    public List<MixerSessionStatus> getMediaSessions() {
        return mediaSessions;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through
     * getMediaSessions. Passing null clears it.
     */
    public void setMediaSessions(List<MixerSessionStatus> mediaSessions) {
        this.mediaSessions = mediaSessions;
    }

    /**
     * May be null in filters built without a config, or where the config's watermark was null.
     */
    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    /**
     * Boolean flag passed through unchanged.
     */
    public boolean isMixerAudioOpusFloatCoding() {
        return mixerAudioOpusFloatCoding;
    }

    public void setMixerAudioOpusFloatCoding(boolean mixerAudioOpusFloatCoding) {
        this.mixerAudioOpusFloatCoding = mixerAudioOpusFloatCoding;
    }

    /**
     * Returns the double threshold without rounding, exactly as stored.
     */
    public double getMixerAudioSilenceThreshold() {
        return mixerAudioSilenceThreshold;
    }

    public void setMixerAudioSilenceThreshold(double mixerAudioSilenceThreshold) {
        this.mixerAudioSilenceThreshold = mixerAudioSilenceThreshold;
    }

    /**
     * Thread counts are returned as stored; a zero or negative value set earlier comes back
     * unchanged.
     */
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

    /**
     * Plain flag, with no side effects on other fields when changed.
     */
    public boolean isMixerDebugMode() {
        return mixerDebugMode;
    }

    public void setMixerDebugMode(boolean mixerDebugMode) {
        this.mixerDebugMode = mixerDebugMode;
    }

    /**
     * Returns the BoxSide from Settings unless replaced; null is possible after a null setter
     * call.
     */
    public BoxSide getMixerDesktopAlign() {
        return mixerDesktopAlign;
    }

    public void setMixerDesktopAlign(BoxSide mixerDesktopAlign) {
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

    /**
     * Independent of getMixerFontSize; each size is read and written on its own.
     */
    public int getMixerFontSizeAudioOnly() {
        return mixerFontSizeAudioOnly;
    }

    public void setMixerFontSizeAudioOnly(int mixerFontSizeAudioOnly) {
        this.mixerFontSizeAudioOnly = mixerFontSizeAudioOnly;
    }

    /**
     * Returned as a long, so a caller that narrows it to int must account for values beyond the
     * int range.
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

    /**
     * Nothing pairs this with the upper threshold below; a caller comparing the two must handle
     * them arriving in either order.
     */
    public double getMixerIncomingTimeRateLowerThreshold() {
        return mixerIncomingTimeRateLowerThreshold;
    }

    public void setMixerIncomingTimeRateLowerThreshold(double mixerIncomingTimeRateLowerThreshold) {
        this.mixerIncomingTimeRateLowerThreshold = mixerIncomingTimeRateLowerThreshold;
    }

    public double getMixerIncomingTimeRateUpperThreshold() {
        return mixerIncomingTimeRateUpperThreshold;
    }

    public void setMixerIncomingTimeRateUpperThreshold(double mixerIncomingTimeRateUpperThreshold) {
        this.mixerIncomingTimeRateUpperThreshold = mixerIncomingTimeRateUpperThreshold;
    }

    /**
     * The MCU audio and video flags are separate booleans; both may be true, both false, or one of
     * each.
     */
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

    /**
     * Not tied to mixerFontSize; a minimal size larger than the main size is stored without
     * complaint.
     */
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

    /**
     * Reading the out-buffer sizes does not depend on this flag; all of them keep their values
     * whatever it holds.
     */
    public boolean isMixerOutBufferEnabled() {
        return mixerOutBufferEnabled;
    }

    public void setMixerOutBufferEnabled(boolean mixerOutBufferEnabled) {
        this.mixerOutBufferEnabled = mixerOutBufferEnabled;
    }

    /**
     * Initial, start and polling values are independent longs; nothing orders the initial and
     * start sizes.
     */
    public long getMixerOutBufferInitialSize() {
        return mixerOutBufferInitialSize;
    }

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

    /**
     * Count returned exactly as stored, including zero.
     */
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

    /**
     * Text autoscale and the minimal font size are separate values; toggling one leaves the other
     * unchanged.
     */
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

    /**
     * The buffered and plain bulk-write flags are stored separately; both can be true at once
     * here.
     */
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

    /**
     * Returns the raw int; this class applies no 0-to-100 or 0-to-255 clamp.
     */
    public int getMixerTextBackgroundOpacity() {
        return mixerTextBackgroundOpacity;
    }

    public void setMixerTextBackgroundOpacity(int mixerTextBackgroundOpacity) {
        this.mixerTextBackgroundOpacity = mixerTextBackgroundOpacity;
    }

    public String getMixerTextBackgroundColour() {
        return mixerTextBackgroundColour;
    }

    public void setMixerTextBackgroundColour(String mixerTextBackgroundColour) {
        this.mixerTextBackgroundColour = mixerTextBackgroundColour;
    }

    /**
     * The left, right, top and bottom paddings are four independent ints; their getters are spread
     * through the class.
     */
    public int getMixerTextPaddingLeft() {
        return mixerTextPaddingLeft;
    }

    public void setMixerTextPaddingLeft(int mixerTextPaddingLeft) {
        this.mixerTextPaddingLeft = mixerTextPaddingLeft;
    }

    /**
     * Delay returned as stored, in the unit of its Settings entry.
     */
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

    /**
     * Boolean placement flag, kept next to the frame thickness and colour it accompanies.
     */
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

    /**
     * The voice-activity switch is kept apart from its delay, thickness and colour, which keep
     * their values even when it is false.
     */
    public boolean isMixerVoiceActivity() {
        return mixerVoiceActivity;
    }

    public void setMixerVoiceActivity(boolean mixerVoiceActivity) {
        this.mixerVoiceActivity = mixerVoiceActivity;
    }

    /**
     * Returns the output width. Changing it leaves the height untouched, so keeping both in step
     * is the caller's job.
     */
    public int getMixerVideoWidth() {
        return mixerVideoWidth;
    }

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

    /**
     * Quality is an int and the profile level a string; neither is checked against the other.
     */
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

    public void setMixerVideoHeight(int mixerVideoHeight) {
        this.mixerVideoHeight = mixerVideoHeight;
    }

    /**
     * The grid padding and grid middle padding are separate ints, as are the desktop padding and
     * desktop inline padding further on.
     */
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

    /**
     * Frame rate as an int; zero is stored like any other value.
     */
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

    /**
     * Bitrate returned as stored, with no conversion between units.
     */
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

    /**
     * Returns the CanvasMode chosen by Settings or by a later setter.
     */
    public CanvasMode getMixerType() {
        return mixerType;
    }

    public void setMixerType(CanvasMode mixerType) {
        this.mixerType = mixerType;
    }

    /**
     * Int timeout, distinct from the long idle timeout above.
     */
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

    /**
     * Plain flag copied by both copying constructors like every other boolean here.
     */
    public boolean isMixerTextDisplayRoom() {
        return mixerTextDisplayRoom;
    }

    public void setMixerTextDisplayRoom(boolean mixerTextDisplayRoom) {
        this.mixerTextDisplayRoom = mixerTextDisplayRoom;
    }

    /**
     * Int returned as stored; a negative value is not rejected.
     */
    public int getMixerTextCutTop() {
        return mixerTextCutTop;
    }

    public void setMixerTextCutTop(int mixerTextCutTop) {
        this.mixerTextCutTop = mixerTextCutTop;
    }

    /**
     * Realtime and prune-streams flags are independent; setting one never touches the other.
     */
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
     * Codec name string; nothing here checks it against a known list of codecs.
     */
    public String getAudioMixerOutputCodec() {
        return audioMixerOutputCodec;
    }

    public void setAudioMixerOutputCodec(String audioMixerOutputCodec) {
        this.audioMixerOutputCodec = audioMixerOutputCodec;
    }

    public String getMixerLayoutDir() {
        return mixerLayoutDir;
    }

    public void setMixerLayoutDir(String mixerLayoutDir) {
        this.mixerLayoutDir = mixerLayoutDir;
    }

    /**
     * Returns "H264" unless a constructor or the setter replaced it.
     */
    public String getVideoOutputCodec() {
        return videoOutputCodec;
    }

    public void setVideoOutputCodec(String videoOutputCodec) {
        this.videoOutputCodec = videoOutputCodec;
    }

    /**
     * Sample rate and channel count are separate ints; nothing links them to the codec string.
     */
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
     * Overrides AgentFilter's accessor, so any call through either type reads this class's
     * hasAudio field, which starts from MIXER_AUDIO_ENABLED.
     */
    @Override
    public boolean isHasAudio() {
        return hasAudio;
    }

    /**
     * Writes only the local field; the constructors above reach it through dynamic dispatch.
     */
    @Override
    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    /**
     * Same pattern as isHasAudio, backed by the field that starts from MIXER_VIDEO_ENABLED.
     */
    @Override
    public boolean isHasVideo() {
        return hasVideo;
    }

    @Override
    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    /**
     * Reads the local record field, which starts from RECORD_MIXER_STREAMS.
     */
    @Override
    public boolean isRecord() {
        return record;
    }

    /**
     * Writing the same value again, or writing it several times during construction, just leaves
     * the last value in place.
     */
    @Override
    public void setRecord(boolean record) {
        this.record = record;
    }

    /**
     * Returns the Settings background file name unless a constructor or the setter replaced it,
     * possibly with null.
     */
    public String getBackground() {
        return background;
    }

    /**
     * Stores the name as given, with no path normalisation or existence check.
     */
    public void setBackground(String background) {
        this.background = background;
    }
}
