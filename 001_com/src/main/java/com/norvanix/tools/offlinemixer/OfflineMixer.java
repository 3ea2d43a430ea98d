/*
 * Runs one offline mix. An OfflineAVMixer is fed decoded video and audio keyed by stream id, and
 * each mixed sample is written to a FileRecorder. The constructor derives a MixerConfig from the
 * filter and writes the audio output codec name and sample rate into it. It also turns off the MCU
 * and multithreaded modes and creates a recorder named after the input file. A stream joins the
 * mix on its first onVideo or onAudio call and is tracked in a copy-on-write list, which
 * closeResources uses to remove any streams still present. shutdown and close differ only in how
 * the recorder is closed.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.session.MediaOutput;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.audiomixer.AudioMixerBase;
import com.norvanix.media.frame.video.h264.H264RtpUtils;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.frame.video.nal.NalParseException;
import com.norvanix.media.mixer.MixerListener;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.test.mock.MockMediaSession;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single file mixer
 * <p>
 * In process mixes N independent streams into 1 stream
 */
public class OfflineMixer {

    private static final Logger log = LoggerFactory.getLogger("OfflineMixer");

    /**
     * The mixer is built once in the constructor and receives every sample and stream change from
     * this class.
     */
    private final OfflineAVMixer mixer;
    private MixerConfig mixerConfig;
    /**
     * Ids currently in the mixer. Copy-on-write lets closeResources iterate while removeFromMixer
     * removes entries from the same list.
     */
    private final List<String> streams = new CopyOnWriteArrayList<>();
    private FileRecorder fileRecorder;
    private Codec audioOutputCodec;
    private final String mixerName;
    /**
     * This client is passed to the mixer and is also the owner of every H264AccessUnit written to
     * the recorder.
     */
    private final MockMediaClient mixerClient;


    public OfflineMixer(AgentFilter mixerAgentFilter, String input) {
        // The name comes from the input path: /data/call.mp4 gives call_mixed. It becomes the
        // recorder's stream name and session id.
        mixerName = setMixerName(input);
        mixerConfig = createConfig((MixerAgentFilter) mixerAgentFilter);
        // The codec created here is also the recorder's audio codec. Its actual sample rate and
        // name are written back so that the config matches what is encoded.
        audioOutputCodec = AudioMixerBase.createOutputCodec(Codecs.create(null, true, CodecMode.STREAMING), mixerConfig);
        audioOutputCodec.setChannels(mixerConfig.getAudioMixerOutputChannels());
        mixerConfig.setAudioMixerOutputSampleRate(audioOutputCodec.getSampleRate());
        mixerConfig.setAudioMixerOutputCodec(audioOutputCodec.getName());
        // The listener shuts the whole mix down once the reported timeout exceeds
        // getMixerIdleTimeout, closing the recorder through the shutdown service.
        MixerListener listener = (mixer, timeout) -> {
            if (timeout > mixerConfig.getMixerIdleTimeout()) {
                log.info("Shutdown mixer by idle timeout " + timeout);
                shutdown();
            }
        };
        // These flags are set on mixerConfig before the OfflineAVMixer is built from it.
        mixerConfig.setMixerMcuAudio(false);
        mixerConfig.setMixerMcuVideo(false);
        mixerConfig.setMixerMcuMultithreadedMix(false);
        mixerConfig.setMixerMcuMultithreadedDelivery(false);
        mixerClient = new MockMediaClient(mixerName);
        mixer = new OfflineAVMixer(mixerClient, listener, mixerConfig);
        // The recorder is created last, after the audio codec and the video flag in the config are
        // final.
        createFileRecorder();
    }

    /**
     * Builds the recorder only once: a second call returns false and keeps the existing one. Audio
     * uses the mixer's output codec, and a plain VideoCodec is added only when the config has
     * video; otherwise videoCodec stays null.
     */
    private boolean createFileRecorder() {
        if (fileRecorder == null) {
            FileRecordConfig config = new FileRecordConfig();
            config.setFileTemplate("{streamName}");
            Codec audioCodec = audioOutputCodec;

            Codec videoCodec = null;
            if (mixerConfig.isHasVideo()) {
                videoCodec = new VideoCodec();
            }
            Stream stream = new Stream();
            stream.setName(mixerName);
            stream.setMediaSessionId(mixerName);
            // FileRecorder takes a MediaOutput, so one is built over a mock session whose Stream
            // is named mixerName, which fills the {streamName} template.
            MockMediaClient client = new MockMediaClient(mixerName);
            MockMediaSession sessionMock = new MockMediaSession(client);
            sessionMock.setStream(stream);
            MediaOutput session = new MediaOutput(sessionMock);
            log.info("Creating FileRecorder - " + ((audioCodec != null) ? audioCodec.getName() : "") + " " + ((videoCodec != null) ? videoCodec.getName() : ""));
            fileRecorder = new FileRecorder(session, audioCodec, videoCodec, config);
            return true;
        }
        return false;
    }

