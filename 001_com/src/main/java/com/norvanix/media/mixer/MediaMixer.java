/*
 * Combines per-session audio and video into outgoing RTP packets. Decoded media enters through
 * onAudio and onVideo and is routed to per-session MixerStream buffers held in the StreamRegistry.
 * Each mix call prunes stale sessions and checks that every session is ready. It then lets the
 * audio stage and the video stage pull frames until each stage's own time reaches the shared
 * syncClock. mix() returns one flat packet list, while mix(destination) returns packets keyed by
 * destination, with video attached to the "ROOT" key and, when MCU video is on, to every other
 * key.
 */
package com.norvanix.media.mixer;

import com.norvanix.media.mixer.audio.AudioMixer;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.mixer.stream.AudioPacket;
import com.norvanix.media.mixer.stream.BaseStream;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixer.stream.TimedData;
import com.norvanix.media.mixer.stream.MixerStream;
import com.norvanix.media.mixer.stream.VideoFrame;
import com.norvanix.media.mixer.video.VideoMixer;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.MixerSessionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaMixer implements Mixer {
    private static final Logger log = LoggerFactory.getLogger("AVMixer");

    /**
     * Unique mixer identifier
     */
    private final String identifier = UUID.randomUUID().toString();
    private final MixerStage<AudioPacket, AudioPacket> audioMixer;
    private final MixerStage<VideoFrame, VideoFrame> videoMixer;
    private final MixerListener listener;
    private final MixerConfig config;


    private final StreamRegistry streamRegistry;
    /**
     * Master mixing time, started at 0 in the constructor and read once per mix call so both
     * stages target the same time.
     */
    private final MixerClock syncClock = new MixerClock();
    /**
     * Started only while the registry is empty, to report idle ticks to the listener.
     */
    private final MixerClock readyTimer = new MixerClock();

    private final boolean mcuAudio;
    private final boolean mcuVideo;
    private boolean hasVideo;
    private boolean hasAudio;

    MediaMixer(MediaClient account, MixerListener listener, MixerConfig config) {
        this.config = config;
        this.mcuVideo = config.isMixerMcuVideo();
        streamRegistry = new StreamRegistry(syncClock, config);
        // The audio stage takes its payload type from its output codec, the video stage from the
        // configured video output codec.
        audioMixer = new AudioMixer(account, this, 0, syncClock, config);
        videoMixer = new VideoMixer(account, this,
                Codecs.create(null, true, CodecMode.STREAMING).getCodecByName(config.getVideoOutputCodec()).getPt(),
                syncClock, config.getMixerVideoFps(), config.getBackground(), config.getMixerLayoutClass(),
                config.getWatermark(), config);
        this.listener = listener;
        // Started here so that getTime is meaningful on the first mix call.
        syncClock.start(0);
        this.hasVideo=config.isHasVideo();
        this.hasAudio=config.isHasAudio();
        this.mcuAudio = config.isMixerMcuAudio();
    }

    @Override
    public MixerConfig getConfig() {
        return config;
    }

    /**
     * Add audio data to mixer
     *
     * @param streamId mixer stream identifier
     * @param audio    audio data chunk object
     */
    @Override
    public void onAudio(String streamId, AudioDataChunk audio, String tracker) {
        if (hasAudio) {
            if (log.isTraceEnabled()) {
                log.trace("onAudio " + streamId + " " + audio);
            }
            // array() hands over the ByteBuffer's whole backing array, not just its remaining
            // bytes, and the chunk's sync time is passed along for the stream lookup.
            streamRegistry.getOrCreateStream(streamId, audio.sync).addAudioData(audio.data.array(), audio.sync, tracker);
        }
    }

    /**
     * Add video data to mixer
     *
     * @param streamId mixer stream identifier
     * @param frame    video data frame object
     */
    @Override
    public void onVideo(String streamId, DecoderResult frame, String tracker) {
        if (hasVideo) {
            if (log.isTraceEnabled()) {
                log.trace("onVideo " + streamId + " " + frame);
            }
            // Video is ignored entirely when hasVideo is false, just as audio is ignored when
            // hasAudio is false.
            streamRegistry.getOrCreateStream(streamId, frame.getSyncTime()).addVideoFrame(frame, tracker);
        }
    }

    @Override
    public String getId() {
        return identifier;
    }

    @Override
    public void close() {
        if (log.isDebugEnabled()) log.debug("Close");
        // Runs one final pass on each stage before the registry closes the session streams.
        audioMixer.mix();
        videoMixer.mix();
        streamRegistry.close();
    }

    /**
     * Mix all streams and prepare data for sending
     */
    @Override
    public List<RtpPacket> mix() {
        if (log.isDebugEnabled()) log.debug("Mix");
        //Clean up no longer existing streams
        streamRegistry.pruneStale();

        List<RtpPacket> result = new ArrayList<>();
        // An empty registry counts as ready, so an idle mixer still reaches the stages.
        if (!isReadyForMix()) {
            if (log.isDebugEnabled()) log.debug("Not ready for mix");
            return result;
        }
        // A single clock snapshot serves both stages, keeping audio and video aligned to the same
        // target.
        long mixerTime = syncClock.getTime();
        result.addAll(mixAudio(mixerTime));
        result.addAll(mixVideo(mixerTime));
        return result;
    }

    @Override
    public Map<String, List<RtpPacket>> mix(Set<String> destination) {
        //Clean up no longer existing streams
        streamRegistry.pruneStale();
        if (!isReadyForMix()) {
            if (log.isDebugEnabled()) log.debug("Not ready for mix");
            return Collections.emptyMap();
        }
        long mixerTime = syncClock.getTime();
        // Audio produces the per-destination map, while video is mixed once and its single packet
        // list is reused for every destination.
        Map<String, List<RtpPacket>> result = mixAudioMcu(mixerTime, destination);
        List<RtpPacket> videoResult = mixVideo(mixerTime);
        // Each non-ROOT destination gets the video packets; an empty entry receives the
        // videoResult list object itself, so several keys can share one list.
        if (mcuVideo) {
            for (Map.Entry<String, List<RtpPacket>> entry : result.entrySet()) {
                if (!entry.getKey().equals("ROOT")) {
                    if (entry.getValue().isEmpty()) {
                        entry.setValue(videoResult);
                    } else {
                        entry.getValue().addAll(videoResult);
                    }
                }
            }
        }
        // ROOT always receives video, whether or not MCU video is on: a missing or empty ROOT
        // entry is replaced by the video list, and otherwise video is appended after its audio.
        if (!result.containsKey("ROOT")) {
            result.put("ROOT", videoResult);
        } else if(result.get("ROOT").isEmpty()){
            result.put("ROOT", videoResult);
        } else {
            result.get("ROOT").addAll(videoResult);
        }
        return result;
    }

    private Map<String, List<RtpPacket>> mixAudioMcu(long mixerTime, Set<String> destination) {
        if (log.isDebugEnabled()) log.debug("mixAudio mixer time " + mixerTime);
        Map<String, List<RtpPacket>> result = new HashMap<>();
        ArrayList<InputStream<AudioPacket, AudioPacket>> outputStreams = streamRegistry.getAudioStreams();
        // Each pass mixes one step, repeating while every audio stream is ready at the stage
        // latency and the stage's time is behind mixerTime; unlike mixAudio, this loop does not
        // check hasAudio.
        while (allReady(outputStreams, audioMixer.getLatency()) && audioMixer.getTime() < mixerTime) {
            Map<String, List<RtpPacket>> framesMap = audioMixer.mixSources(outputStreams, destination);
            if (log.isDebugEnabled()) log.debug("mixAudio mixed size " + framesMap.size());
            // An empty result stops the loop, so a stage that produces nothing cannot spin
            // forever.
            if (framesMap.isEmpty()) {
                break;
            }
            for (String key : framesMap.keySet()) {
                // Merges per-destination packets across passes, replacing an empty list instead of
                // appending to it.
                if (result.containsKey(key)) {
                    if (result.get(key).isEmpty()) {
                        result.put(key, framesMap.get(key));
                    } else {
                        result.get(key).addAll(framesMap.get(key));
                    }
                } else {
                    result.put(key, framesMap.get(key));
                }
            }
        }
        return result;
    }

    private List<RtpPacket> mixAudio(long mixerTime) {
        if (log.isDebugEnabled()) log.debug("mixAudio mixer time " + mixerTime);
        List<RtpPacket> result = new ArrayList<>();
        if (hasAudio) {
            ArrayList<InputStream<AudioPacket, AudioPacket>> outputStreams = streamRegistry.getAudioStreams();
            // Same stepping loop as the MCU variant, but collecting every packet into one flat
            // list.
            while (allReady(outputStreams, audioMixer.getLatency()) && audioMixer.getTime() < mixerTime) {
                List<RtpPacket> framesList = audioMixer.mixSources(outputStreams);
                if (log.isDebugEnabled()) log.debug("mixAudio mixed size " + framesList.size());
                if (framesList.isEmpty()) {
                    break;
                }
                result.addAll(framesList);
            }
        }
        return result;
    }

    private List<RtpPacket> mixVideo(long mixerTime) {
        if (log.isDebugEnabled()) log.debug("mixVideo mixer time " + mixerTime);
        List<RtpPacket> result = new ArrayList<>();
        if (hasVideo) {
            ArrayList<InputStream<VideoFrame, VideoFrame>> outputStreams = streamRegistry.getVideoStreams();
            // The video stage's latency is the readiness threshold, and passes repeat until its
            // time reaches mixerTime or a pass yields nothing.
            while (allReady(outputStreams, videoMixer.getLatency()) && videoMixer.getTime() < mixerTime) {
                List<RtpPacket> framesList = videoMixer.mixSources(outputStreams);
                if (log.isDebugEnabled()) log.debug("mixVideo mixed size " + framesList.size());
                if (framesList.isEmpty()) {
                    break;
                }
                result.addAll(framesList);
            }
        }

        return result;
    }

    @Override
    public boolean isReadyForMix() {
        // With no sessions, the idle timer is started once, the listener is ticked with the
        // elapsed idle time, and mixing is allowed to proceed.
        if (streamRegistry.isEmpty()) {
            if (!readyTimer.isStarted()) {
                readyTimer.start(0);
            }
            listener.onTick(this, readyTimer.getTime());
            if (log.isDebugEnabled()) log.debug("Mixer is empty");
            return true;
        } else {
            readyTimer.stop();
        }

        long videoTime = videoMixer.getLatency();
        long audioTime = audioMixer.getLatency();

        // Check if a stream is ready to provide data yet
        for (MixerStream stream : streamRegistry.getStreams()) {
            // A single unready session blocks the whole mix, and the stage latencies are what each
            // session is tested against.
            if (!stream.isReady(audioTime, videoTime)) {
                if (log.isDebugEnabled()) log.debug("isReadyForMix Stream " + stream.getId() + " not ready");
                return false;
            }
        }

        return true;
    }

    @Override
    public int getAudioPt() {
        return audioMixer.getPt();
    }

    @Override
    public int getVideoPt() {
        return videoMixer.getPt();
    }

    @Override
    public void updateStream(String streamId, Integer limit, Boolean muted) {
    }

    private <In extends TimedData, Out extends TimedData> boolean allReady(
            List<InputStream<In, Out>> streams,
            long time
    ) {
        for (InputStream<In, Out> stream : streams) {
            // The first unready stream ends the check, and an empty list counts as ready.
            if (!stream.isReady(time)) {
                if (log.isDebugEnabled())
                    log.debug("isReadyForMix Stream not ready, " + stream);
                return false;
            }
        }
        return true;
    }

    @Override
    public List<MixerSessionStatus> getSessionStatuses() {
       return streamRegistry.getStatuses();
    }

    @Override
    public void addMediaSession(String id, String encoderKey, boolean autoVideoOutput, boolean autoAudioOutput) {
        if (log.isDebugEnabled()) log.debug("Add media session " + id);
        // The session stream is registered by id, and the encoder key is used only by the audio
        // stage in MCU mode.
        streamRegistry.addStream(id);
        if (mcuAudio) {
            audioMixer.addSession(encoderKey);
        }
    }

    @Override
    public void removeMediaSession(String id, String encoderKey) {
        if (log.isDebugEnabled()) log.debug("Remove media session " + id);
        streamRegistry.removeStream(id);
        if (mcuAudio) {
            audioMixer.removeSession(encoderKey);
        }
    }

    @Override
    public long getVideoTime(String sessionId)  {
        MixerStream stream = streamRegistry.getStream(sessionId);
        if (stream != null) {
            BaseStream videoStream = stream.getVideoStream();
            if (videoStream != null) {
                // Returns 0 when the session or its video stream does not exist.
                return videoStream.getBufferedDuration();
            }
        }
        return 0;
    }

    @Override
    public long getAudioTime(String sessionId) {
        MixerStream stream = streamRegistry.getStream(sessionId);
        if (stream != null) {
            BaseStream audioStream = stream.getAudioStream();
            if (audioStream != null) {
                return audioStream.getBufferedDuration();
            }
        }
        return 0;
    }

    @Override
    public String getAudioSdp() {
        return "v=0\r\no=- 1988962254 1988962254 IN IP4 0.0.0.0\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n" + audioMixer.getSdp();
    }

    @Override
    public String getSdp() {
        // Prefixes a fixed session-level header, then adds media sections only for the enabled
        // kinds.
        return "v=0\r\no=- 1988962254 1988962254 IN IP4 0.0.0.0\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n" + (hasAudio ? audioMixer.getSdp() : "") + (hasVideo ? videoMixer.getSdp() : "");
    }
}
