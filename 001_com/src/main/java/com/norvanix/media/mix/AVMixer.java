/*
 * Mixes each participant's audio and video into RTP packets, timed by one shared mixer clock.
 * Incoming decoded chunks go into per-participant inputs held by a StreamMixer. Each mix call
 * reads the clock once and keeps asking the video mixer, then the audio mixer, for packets until
 * their sync time reaches that instant or a pass returns nothing. Streams that the video mixer
 * reports as skipped are removed from the name set handed to the audio mix. The MCU-style mix
 * returns packets per stream key, adds the common video output under "ROOT" and, when video MCU is
 * on, under every other key; in multithreaded mode audio and video run as two pool tasks that meet
 * the caller at a three-party barrier. While no streams exist, an idle clock reports the empty
 * time to the listener.
 */
package com.norvanix.media.mix;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.mixer.AbstractMixer;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.MixerListener;
import com.norvanix.media.mixer.multithreaded.MultiThreadedMixer;
import com.norvanix.media.mixer.multithreaded.NativeAudioMixer;
import com.norvanix.media.mixer.multithreaded.SoftwareAudioMixer;
import com.norvanix.media.mixer.streams.AudioPacket;
import com.norvanix.media.mixer.streams.AudioSample;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.mixer.streams.AbstractMixStream;
import com.norvanix.media.mixer.streams.MixerInput;
import com.norvanix.media.mixer.streams.VideoChunk;
import com.norvanix.media.mixer.video.presentation.canvas.CanvasMode;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.MixerSessionStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AVMixer implements Mixer {
    protected static final Logger log = LoggerFactory.getLogger(AVMixer.class);
    /**
     * One pool thread for the audio task and one for the video task of each multithreaded mix.
     */
    private static final int MIXER_THREADS = 2;
    /**
     * The two pool tasks plus the thread calling mix(Set) must all arrive before the barrier
     * trips.
     */
    private static final int BARRIER_PARTIES = 3;

    private final String identifier = UUID.randomUUID().toString();
    protected StreamMixer streams;
    protected AbstractMixer<AudioPacket, AudioSample> audioMixer;
    protected AbstractMixer<VideoChunk, VideoChunk> videoMixer;
    private final MixerListener mixerListener;

    protected final MixerClock clock = new MixerClock();
    /**
     * Times how long the stream set has been empty; checkActivity starts it lazily and stops it
     * whenever streams exist.
     */
    private final MixerClock idleClock = new MixerClock();
    private final boolean audioMcu;
    private boolean videoMcu;
    private boolean multithreaded;
    protected final boolean videoEnabled;
    protected final boolean audioEnabled;
    protected final MixerConfig config;
    private final ExecutorService mixExecutor;
    private final CyclicBarrier mixBarrier;
    /**
     * Skip set stored by the last video task that finished without an exception; null until then,
     * and read by the audio task of a later or concurrent multithreaded mix.
     */
    private Collection<String> skippedVideoStreams;

    public AVMixer(MediaClient mediaClient, MixerListener mixerListener, MixerConfig config) {
        this.config = config;
        this.videoMcu = config.isMixerMcuVideo();
        this.multithreaded = config.isMixerMcuMultithreadedMix();
        this.mixerListener = mixerListener;
        // Started before createMixers, because the StreamMixer and both mixers are built on this
        // same clock instance.
        clock.start(0L);

        this.videoEnabled = this.config.isHasVideo();
        this.audioEnabled = this.config.isHasAudio();
        this.audioMcu = this.config.isMixerMcuAudio();
        // Must run after audioMcu is assigned, because the audio mixer type is chosen from it.
        createMixers(mediaClient);
        // The executor and barrier exist only in multithreaded mode, so close and mix(Set) touch
        // them only behind the multithreaded flag.
        if (multithreaded) {
            mixExecutor = ExecutorFactory.newExecutor(MIXER_THREADS, MIXER_THREADS, "AVMixer");
            mixBarrier = new CyclicBarrier(BARRIER_PARTIES);
        } else {
            mixExecutor = null;
            mixBarrier = null;
        }
    }

    /**
     * Create appropriate audio and video mixers.
     *
     * @param mediaClient media client passed to the created mixers
     */
    public void createMixers(MediaClient mediaClient) {
        streams = new StreamMixer(clock, config);

        // MCU audio with the multithreaded-native canvas mode uses MultiThreadedMixer, other MCU
        // audio uses NativeAudioMixer, and non-MCU audio uses SoftwareAudioMixer; video always
        // gets a VideoMixer.
        if (audioMcu) {
            if (CanvasMode.MULTI_THREADED_NATIVE.equals(config.getMixerType())) {
                audioMixer = new MultiThreadedMixer(mediaClient, this, clock, config);
            } else
                audioMixer = new NativeAudioMixer(mediaClient, this, clock, config);
        } else
            audioMixer = new SoftwareAudioMixer(mediaClient, this, clock, config);
        videoMixer = new VideoMixer(mediaClient, this, clock, config);
    }

    /**
     * Adds audio packet to mix queue for processing
     *
     * @param participant name of the stream the audio packet belongs to
     * @param packet      audio packet to add
     */
    @Override
    public void onAudio(String participant, AudioDataChunk packet, String encoderKey) {
        if (audioEnabled) {
            if (log.isTraceEnabled()) log.trace("onAudio " + participant + " " + packet);
            // Chunks are dropped silently while audio is disabled; otherwise the participant's
            // first chunk creates its input, using that chunk's sync time.
            streams.getOrCreateStream(participant, packet.sync).addAudio(packet.data.array(), packet.sync, encoderKey);
        }
    }

    /**
     * Adds video packet to mix queue for processing
     *
     * @param participant name of the stream the video packet belongs to
     * @param packet      decoded video packet to add
     */
    @Override
    public void onVideo(String participant, DecoderResult packet, String encoderKey) {
        if (videoEnabled) {
            if (log.isTraceEnabled()) log.trace("onVideo " + participant + " " + packet);
            // Same lookup-or-create as onAudio, keyed by the decoder result's sync time; nothing
            // is queued while video is disabled.
            streams.getOrCreateStream(participant, packet.getSyncTime()).addVideo(packet, encoderKey);
        }
    }

    @Override
    public String getId() {
        // Random UUID fixed at construction, so each instance reports its own id.
        return identifier;
    }

    @Override
    public void close() {
        if (log.isDebugEnabled()) log.debug("Close");
        // Both mixers are closed before their input streams, and the executor is shut down last;
        // shutdownNow interrupts any mix task still running.
        audioMixer.close();
        videoMixer.close();
        streams.close();
        if (multithreaded) mixExecutor.shutdownNow();
    }

    @Override
    public List<RtpPacket> mix() {
        // Without a stream set every input takes part.
        Set<String> names = new HashSet<>();
        // A fresh set is built on each call, because mixStreams removes names from the set it is
        // given.
        for (MixerInput input : streams.getStreams()) names.add(input.getLastName());
        return mixStreams(names);
    }

    @Override
    public List<RtpPacket> mixStreams(Set<String> idsToRemove) {
        if (log.isDebugEnabled()) log.debug("Mix");
        // Runs before anything is mixed, so the idle time is reported even on calls that produce
        // no packets.
        checkActivity();

        List<RtpPacket> packets = new ArrayList<RtpPacket>();
        // One timestamp for both media, so audio and video are each mixed up to the same instant.
        long timestamp = clock.getTime();

        mixVideo2(timestamp, packets, idsToRemove);
        //Exclude streams skipped by video mixer
        idsToRemove.removeAll(videoMixer.getSkippedStreams());
        // The caller's set has already been shrunk in place, so after this call it no longer holds
        // the names the video mixer skipped.
        mixAudio2(timestamp, packets, idsToRemove);

        return packets;
    }

    @Override
    public synchronized Map<String, List<RtpPacket>> mix(Set<String> idsToRemove) {
        if (log.isDebugEnabled()) log.debug("Mix");
        checkActivity();

        long timestamp = clock.getTime();
        // A concurrent map because the audio task fills it on a pool thread and the caller reads
        // it after the barrier.
        Map<String, List<RtpPacket>> result = new ConcurrentHashMap<>();
        List<RtpPacket> common = new ArrayList<>();
        if (multithreaded) {
            // Either task can set this flag; if it is set once the barrier is passed, the call
            // returns an empty map instead of a partial mix.
            AtomicBoolean failed = new AtomicBoolean(false);
            Future<?> audioTask = mixExecutor.submit(() -> {
                try {
                    // Filtering a copy leaves the caller's set untouched; the skip set read here
                    // is the last stored one, which may come from the previous call because the
                    // video task runs at the same time.
                    Set<String> streamsToRemove = idsToRemove;
                    if (skippedVideoStreams != null) {
                        streamsToRemove = new HashSet<>(idsToRemove);
                        streamsToRemove.removeAll(skippedVideoStreams);
                    }
                    mixAudioMcu(timestamp, streamsToRemove, result);
                } catch (Exception e) {
                    log.error("Got exception while mixing audio", e);
                    failed.set(true);
                }
                try {
                    // Reached even after a mixing exception, so the barrier always gets this party
                    // and the caller is not left waiting for it.
                    mixBarrier.await();
                } catch (InterruptedException e) {
                    log.error("Interrupted", e);
                } catch (BrokenBarrierException e) {
                    log.error("Broken barrier", e);
                }
            });

            Future<?> videoTask = mixExecutor.submit(() -> {
                try {
                    mixVideo2(timestamp, common, idsToRemove);
                    // Stored for later audio tasks and for the next call; it is not set when
                    // mixVideo2 throws.
                    skippedVideoStreams = videoMixer.getSkippedStreams();
                } catch (Exception e) {
                    log.error("Got exception while mixing video", e);
                    failed.set(true);
                }
                try {
                    mixBarrier.await();
                } catch (InterruptedException e) {
                    log.error("Interrupted", e);
                } catch (BrokenBarrierException e) {
                    log.error("Broken barrier", e);
                }
            });

            try {
                // The caller is the third party and continues once both tasks have finished their
                // mixing.
                mixBarrier.await();
            } catch (InterruptedException e) {
                log.error("Interrupted", e);
                // Both tasks must finish before their output and the barrier are touched again.
                awaitDone(audioTask);
                awaitDone(videoTask);
                // An interrupted wait counts as a failure, so the output is cleared; the interrupt
                // status is set again for the caller.
                failed.set(true);
                Thread.currentThread().interrupt();
            } catch (BrokenBarrierException e) {
                log.error("Broken barrier", e);
            }
            // After a normal trip the barrier is already reusable; the reset matters once the
            // barrier has broken, because every later await would otherwise fail at once.
            mixBarrier.reset();
            if (failed.get()) {
                // On failure even the ROOT entry is missing from the returned map.
                result.clear();
                return result;
            }
        } else {
            //Do video first to skip its streams in audio
            mixVideo2(timestamp, common, idsToRemove);
            // Shrinks the caller's set in place, as mixStreams does.
            idsToRemove.removeAll(videoMixer.getSkippedStreams());
            mixAudioMcu(timestamp, idsToRemove, result);
        }

        // Only this flag decides whether non-ROOT streams receive the common video; ROOT receives
        // it in every mode.
        if (videoMcu) {
            //Add common video mix to every stream except root
            for (Map.Entry<String, List<RtpPacket>> streamMix : result.entrySet()) {
                // ROOT is skipped here because it is merged separately below.
                if (!streamMix.getKey().equals("ROOT")) {
                    //Put common video mix to streams or add to it
                    if (streamMix.getValue().isEmpty()) {
                        //Share same memory, use only as read-only
                        streamMix.setValue(common);
                    } else streamMix.getValue().addAll(common);
                }
            }
        }

        //Put common video mix to root or add to it
        if (!result.containsKey("ROOT")) {
            result.put("ROOT", common);
        } else if (result.get("ROOT").isEmpty()) {
            result.put("ROOT", common);
        } else result.get("ROOT").addAll(common);

        return result;
    }

    /**
     * Mixes audio separately for each stream
     *
     * @param timestamp   current mixer timestamp
     * @param idsToRemove streams passed to the audio mixer
     * @param result      map to store mixed packets per stream
     */

    private Map<String, List<RtpPacket>> mixAudioMcu(long timestamp, Set<String> idsToRemove, Map<String, List<RtpPacket>> result) {
        // Timing values are set only when debug logging is on, and they are only read under the
        // same check.
        long startNanos = 0;
        if (log.isDebugEnabled()) {
            log.debug("mixAudio mixer time " + timestamp);
            startNanos = System.nanoTime();
        }
        long start = 0;
        // The stream list is resolved once per call and reused on every pass of the loop below.
        List<MixStream<AudioPacket, AudioSample>> streams = this.streams.getAudioStreamsFor(idsToRemove);
        // The loop ends when the audio mixer's sync time catches up with the clock or when a pass
        // returns no streams, so it stops only through progress in getSyncTime or an empty mix.
        while (audioMixer.getSyncTime() < timestamp) {
            if (log.isDebugEnabled()) start = System.nanoTime();
            Map<String, List<RtpPacket>> mix = audioMixer.mixMCUStyle(streams, idsToRemove);
            if (log.isDebugEnabled()) log.debug("mixAudio mixed size " + mix.size());
            if (mix.isEmpty()) break;
            else for (String stream : mix.keySet()) {
                // An empty existing list is replaced by the mixer's returned list instead of being
                // appended to; a non-empty one gets the new packets appended.
                if (result.containsKey(stream)) {
                    if (result.get(stream).isEmpty()) result.put(stream, mix.get(stream));
                    else result.get(stream).addAll(mix.get(stream));
                } else result.put(stream, mix.get(stream));
            }
            if (log.isDebugEnabled())
                log.debug("Mix audio iteration took " + (System.nanoTime() - start));
        }
        if (log.isDebugEnabled())
            log.debug("Mix audio took " + (System.nanoTime() - startNanos));
        return result;
    }

    /**
     * Single-list audio mix used by mixStreams; unlike mixAudioMcu, it does nothing while audio is
     * disabled.
     */
    private void mixAudio2(long timestamp, List<RtpPacket> packets, Set<String> idsToRemove) {
        if (log.isDebugEnabled()) log.debug("mixAudio mixer time " + timestamp);
        if (audioEnabled) {

            List<MixStream<AudioPacket, AudioSample>> streams = this.streams.getAudioStreamsFor(idsToRemove);
            while (audioMixer.getSyncTime() < timestamp) {
                List<RtpPacket> mix = audioMixer.mix(streams);

                if (log.isDebugEnabled()) log.debug("mixAudio mixed size " + mix.size());
                if (mix.isEmpty()) break;
                packets.addAll(mix);
            }
        }
    }

    private void mixVideo2(long timestamp, List<RtpPacket> packets, Set<String> idsToRemove) {
        long startNanos = 0;
        long start = 0;
        if (log.isDebugEnabled()) {
            log.debug("mixVideo mixer time " + timestamp);
            startNanos = System.nanoTime();
        }
        if (videoEnabled) {
            // Video inputs are resolved from the same name set, before the audio path removes the
            // skipped names from it.
            List<MixStream<VideoChunk, VideoChunk>> streams = this.streams.getVideoStreamsFor(idsToRemove);
            while (videoMixer.getSyncTime() < timestamp) {
                if (log.isDebugEnabled()) start = System.nanoTime();
                List<RtpPacket> mix = videoMixer.mix(streams);
                if (log.isDebugEnabled()) log.debug("mixVideo mixed size " + mix.size());
                if (mix.isEmpty()) break;
                packets.addAll(mix);
                if (log.isDebugEnabled())
                    log.debug("Mix video iteration took " + (System.nanoTime() - start));
            }
        }
        if (log.isDebugEnabled()) log.debug("Mix video took " + (System.nanoTime() - startNanos));
    }

    @Override
    public List<MixerSessionStatus> getSessionStatuses() {
        // Statuses are marked using the skip list from the video mixer's most recent run.
        return streams.getSessionStatuses(videoMixer.getSkippedStreams());
    }

    @Override
    public void addMediaSession(String participant, String encoderKey, String participantSession, boolean hasAudio, boolean hasVideo) {
        if (log.isDebugEnabled())
            log.debug("Add media session {} with label {}",
                    participant, participantSession);
        streams.add(participant, participantSession, hasAudio, hasVideo);
        // Encoders exist per key only for MCU audio; removeMediaSession closes them with the same
        // key.
        if (audioMcu) audioMixer.createEncoder(encoderKey);
    }

    @Override
    public void addMediaSessionWithConstraints(String participant, String encoderKey, String participantSession, boolean hasAudio, boolean hasVideo, Integer audioLevel, Boolean videoMuted) {
        if (log.isDebugEnabled())
            log.debug("Add media session {} with label {}",
                    participant, participantSession);
        // The initial level and mute state are applied at creation, without the 0-100 check that
        // updateStream performs.
        streams.addStreamWithState(participant, participantSession, hasAudio, hasVideo, audioLevel, videoMuted);
        if (audioMcu) audioMixer.createEncoder(encoderKey);
    }

    @Override
    public void removeMediaSession(String participant, String encoderKey) {
        if (log.isDebugEnabled())
            log.debug("Remove media session " + participant);
        streams.remove(participant);
        if (audioMcu) audioMixer.closeEncoder(encoderKey);
    }

    @Override
    public long getVideoTime(String streamName) {
        // Returns the buffered amount of the participant's video input, or 0 when the input or its
        // video stream is missing, which cannot be told apart from an empty buffer.
        MixerInput mixerInput = streams.getStream(streamName);
        if (mixerInput != null) {
            AbstractMixStream inputStream2 = mixerInput.getVideoStream();
            if (inputStream2 != null) return inputStream2.buffered();
        }
        return 0;
    }

    @Override
    public long getAudioTime(String streamName) {
        MixerInput mixerInput = streams.getStream(streamName);
        if (mixerInput != null) {
            AbstractMixStream inputStream2 = mixerInput.getAudioStream();
            if (inputStream2 != null) return inputStream2.buffered();
        }
        return 0;
    }

    @Override
    public String getAudioSdp() {
        // A minimal SDP session header with fixed origin values and the unspecified address,
        // followed by the audio mixer's media description; unlike getSdp, it does not check
        // audioEnabled.
        return "v=0\r\n" +
                "o=- " + 1988962254 + ' ' + 1988962254 + " IN IP4 0.0.0.0\r\n" +
                "c=IN IP4 0.0.0.0\r\n" +
                "t=0 0\r\n" +
                audioMixer.getMediaDescription();
    }

    @Override
    public String getSdp() {
        // Each media description is included only when its medium is enabled, so a config with
        // neither yields just the header.
        return "v=0\r\n" +
                "o=- " + 1988962254 + ' ' + 1988962254 + " IN IP4 0.0.0.0\r\n" +
                "c=IN IP4 0.0.0.0\r\n" +
                "t=0 0\r\n" +
                (audioEnabled ? audioMixer.getMediaDescription() : "") +
                (videoEnabled ? videoMixer.getMediaDescription() : "");
    }

    @Override
    public boolean isReadyForMix() {
        // Always reports ready, whatever the stream or mixer state.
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
    public void updateStream(String participant, Integer audioLevel, Boolean videoMuted) {
        // The input is found through findStreamBySession using the given value; an unknown value
        // is only logged and changes nothing.
        MixerInput stream = streams.findStreamBySession(participant);
        if (stream == null) {
            log.info("Tried to set constraints for stream not in mixer {}", participant);
            return;
        }
        if (audioLevel != null) {
            // Both ends of the range are accepted: 0 and 100 pass, while -1 or 101 throws before
            // any change, so videoMuted is not applied either.
            if (audioLevel > 100 || audioLevel < 0)
                throw new IllegalArgumentsException("Audio level must be in range [0-100]");
            stream.setAudioLevel(audioLevel);
        }
        if (videoMuted != null) {
            stream.setVideoMuted(videoMuted);
        }
    }

    protected void checkActivity() {
        if (streams.isEmpty()) {
            // The idle clock starts at the first empty mix, so onTick reports how long the mixer
            // has been empty, growing on each call.
            if (!idleClock.isStarted()) idleClock.start(0L);
            mixerListener.onTick(this, idleClock.getTime());
            if (log.isDebugEnabled()) log.debug("Mixer is empty");
        } else {
            // Any mix that finds streams stops the idle clock, so the listener only gets idle
            // ticks during an empty spell.
            idleClock.stop();
        }
    }

    @Override
    public MixerConfig getConfig() {
        return config;
    }

    /**
     * Waits until the task has finished, ignoring interrupts during the wait and ignoring the
     * task's failure or cancellation, then sets the interrupt status again if one arrived.
     */
    private static void awaitDone(Future<?> task) {
        boolean interrupted = false;
        while (true) {
            try {
                task.get();
                break;
            } catch (InterruptedException e) {
                // The wait keeps looping, so an interrupt cannot end it while the task might still
                // be using the shared output and barrier.
                interrupted = true;
            } catch (ExecutionException | CancellationException e) {
                break;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