    private static String setMixerName(String input) {
        // Only text after the last forward slash is kept, and every .mp4 occurrence is removed,
        // not just a suffix: a.mp4.mp4 gives a_mixed.
        String name = input.substring(input.lastIndexOf("/") + 1).replace(".mp4", "") +  "_mixed";
        return name;
    }

    /**
     * Create MixerConfig from the given filter
     */
    private static MixerConfig createConfig(MixerAgentFilter mixerConfig) {
        return new MixerConfig(mixerConfig);
    }

    /**
     * Mix all independent streams into 1.
     *
     * @param timestamp mix timestamp
     */
    public void mixIntoOneStream(long timestamp) {
        // A null sample means nothing is written for this timestamp. Otherwise audio chunks are
        // written before video frames.
        AVSample sample = mixer.offlineMix(timestamp);
        if (sample == null) {
            return;
        }
        if (sample.getAudio() != null) {
            for (AudioDataChunk chunk : sample.getAudio()) {
                fileRecorder.writeAudio(new AudioWriterTask(fileRecorder, chunk));
            }
        }
        if (sample.getVideo() != null) {
            for (MediaFrame frame : sample.getVideo()) {
                // The writers take depacketized access units: the frame's RTP packets are joined
                // into NAL units, with the decode time as sequence number (task time).
                H264AccessUnit accessUnit = new H264AccessUnit(mixerClient, frame.getPts(), frame.getDts());
                try {
                    accessUnit.setNalUnits(H264RtpUtils.depacketizeFrame(frame.getPackets()));
                } catch (NalParseException e) {
                    // A frame whose packets cannot be parsed is logged and skipped; the remaining
                    // frames of the sample are still written.
                    log.error("Failed to depacketize mixed frame " + frame.getDts() + ", " + e.getMessage());
                    continue;
                }
                // Each video write gets a new VideoCodec, matching the plain codec the recorder
                // was created with.
                fileRecorder.writeVideo(new VideoWriterTask(fileRecorder, new VideoCodec(), accessUnit));
            }
        }
    }

    public void closeResources() {
        // The mixer and the audio codec are closed before the streams are removed. The recorder is
        // left open for shutdown or close to finish.
        mixer.close();
        if (audioOutputCodec != null) {
            audioOutputCodec.close();
        }
        // Remove all session which are still alive
        for (String streamId : streams) {
            // removeFromMixer checks membership itself, so streams already removed are skipped.
            removeFromMixer(streamId);
        }
    }

    public void shutdown() {
        closeResources();
        if (fileRecorder != null) {
            // The idle listener takes this path, closing the recorder through
            // closeWithShutdownService instead of fileRecorder.close.
            fileRecorder.closeWithShutdownService();
        }
    }

    public void close() {
        closeResources();
        // Apart from the closing call, this does the same work as shutdown.
        if (fileRecorder != null) {
            fileRecorder.close();
        }
    }

    public long getNextVideoTime(String streamId) {
        // Delegates to the mixer for the next video time of this stream id.
        return mixer.getNextVideoTime(streamId);
    }

    public long getNextAudioTime(String streamId) {
        return mixer.getNextAudioTime(streamId);
    }

