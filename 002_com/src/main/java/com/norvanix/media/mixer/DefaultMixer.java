/*
 * Buffers decoded audio and video for each named stream and, on each mix call, turns them into RTP
 * packets through an audio stage and a video stage. Both stages share one clock with the stream
 * manager. Media enters through onAudio and onVideo, which route it to a stream holder found or
 * created by name. mix first prunes idle streams and checks that every stream is ready for both
 * stages' latencies. It then runs each stage until the stage time catches up with the clock. The
 * keyed mix merges per-key audio results and adds the video packets under ROOT_KEY.
 */
package com.norvanix.media.mixer;

import com.norvanix.media.mixer.stream.AudioPacket;
import com.norvanix.media.mixer.stream.BaseStream;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixer.stream.StreamHolder;
import com.norvanix.media.mixer.stream.TimedData;
import com.norvanix.media.mixer.stream.VideoFrame;
import com.norvanix.media.mixer.audio.AudioMixer;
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

/**
 * Default implementation of the mixer
 */
public class DefaultMixer implements Mixer {
    private static final Logger log = LoggerFactory.getLogger("AVMixer");
    private boolean videoEnabled;
    private boolean audioEnabled;
    private final String id = UUID.randomUUID().toString();
    private final StreamManager streams;
    private final MixerStage<AudioPacket, AudioPacket> audioMixer;
    private final MixerStage<VideoFrame, VideoFrame> videoMixer;
    private final MixerListener listener;
    /**
     * Counts mixed time in milliseconds from construction; the stream manager and both stages
     * share it, so stream offsets and stage times use one time base.
     */
    private final MixerClock clock = new MixerClock();
    /**
     * Separate idle clock that runs only while there are no streams; its time is what the listener
     * receives on each tick.
     */
    private final MixerClock readyClock = new MixerClock();
    /**
     * When set, session ids are also registered with, and removed from, the audio stage.
     */
    private final boolean syncSessions;
    /**
     * When set, the keyed mix copies the video packets into every per-key list, not only ROOT_KEY.
     */
    private final boolean mcuVideo;
    private final MixerConfig config;

    DefaultMixer(MediaClient client, MixerListener listener, int sampleRate, int frameRate,
                 boolean enabledAudio, boolean enabledVideo, int videoBitrate, boolean syncSessions,
                 String participantName, String participantLabel, String layoutName, MixerConfig config) {
        this.config = config;
        mcuVideo = config.isMixerMcuVideo();
        streams = new StreamManager(clock, config);
        audioMixer = new AudioMixer(client, this, sampleRate, clock, config);
        videoMixer = new VideoMixer(client, this, frameRate, clock, videoBitrate, participantName, participantLabel, layoutName, config);
        this.listener = listener;
        // Starting at base 0 makes getTime return the milliseconds since this point; before this
        // call MixerClock reports 0.
        clock.start(0L);
        this.videoEnabled = enabledVideo;
        this.audioEnabled = enabledAudio;
        this.syncSessions = syncSessions;
    }

    @Override
    public MixerConfig getConfig() {
        return config;
    }

    @Override
    public void onAudio(String streamName, AudioDataChunk audioDataChunk, String protocol) {
        if (audioEnabled) {
            if (log.isTraceEnabled()) {
                log.trace("onAudio " + streamName + " " + audioDataChunk);
            }
            // Disabled audio is dropped before any stream is created. The chunk's sync time is
            // used only when a holder is first made, where it sets the stream offset. In
            // non-pruning mode an unannounced name lands in the shared silent null stream.
            streams.getOrCreateStream(streamName, audioDataChunk.sync).pushAudio(audioDataChunk.data.array(), audioDataChunk.sync, protocol);
        }
    }

