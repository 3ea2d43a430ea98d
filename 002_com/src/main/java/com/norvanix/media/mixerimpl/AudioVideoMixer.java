/*
 * Combines incoming decoded audio chunks and video frames from named publishers into mixed RTP
 * packets on a shared mixer clock. Incoming media goes through onAudio and onVideo into a
 * StreamRegistry, which keeps one stream per publish name. Each mix call brings the audio and
 * video stages forward until they reach the current clock time. The per-participant mix can run
 * both stages on a two-thread pool and waits at a barrier for both to finish. It then merges the
 * video packets into each participant's list, and always into the ROOT entry.
 */
package com.norvanix.media.mixerimpl;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.audiomixer.ChannelAudioMixer;
import com.norvanix.media.audiomixer.MultiThreadedAudioMixer;
import com.norvanix.media.audiomixer.SimpleAudioMixer;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.MixerListener;
import com.norvanix.media.mixer.MixerStage;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixer.video.presentation.canvas.CanvasMode;
import com.norvanix.media.mixerimpl.session.AudioFrame;
import com.norvanix.media.mixerimpl.session.ByteAudioFrame;
import com.norvanix.media.mixerimpl.session.MixerInputStream;
import com.norvanix.media.mixerimpl.session.MixerStream;
import com.norvanix.media.mixerimpl.session.VideoFrame;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.MixerSessionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioVideoMixer implements Mixer {

    private static final Logger log = LoggerFactory.getLogger(AudioVideoMixer.class);
    /**
     * Map key under which mix(Set) always stores the shared video output, whether or not the audio
     * stage produced packets for that key.
     */
    private static final String ROOT = "ROOT";
    private static final int POOL_SIZE = 2;
    // Audio task, video task and the calling thread
    private static final int BARRIER_PARTIES = POOL_SIZE + 1;
    private final String id = UUID.randomUUID().toString();
    private final StreamRegistry sessions;
    private final MixerStage<ByteAudioFrame, AudioFrame> audioMixer;
    private final MixerStage<VideoFrame, VideoFrame> videoMixer;
    private final MixerListener listener;
    /**
     * Started at zero in the constructor and handed to the registry and to both stages, so all of
     * them read one shared time base; mix reads it as the target time the stages must reach.
     */
    private final MixerClock clock = new MixerClock();
    /**
     * Runs only while the registry has no streams, and supplies the time passed to the listener's
     * onTick during those idle mixes.
     */
    private final MixerClock emptyClock = new MixerClock();
    private final boolean sessionRouting;
    
    /**
     * Read from the config at construction; when set, mix(Set) appends the mixed video packets to
     * every non-root participant's list as well as to ROOT.
     */
    private boolean mcuVideo;
    private boolean multithreaded;
    private final boolean videoEnabled;
    private final boolean audioEnabled;
    private final MixerConfig config;
    /**
     * Both the executor and the barrier stay null unless the config enables multithreaded mixing,
     * so any code that uses them must first check multithreaded.
     */
    private final ExecutorService executor;
    private final CyclicBarrier barrier;



    /**
     * The audio stage depends on sessionRouting and the mixer type: with routing and
     * MULTI_THREADED_NATIVE it is MultiThreadedAudioMixer, with routing and any other type
     * ChannelAudioMixer, and without routing SimpleAudioMixer. Both stages get this mixer and the
     * shared clock.
     */
    public AudioVideoMixer(MediaClient mediaClient, MixerListener mixerListener, int audioMixInterval, int videoMixInterval, boolean audioEnabled, boolean videoEnabled, int timeout, boolean sessionRouting, String label, String template, String background, MixerConfig config) {
        this.config = config;
        this.mcuVideo = config.isMixerMcuVideo();
        this.multithreaded = config.isMixerMcuMultithreadedMix();
        sessions = new StreamRegistry(clock, config);
	
        if (sessionRouting) {
	    if(CanvasMode.MULTI_THREADED_NATIVE.equals(config.getMixerType())) {
		audioMixer = new MultiThreadedAudioMixer(mediaClient, this, audioMixInterval, clock, config);
            } else {
		audioMixer = new ChannelAudioMixer(mediaClient, this, audioMixInterval, clock, config);
            }
        } else {
	    audioMixer = new SimpleAudioMixer(mediaClient, this, audioMixInterval, clock, config);
        }
	
	videoMixer = new VideoMixer(mediaClient, this, videoMixInterval, clock, timeout, label, template, background, config);
        this.listener = mixerListener;

        // The clock starts only after the registry and both stages that read it have been built.
        clock.start(0);

        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        
        this.sessionRouting = sessionRouting;
        if (multithreaded) {
            executor = ExecutorFactory.newExecutor(POOL_SIZE, POOL_SIZE, "AVMixer");
            barrier = new CyclicBarrier(BARRIER_PARTIES);
        } else {
            executor = null;
            barrier = null;
        }
    }

    @Override
    public void onAudio(String publishName, AudioDataChunk chunk, String sessionId) {
        if (audioEnabled) {
            if (log.isTraceEnabled()) {
                log.trace("onAudio " + publishName + " " + chunk);
            }        	
            // The registry entry is found or created by publish name, with the chunk's sync time
            // passed along, and the raw bytes behind the chunk's buffer are written into it
            // together with the session id.
            sessions.getOrCreate(publishName, chunk.sync).writeAudio(chunk.data.array(), chunk.sync, sessionId);
        }
    }

    @Override
    public void onVideo(String publishName, DecoderResult result, String sessionId) {
        if (videoEnabled) {
            if (log.isTraceEnabled()) {
                log.trace("onVideo " + publishName + " " + result);
            }
            sessions.getOrCreate(publishName, result.getSyncTime()).writeVideo(result, sessionId);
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
        // One final mix pass is run on each stage before the streams are closed; the outputs are
        // discarded.
        audioMixer.mix();
        videoMixer.mix();
        sessions.closeAll();
        if (multithreaded) {
            // shutdownNow interrupts any task still running, and that task can then stop waiting
            // at the barrier.
            executor.shutdownNow();
        }
    }

    @Override
    public List<RtpPacket> mix() {
        if (log.isDebugEnabled()) {
            log.debug("Mix");
        }
        // Must run before the clock is read, so that an empty mixer still reports a tick to the
        // listener on each call.
        updateEmptyState();
        List<RtpPacket> packetList = new ArrayList<>();
        long mixerTime = clock.getTime();
        List<RtpPacket> audioPacketList = mixAudioAll(mixerTime);
        packetList.addAll(audioPacketList);
        List<RtpPacket> videoPacketList = new ArrayList<>();
        // The single-list path sends every participant the same audio and video, and skips audio
        // entirely when audio is disabled.
        videoPacketList = mixVideo(mixerTime, videoPacketList);
        packetList.addAll(videoPacketList);
        return packetList;
    }

    @Override
    public synchronized Map<String, List<RtpPacket>> mix(Set<String> participants) {
        if (log.isDebugEnabled()) {
            log.debug("Mix");
        }
        updateEmptyState();
        final long mixerTime = clock.getTime();

        // Concurrent map because in threaded mode the audio task fills it on a pool thread while
        // the calling thread only reads it after the barrier.
        final Map<String, List<RtpPacket>> packetMap = new ConcurrentHashMap<>();
        final List<RtpPacket> videoPackets = new ArrayList<>();
        if(multithreaded) {
            // Each task catches its own mixing exception and then still reaches the barrier.
            // Without that, one failure would leave the calling thread waiting forever for the
            // third party.
            executor.submit(() -> {
                try {
                    mixAudio(mixerTime, participants, packetMap);

                } catch (Exception e) {
                    log.error("Got exception while mixing audio", e);
                }
                try {
                    barrier.await();
                } catch (InterruptedException e) {
                    log.error("Interrupted", e);
                } catch (BrokenBarrierException e) {
                    log.error("Broken barrier", e);
                }
            });
            executor.submit(() -> {
                try {
                    mixVideo(mixerTime, videoPackets);
                } catch (Exception e) {
                    log.error("Got exception while mixing video", e);
                }
                try {
                    barrier.await();
                } catch (InterruptedException e) {
                    log.error("Interrupted", e);
                } catch (BrokenBarrierException e) {
                    log.error("Broken barrier", e);
                }
            });
            // The calling thread is the third barrier party, so execution continues past here only
            // after both tasks have arrived or the barrier has broken.
            try {
                barrier.await();
            } catch (InterruptedException e) {
                log.error("Interrupted", e);
            } catch (BrokenBarrierException e) {
                log.error("Broken barrier", e);
            }
            // Resetting readies the barrier for the next call; if a wait was interrupted, this
            // also clears the broken state.
            barrier.reset();
        } else {
            mixAudio(mixerTime, participants, packetMap);
            mixVideo(mixerTime, videoPackets);
        }
        if(mcuVideo){
            // Every participant except the root also receives the mixed video
            for (Map.Entry<String, List<RtpPacket>> entry : packetMap.entrySet()) {
                if(!entry.getKey().equals(ROOT)){
                    if(entry.getValue().isEmpty()){
                        entry.setValue(videoPackets);
                    } else {
                        entry.getValue().addAll(videoPackets);
                    }
                }
            }
        }
        // ROOT always receives the video output. It is stored directly when ROOT is missing or
        // empty, or appended to ROOT's audio packets otherwise; for example, with no audio for
        // ROOT and three video packets, ROOT maps to those three packets.
        if(!packetMap.containsKey(ROOT)){
            packetMap.put(ROOT, videoPackets);
        } else if(packetMap.get(ROOT).isEmpty()){
            packetMap.put(ROOT, videoPackets);
        } else {
            packetMap.get(ROOT).addAll(videoPackets);
        }
        return packetMap;
    }

    /**
     * Unlike mixAudioAll, this does not check audioEnabled; the audio stage is asked to mix
     * whenever this runs.
     */
    private Map<String, List<RtpPacket>> mixAudio(long mixerTime, Set<String> participants, Map<String, List<RtpPacket>> packetMap) {
        long start = 0, iterationStart = 0;

        if (log.isDebugEnabled()) {
            log.debug("mixAudio mixer time " + mixerTime);
            start = System.nanoTime();
        }
        ArrayList<InputStream<ByteAudioFrame, AudioFrame>> videoSinks = sessions.getVideoMixerStreams();
        // Keeps asking the stage for another mix step while its own time is behind the mixer
        // clock. An empty result ends the loop early, and that is the only exit if the stage's
        // time does not move forward.
        while (audioMixer.getTime() < mixerTime) {
            if (log.isDebugEnabled()) {
                iterationStart = System.nanoTime();
            }
            Map<String, List<RtpPacket>> audioPacketMap = audioMixer.mixSources(videoSinks, participants);
            if (log.isDebugEnabled()) {
                log.debug("mixAudio mixed size " + audioPacketMap.size());
            }
            if (audioPacketMap.isEmpty()) break;
            // Per-participant packets from each step are merged into the shared map. A missing or
            // empty entry takes the step's list object directly, and a non-empty entry gets the
            // new packets appended, so packets from successive steps keep their order.
            for(String participant : audioPacketMap.keySet()){
                if(packetMap.containsKey(participant)){
                    if(packetMap.get(participant).isEmpty()){
                        packetMap.put(participant, audioPacketMap.get(participant));
                    } else{
                        packetMap.get(participant).addAll(audioPacketMap.get(participant));
                    }
                } else {
                    packetMap.put(participant, audioPacketMap.get(participant));
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Mix audio iteration took " + (System.nanoTime() - iterationStart));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Mix audio took " + (System.nanoTime() - start));
        }
        return packetMap;
    }

    private List<RtpPacket> mixAudioAll(long mixerTime) {
        if (log.isDebugEnabled()) {
            log.debug("mixAudio mixer time " + mixerTime);
        }
        List<RtpPacket> packetList = new ArrayList<>();
        if (audioEnabled) {
            ArrayList<InputStream<ByteAudioFrame, AudioFrame>> videoSinks = sessions.getVideoMixerStreams();
            // Same catch-up loop as mixAudio, but every step's packets go into one flat list with
            // no split by participant.
            while (audioMixer.getTime() < mixerTime) {
                List<RtpPacket> audioPacketList = audioMixer.mixSources(videoSinks);
                if (log.isDebugEnabled()) {
                    log.debug("mixAudio mixed size " + audioPacketList.size());
                }
                if (audioPacketList.isEmpty()) break;

                packetList.addAll(audioPacketList);
            }
        }
        return packetList;
    }

    /**
     * Appends into the caller's list and returns that same list. In threaded mode the caller sees
     * the video task's packets in videoPackets only after the barrier.
     */
    private List<RtpPacket> mixVideo(long mixerTime, List<RtpPacket> packetList) {
        long start = 0, iterationStart = 0;

        if (log.isDebugEnabled()) {
            log.debug("mixVideo mixer time " + mixerTime);
            start = System.nanoTime();
        }
        if (videoEnabled) {
            ArrayList<InputStream<VideoFrame, VideoFrame>> audioSinks = sessions.getAudioMixerStreams();
            // Steps the video stage until it reaches mixerTime or returns no packets. When video
            // is disabled, the list comes back unchanged.
            while (videoMixer.getTime() < mixerTime) {
                if (log.isDebugEnabled()) {
                    iterationStart = System.nanoTime();
                }

                List<RtpPacket> videoPacketList = videoMixer.mixSources(audioSinks);

                if (log.isDebugEnabled()) {
                    log.debug("mixVideo mixed size " + videoPacketList.size());
                }

                if (videoPacketList.isEmpty()) {
                    break;
                }
                packetList.addAll(videoPacketList);
                if (log.isDebugEnabled()) {
                    log.debug("Mix video iteration took " + (System.nanoTime() - iterationStart));
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Mix video took " + (System.nanoTime() - start));
        }
        return packetList;
    }

    @Override
    public List<MixerSessionStatus> getSessionStatuses() {
        return sessions.getStatuses();
    }

    @Override
    public void addMediaSession(String publishName, String mixerSessionId, String mediaSessionId, boolean audio, boolean video) {
        if (log.isDebugEnabled()) {
            log.debug("Add media session {} with label {}", publishName, mediaSessionId);
        }
        // The stream is registered as pending under the publish name and media session id, with
        // its audio and video flags. The audio stage also tracks the mixer session id only when
        // session routing is on.
        sessions.addPendingStream(publishName, mediaSessionId, audio, video);
        if (sessionRouting) {
            audioMixer.addSession(mixerSessionId);
        }
    }

    @Override
    public void removeMediaSession(String name, String mixerSessionId) {
        if (log.isDebugEnabled()) {
            log.debug("Remove media session " + name);
        }
        // Removal is by name in the registry but by mixer session id in the audio stage, so
        // callers must pass the same pair that addMediaSession received.
        sessions.removeStream(name);
        if (sessionRouting) {
            audioMixer.removeSession(mixerSessionId);
        }
    }

    @Override
    public long getAudioTime(String name) {
        MixerStream session = sessions.get(name);
        if (session != null) {
            MixerInputStream sink = session.getVideoSink();
            if (sink != null) {
                return sink.getBufferedDuration();
            }
        }
        return 0;
    }

    @Override
    public long getVideoTime(String name) {
        MixerStream session = sessions.get(name);
        if (session != null) {
            MixerInputStream sink = session.getAudioSink();
            if (sink != null) {
                return sink.getBufferedDuration();
            }
        }
        return 0;
    }

    @Override
    public String getAudioSdp() {
        // Builds the session-level SDP lines with CRLF endings, followed by the audio stage's own
        // description.
        String s = "v=0\r\n";
        s += "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n";
        s += "c=IN IP4 0.0.0.0\r\n";
        s += "t=0 0\r\n";
        s += audioMixer.getSdp();
        return s;
    }

    @Override
    public String getSdp() {
        String s = "v=0\r\n";
        s += "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n";
        s += "c=IN IP4 0.0.0.0\r\n";
        s += "t=0 0\r\n";
        // Each stage's media section is added only when its medium is enabled, so a mixer with
        // both disabled returns only the session header.
        s += audioEnabled ? audioMixer.getSdp() : "";
        s += videoEnabled ? videoMixer.getSdp() : "";
        return s;
    }

    @Override
    public boolean isReadyForMix() {
        return true;
    }

    @Override
    public void updateStream(String name, Integer audioLevel, Boolean paused) {
        // Unknown names are logged and ignored rather than rejected, so this call never fails on a
        // missing stream.
        MixerStream stream = sessions.getByName(name);
        if (stream == null) {
            log.info("Tried to set constraints for stream not in mixer {}", name);
            return;
        }
        if (audioLevel != null) {
            // Both ends are inclusive: 0 and 100 pass, while 101 or -1 throw before the stream is
            // changed. A level that passes is then handed to setDelay.
            if (audioLevel > 100 || audioLevel < 0) {
                throw new IllegalArgumentsException("Audio level must be in range [0-100]");
            }
            stream.setDelay(audioLevel);
        }
        // A null paused leaves the current pause state unchanged, just as a null audio level
        // leaves the stream's level alone.
        if(paused != null){
            stream.setPaused(paused);
        }
    }

    private void updateEmptyState() {
        // On the first mix with no streams the empty clock starts from zero. Every empty mix then
        // reports its time to the listener, and the first non-empty mix stops it, so the next
        // empty period counts from zero again.
        if (sessions.isEmpty()) {
            if (!emptyClock.isStarted()) {
                emptyClock.start(0);
            }
            listener.onTick(this, emptyClock.getTime());
            if (log.isDebugEnabled()) {
                log.debug("Mixer is empty");
            }
        } else {
            emptyClock.stop();
        }
    }

    @Override
    public MixerConfig getConfig() {
        return config;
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