    /**
     * Copies the effective config back into a new MixerAgentFilter field by field. This includes
     * the codec, sample rate and disabled MCU flags set by the constructor. A config field without
     * a line here is left at the filter's default.
     */
    public AgentFilter asFilter() {
        MixerAgentFilter agentFilter = new MixerAgentFilter();

        agentFilter.setAudioMixerOutputCodec(getMixerConfig().getAudioMixerOutputCodec());
        agentFilter.setAudioMixerOutputSampleRate(getMixerConfig().getAudioMixerOutputSampleRate());
        agentFilter.setAudioMixerOutputChannels(getMixerConfig().getAudioMixerOutputChannels());
        agentFilter.setAudioMixerMaxDelay(getMixerConfig().getAudioMixerMaxDelay());
        agentFilter.setMixerAppName(getMixerConfig().getMixerAppName());
        agentFilter.setMixerActivityTimerCoolOffPeriod(getMixerConfig().getMixerActivityTimerCoolOffPeriod());
        agentFilter.setMixerActivityTimerTimeout(getMixerConfig().getMixerActivityTimerTimeout());
        agentFilter.setMixerAudioOnlyHeight(getMixerConfig().getMixerAudioOnlyHeight());
        agentFilter.setMixerAudioOnlyWidth(getMixerConfig().getMixerAudioOnlyWidth());
        agentFilter.setMixerAudioOpusFloatCoding(getMixerConfig().isMixerAudioOpusFloatCoding());
        agentFilter.setMixerLayoutClass(getMixerConfig().getMixerLayoutClass());
        agentFilter.setMixerAudioSilenceThreshold(getMixerConfig().getMixerAudioSilenceThreshold());
        agentFilter.setMixerAudioThreads(getMixerConfig().getMixerAudioThreads());
        agentFilter.setMixerAutoScaleDesktop(getMixerConfig().isMixerAutoScaleDesktop());
        agentFilter.setMixerDebugMode(getMixerConfig().isMixerDebugMode());
        agentFilter.setMixerDesktopAlign(getMixerConfig().getMixerDesktopAlign());
        agentFilter.setMixerFontSize(getMixerConfig().getMixerFontSize());
        agentFilter.setMixerFontSizeAudioOnly(getMixerConfig().getMixerFontSizeAudioOnly());
        agentFilter.setMixerIdleTimeout(getMixerConfig().getMixerIdleTimeout());
        agentFilter.setMixerInBufferingMs(getMixerConfig().getMixerInBufferingMs());
        agentFilter.setMixerIncomingTimeRateLowerThreshold(getMixerConfig().getMixerIncomingTimeRateLowerThreshold());
        agentFilter.setMixerIncomingTimeRateUpperThreshold(getMixerConfig().getMixerIncomingTimeRateUpperThreshold());
        agentFilter.setMixerMcuAudio(getMixerConfig().isMixerMcuAudio());
        agentFilter.setMixerMcuVideo(getMixerConfig().isMixerMcuVideo());
        agentFilter.setMixerMcuMultithreadedMix(getMixerConfig().isMixerMcuMultithreadedMix());
        agentFilter.setMixerMcuMultithreadedDelivery(getMixerConfig().isMixerMcuMultithreadedDelivery());
        agentFilter.setMixerOutBufferEnabled(getMixerConfig().isMixerOutBufferEnabled());
        agentFilter.setMixerOutBufferInitialSize(getMixerConfig().getMixerOutBufferInitialSize());
        agentFilter.setMixerOutBufferStartSize(getMixerConfig().getMixerOutBufferStartSize());
        agentFilter.setMixerOutBufferPollingTime(getMixerConfig().getMixerOutBufferPollingTime());
        agentFilter.setMixerOutBufferMaxBufferingsAllowed(getMixerConfig().getMixerOutBufferMaxBufferingsAllowed());
        agentFilter.setMixerShowSeparateAudioFrame(getMixerConfig().isMixerShowSeparateAudioFrame());
        agentFilter.setMixerTextColour(getMixerConfig().getMixerTextColour());
        agentFilter.setMixerTextBulkWriteWithBuffer(getMixerConfig().isMixerTextBulkWriteWithBuffer());
        agentFilter.setMixerTextBulkWrite(getMixerConfig().isMixerTextBulkWrite());
        agentFilter.setMixerTextBackgroundOpacity(getMixerConfig().getMixerTextBackgroundOpacity());
        agentFilter.setMixerTextBackgroundColour(getMixerConfig().getMixerTextBackgroundColour());
        agentFilter.setMixerTextPaddingLeft(getMixerConfig().getMixerTextPaddingLeft());
        agentFilter.setMixerTextPaddingRight(getMixerConfig().getMixerTextPaddingRight());
        agentFilter.setMixerTextPaddingTop(getMixerConfig().getMixerTextPaddingTop());
        agentFilter.setMixerTextPaddingBottom(getMixerConfig().getMixerTextPaddingBottom());
        agentFilter.setMixerVoiceActivitySwitchDelay(getMixerConfig().getMixerVoiceActivitySwitchDelay());
        agentFilter.setMixerVoiceActivityFrameThickness(getMixerConfig().getMixerVoiceActivityFrameThickness());
        agentFilter.setMixerVoiceActivityColour(getMixerConfig().getMixerVoiceActivityColour());
        agentFilter.setMixerVideoThreads(getMixerConfig().getMixerVideoThreads());
        agentFilter.setMixerVoiceActivity(getMixerConfig().isMixerVoiceActivity());
        agentFilter.setMixerVideoStableFpsThreshold(getMixerConfig().getMixerVideoStableFpsThreshold());
        agentFilter.setMixerVideoQuality(getMixerConfig().getMixerVideoQuality());
        agentFilter.setMixerVideoProfileLevel(getMixerConfig().getMixerVideoProfileLevel());
        agentFilter.setMixerVideoLayoutDesktopKeyWord(getMixerConfig().getMixerVideoLayoutDesktopKeyWord());
        agentFilter.setMixerVideoHeight(getMixerConfig().getMixerVideoHeight());
        agentFilter.setMixerVideoWidth(getMixerConfig().getMixerVideoWidth());
        agentFilter.setMixerVideoGridLayoutPadding(getMixerConfig().getMixerVideoGridLayoutPadding());
        agentFilter.setMixerVideoFps(getMixerConfig().getMixerVideoFps());
        agentFilter.setMixerVideoGridLayoutMiddlePadding(getMixerConfig().getMixerVideoGridLayoutMiddlePadding());
        agentFilter.setMixerVideoDesktopLayoutPadding(getMixerConfig().getMixerVideoDesktopLayoutPadding());
        agentFilter.setMixerVideoDesktopLayoutInlinePadding(getMixerConfig().getMixerVideoDesktopLayoutInlinePadding());
        agentFilter.setMixerVideoBufferLength(getMixerConfig().getMixerVideoBufferLength());
        agentFilter.setMixerVideoBitrateKbps(getMixerConfig().getMixerVideoBitrateKbps());
        agentFilter.setMixerUseSdpState(getMixerConfig().isMixerUseSdpState());
        agentFilter.setMixerThreadTimeoutMs(getMixerConfig().getMixerThreadTimeoutMs());
        agentFilter.setMixerTextDisplayRoom(getMixerConfig().isMixerTextDisplayRoom());
        agentFilter.setMixerTextCutTop(getMixerConfig().getMixerTextCutTop());
        agentFilter.setMixerPruneStreams(getMixerConfig().isMixerPruneStreams());
        agentFilter.setMixerDisplayStreamName(getMixerConfig().isMixerDisplayStreamName());
        agentFilter.setMixerTextAutoscale(getMixerConfig().isMixerTextAutoscale());
        agentFilter.setBackground(getMixerConfig().getBackground());
        agentFilter.setHasAudio(getMixerConfig().isHasAudio());
        agentFilter.setHasVideo(getMixerConfig().isHasVideo());
        agentFilter.setRecord(getMixerConfig().isRecord());
        agentFilter.setWatermark(getMixerConfig().getWatermark());
        agentFilter.setMixerRealtime(getMixerConfig().isMixerRealtime());
        agentFilter.setMixerTextFont(getMixerConfig().getMixerTextFont());
        agentFilter.setMixerMinimalFontSize(getMixerConfig().getMixerMinimalFontSize());
        agentFilter.setMixerVoiceActivityFramePositionInner(getMixerConfig().isMixerVoiceActivityFramePositionInner());
        agentFilter.setMixerType(getMixerConfig().getMixerType());
        agentFilter.setMixerTextOutsideFramePadding(getMixerConfig().getMixerTextOutsideFramePadding());
        agentFilter.setMixerTextAlign(getMixerConfig().getMixerTextAlign());
        agentFilter.setMixerVideoDesktopFullscreen(getMixerConfig().isMixerVideoDesktopFullscreen());
        agentFilter.setVideoOutputCodec(getMixerConfig().getVideoOutputCodec());

        return agentFilter;
    }