    @Override
    public void onVideo(String streamName, DecoderResult decoderResult, String protocol) {
        if (videoEnabled) {
            if (log.isTraceEnabled()) {
                log.trace("onVideo " + streamName + " " + decoderResult);
            }
            // Routed like onAudio, with the decoder's sync time as the offset basis for a new
            // holder.
            streams.getOrCreateStream(streamName, decoderResult.getSyncTime()).pushVideo(decoderResult, protocol);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void close() {
        if (log.isDebugEnabled()) {
            log.debug("Close");
        }
        // Both stages mix while the holders are still in the manager; after streams.close the
        // manager is empty.
        audioMixer.mix();
        videoMixer.mix();
        streams.close();
    }

    @Override
    public List<RtpPacket> mix() {
        if (log.isDebugEnabled()) {
            log.debug("Mix");
        }
        // Pruning first keeps an idle, drained stream from holding back isReadyForMix, which fails
        // if any single stream is not ready.
        streams.pruneStreams();
        List<RtpPacket> mixed = new ArrayList<>();
        if (!isReadyForMix()) {
            if (log.isDebugEnabled()) {
                log.debug("Not ready for mix");
            }
            // When not ready, an empty list is returned and the stages keep their times for the
            // next call.
            return mixed;
        }
        // One clock snapshot bounds both stages, so audio and video mix up to the same instant;
        // for example, at clock 1000 ms each stage loops while its own time is below 1000.
        long endTime = clock.getTime();
        mixed.addAll(mixAudio(endTime));
        mixed.addAll(mixVideo(endTime));
        return mixed;
    }

    @Override
    public Map<String, List<RtpPacket>> mix(Set<String> streams) {
        // Uses the same pruning and readiness gate as mix(), but a mixer that is not ready returns
        // an immutable empty map with no ROOT_KEY entry.
        this.streams.pruneStreams();
        if (!isReadyForMix()) {
            if (log.isDebugEnabled()) {
                log.debug("Not ready for mix");
            }
            return Collections.emptyMap();
        }
        long endTime = clock.getTime();
        // Audio comes back per key, while video is mixed once for all keys.
        Map<String, List<RtpPacket>> mixed = mixAudioSet(endTime, streams);
        List<RtpPacket> videoPackets = mixVideo(endTime);
        // In MCU mode every non-root key also gets the video packets. An empty list is replaced by
        // the videoPackets list itself rather than a copy; a non-empty one has them appended.
        if (mcuVideo) {
            for (Map.Entry<String, List<RtpPacket>> me : mixed.entrySet()) {
                if (!me.getKey().equals(ROOT_KEY)) {
                    if (me.getValue().isEmpty()) {
                        me.setValue(videoPackets);
                    } else {
                        me.getValue().addAll(videoPackets);
                    }
                }
            }
        }
        // ROOT_KEY is always present in the result, holding at least the video packets, even when
        // the audio stage produced no keys.
        if (!mixed.containsKey(ROOT_KEY)) {
            mixed.put(ROOT_KEY, videoPackets);
        } else {
            if (mixed.get(ROOT_KEY).isEmpty()) {
                mixed.put(ROOT_KEY, videoPackets);
            } else {
                mixed.get(ROOT_KEY).addAll(videoPackets);
            }
        }
        return mixed;
    }

    /**
     * Runs the audio stage repeatedly up to endTime and merges each pass's per-key lists into one
     * map, appending in pass order.
     */
    private Map<String, List<RtpPacket>> mixAudioSet(long endTime, Set<String> streams) {
        if (log.isDebugEnabled()) {
            log.debug("mixAudio mixer time " + endTime);
        }
        Map<String, List<RtpPacket>> mixedAll = new HashMap<>();
        ArrayList<InputStream<AudioPacket, AudioPacket>> audioSources = this.streams.getAudioSources();
        // The loop stops when any audio source is not ready for the stage latency, when the stage
        // time reaches endTime, or when a pass returns nothing. That last exit keeps the loop from
        // repeating when the stage has nothing to add.
        while (areStreamsReady(audioSources, audioMixer.getLatency()) && audioMixer.getTime() < endTime) {
            Map<String, List<RtpPacket>> mixed = audioMixer.mixSources(audioSources, streams);
            if (log.isDebugEnabled()) {
                log.debug("mixAudio mixed size " + mixed.size());
            }
            if (mixed.isEmpty()) {
                return mixedAll;
            }
            for (String key : mixed.keySet()) {
                if (mixedAll.containsKey(key)) {
                    // An existing empty list is replaced by the new one; a non-empty list gets the
                    // new packets appended.
                    if (mixedAll.get(key).isEmpty()) {
                        mixedAll.put(key, mixed.get(key));
                    } else {
                        mixedAll.get(key).addAll(mixed.get(key));
                    }
                } else {
                    mixedAll.put(key, mixed.get(key));
                }
            }
        }
        return mixedAll;
    }

    /**
     * Repeats mixSources over all audio sources until endTime and collects the packets in pass
     * order; with audio disabled it returns an empty list without touching the stage.
     */
    private List<RtpPacket> mixAudio(long endTime) {
        if (log.isDebugEnabled()) {
            log.debug("mixAudio mixer time " + endTime);
        }
        List<RtpPacket> mixed = new ArrayList<>();
        if (audioEnabled) {
            ArrayList<InputStream<AudioPacket, AudioPacket>> audioSources = streams.getAudioSources();
            while (areStreamsReady(audioSources, audioMixer.getLatency()) && audioMixer.getTime() < endTime) {
                List<RtpPacket> result = audioMixer.mixSources(audioSources);
                if (log.isDebugEnabled()) {
                    log.debug("mixAudio mixed size " + result.size());
                }
                // An empty pass ends the loop early and returns what has been gathered so far.
                if (result.isEmpty()) {
                    return mixed;
                }
                mixed.addAll(result);
            }
            return mixed;
        } else {
            return mixed;
        }
    }

    /**
     * Video counterpart of mixAudio, gated by videoEnabled and by the video stage's latency and
     * time.
     */
    private List<RtpPacket> mixVideo(long endTime) {
        if (log.isDebugEnabled()) {
            log.debug("mixVideo mixer time " + endTime);
        }
        List<RtpPacket> mixed = new ArrayList<>();
        if (videoEnabled) {
            ArrayList<InputStream<VideoFrame, VideoFrame>> videoSources = streams.getVideoSources();
            while (areStreamsReady(videoSources, videoMixer.getLatency()) && videoMixer.getTime() < endTime) {
                List<RtpPacket> result = videoMixer.mixSources(videoSources);
                if (log.isDebugEnabled()) {
                    log.debug("mixVideo mixed size " + result.size());
                }
                if (result.isEmpty()) {
                    return mixed;
                }
                mixed.addAll(result);
            }
            return mixed;
        } else {
            return mixed;
        }
    }

    @Override
    public boolean isReadyForMix() {
        if (streams.isEmpty()) {
            //notify the listener with the idle clock time while there are no streams
            if (!readyClock.isStarted()) {
                // Started only on the first empty call, so the ticked time grows across
                // consecutive empty calls; for example, 0, then about 20 if the next empty call
                // comes 20 ms later.
                readyClock.start(0);
            }
            listener.onTick(this, readyClock.getTime());
            if (log.isDebugEnabled()) {
                log.debug("Mixer is empty");
            }
            // Empty counts as ready, so mix proceeds; with no sources, areStreamsReady is true for
            // both stage loops.
            return true;
        } else {
            // Stopping resets the idle clock, so the next empty period ticks again from 0.
            readyClock.stop();
        }
        long videoLatency = videoMixer.getLatency();
        long audioLatency = audioMixer.getLatency();
        for (StreamHolder stream : streams.getStreams()) {
            if (!stream.isReady(audioLatency, videoLatency)) {
                if (log.isDebugEnabled()) {
                    log.debug("isReadyForMix Stream " + stream.getName() + " not ready");
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void updateStream(String s, Integer camId, Boolean evenOdd) {

    }

    /**
     * True only when every source reports ready for the given latency; an empty list is ready.
     */
    private <T extends TimedData, O extends TimedData> boolean areStreamsReady(List<InputStream<T, O>> sources, long latency) {
        for (InputStream<T, O> source : sources) {
            if (!source.isReady(latency)) {
                if (log.isDebugEnabled()) {
                    log.debug("isReadyForMix Stream not ready, " + source);
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public List<MixerSessionStatus> getSessionStatuses() {
        return streams.getStatuses();
    }

    @Override
    public void addMediaSession(String streamName, String id, boolean videoEnabled, boolean audioEnabled) {
        if (log.isDebugEnabled()) {
            log.debug("Add media session " + streamName);
        }
        // In non-pruning mode the name is registered as pending, so its first media creates a real
        // holder; the id reaches the audio stage only when syncSessions is set.
        streams.addStream(streamName);
        if (syncSessions) {
            audioMixer.addSession(id);
        }
    }

    @Override
    public void removeMediaSession(String streamName, String id) {
        if (log.isDebugEnabled()) {
            log.debug("Remove media session " + streamName);
        }
        // In non-pruning mode this also clears a pending registration, so later media for this
        // name goes to the null stream until the name is added again.
        streams.removeStream(streamName);
        if (syncSessions) {
            audioMixer.removeSession(id);
        }
    }

    @Override
    public long getAudioTime(String streamID) {
        // Reads the buffered duration of the holder's video stream, or 0 when the name is unknown
        // or that stream is absent.
        StreamHolder videoStreamHolder = streams.getStream(streamID);
        if (videoStreamHolder != null) {
            BaseStream videoStream = videoStreamHolder.getVideoStream();
            if (videoStream != null) {
                return videoStream.getBufferedDuration();
            }
        }
        return 0;
    }

    @Override
    public long getVideoTime(String streamID) {
        // Reads the buffered duration of the holder's audio stream, or 0 when the name is unknown
        // or that stream is absent.
        StreamHolder audioStreamHolder = streams.getStream(streamID);
        if (audioStreamHolder != null) {
            BaseStream audioStream = audioStreamHolder.getAudioStream();
            if (audioStream != null) {
                return audioStream.getBufferedDuration();
            }
        }
        return 0;
    }


    @Override
    public String getAudioSdp() {
        // The session-level SDP lines are prepended to the audio stage's media description
        // regardless of audioEnabled.
        return "v=0\r\no=- 1988962254 1988962254 IN IP4 0.0.0.0\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n" + audioMixer.getSdp();
    }

    @Override
    public String getSdp() {
        // Media sections appear only for enabled kinds, audio before video; with both kinds
        // disabled only the session lines remain.
        return "v=0\r\no=- 1988962254 1988962254 IN IP4 0.0.0.0\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n" + (audioEnabled ? audioMixer.getSdp() : "") + (videoEnabled ? videoMixer.getSdp() : "");
    }

    @Override
    public int getAudioPt() {
        return audioMixer.getPt();
    }

    @Override
    public int getVideoPt() {
        return videoMixer.getPt();
    }
}