    /**
     * Synchronized with removeFromMixer, so the mixer call and the list update for one id are not
     * interleaved with a removal.
     */
    public synchronized void addToMixer(String streamId, boolean hasAudio, boolean hasVideo) {
        log.info(streamId + ", adding to mix");
        mixer.addOfflineStream(streamId, hasAudio, hasVideo);
        // Backup list of mixer sessions
        streams.add(streamId);
    }

    /**
     * The first frame for an unknown id adds the stream with video on, and with audio on unless
     * videoOnly is set. The reference count is held across the hand-off to the mixer.
     */
    public void onVideo(DecoderResult frame, String streamId, boolean videoOnly) {
        if (!streams.contains(streamId)) {
            addToMixer(streamId, !videoOnly, true);
        }
        frame.incrementRef();
        mixer.onVideo(streamId, frame, streamId);
        frame.decrementRef();
    }

    public void onAudio(AudioDataChunk audioChunk, String streamId, boolean audioOnly) {
        if (!streams.contains(streamId)) {
            // The first chunk for an unknown id adds it with audio on and video off only when
            // audioOnly is true; the stream id is also passed as the source name.
            addToMixer(streamId, true, !audioOnly);
        }
        mixer.onAudio(streamId, audioChunk, streamId);
    }

    /**
     * Remove stream from mixer
     */
    public synchronized void removeFromMixer(String streamId) {
        // An id that is not in the list is ignored, so a second removal or an unknown id does
        // nothing.
        if (streams.contains(streamId)) {
            mixer.removeOfflineStream(streamId);
            streams.remove(streamId);
        }
    }

    /**
     * This checks only the local list, not the mixer's own streams.
     */
    public boolean isStreamInMixer(String id) {
        return streams.contains(id);
    }

    public MixerConfig getMixerConfig() {
        return mixerConfig;
    }
}
