/*
 * Receives audio chunks for one incoming session, either from its own queue thread or through
 * direct calls, and routes them to subscriber sessions. A subscriber whose codec equals the
 * incoming codec, and which passes the proxy checks, goes to one proxy distributor that forwards
 * chunks undecoded. Other subscribers are grouped by target codec into transcoding distributors,
 * which are fed PCM decoded here. Decoded PCM also reaches mixers, a PCM interceptor and an
 * optional WAV recorder. The incoming codec is taken from the first chunk; when it later changes,
 * every subscriber is removed and added again so grouping is recomputed, and each add, remove or
 * rebuild ends by publishing the group layout to the manager API.
 */
package com.norvanix.media.processing;

import com.norvanix.cdn.profile.AudioStreamProfile;
import com.norvanix.cdn.profile.IAudioStreamProfile;
import com.norvanix.media.audio.encoder.AbstractAudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.SampleRateResolver;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.decoder.AudioPacketDecoder;
import com.norvanix.media.distributor3.AudioDistributor;
import com.norvanix.media.distributor3.Distributor;
import com.norvanix.media.exception.MediaException;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.rtp.recorder.RecordNameProvider;
import com.norvanix.media.rtp.recorder.WavRecorder;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.tables.AudioWatermark;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SessionState;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.StreamTranscodingGroupsParams;
import com.norvanix.server.commons.rmi.data.impl.TranscodingGroupParams;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.Arrays;

public class AudioProcessor extends MediaProcessor<AudioSession, IAudioStreamProfile> {
    private final static String loggerName = "AudioProcessor";
    /**
     * One transcoding distributor per distinct target codec, created on demand in attachSession
     * and removed once its last consumer leaves.
     */
    private final Map<Codec, AudioDistributor> transcodingGroups;
    /**
     * Forwards raw chunks to subscribers whose codec equals the incoming codec; built with the
     * player codec and updated on every incoming codec change.
     */
    private AudioDistributor proxyGroup;
    /**
     * Serialises use of packetizer between the mixing path and the reset done in addMixer.
     */
    private final Object mixLock = new Object();
    private boolean recordPcm = Settings.RECORD_AUDIO_PROCESSOR_PCM.getValue();
    private AudioPacketDecoder pcmConverter;
    /**
     * Incoming codec: starts as the session's player codec, may be null until the first chunk, and
     * decides proxy eligibility in isSupported.
     */
    private Codec codec;
    /**
     * Regroups PCM into packets for mixers when a chunk's length does not match the duration
     * expected by matchesDuration.
     */
    private AudioSamplesRepacketizer packetizer;
    private AudioWatermark stats;
    private WavRecorder recorder;
    /**
     * When this is 1, two-channel PCM is downmixed to mono before it reaches the mixers.
     */
    private int outputChannels = Settings.AUDIO_MIXER_OUTPUT_CHANNELS.getValue();
    /**
     * Created once from the first decoded chunk's sample rate and channel count; a later codec
     * change does not recreate it.
     */
    private AudioInterceptor pcmWriter;

    public AudioProcessor(AudioSession session, MediaClient client, boolean threaded, boolean liveMode) {
        super(session.getId(), client, threaded, liveMode, client.getWCSClient().getLogger(loggerName));
        this.session = session;
        proxyGroup = new AudioDistributor(sessionId, this.client, threaded, session.getPlayerCodec(), true);
        transcodingGroups = new ConcurrentHashMap<>();
        packetizer = new AudioSamplesRepacketizer();
        pcmConverter = new AudioPacketDecoder(this.client);
        stats = new AudioWatermark();
        codec = session.getPlayerCodec();
    }

    @Override
    protected void processFrame(Object frame) {
        try {
            if (!(frame instanceof AudioDataChunk)) {
                log.error("Data is not AudioDataChunk");
            }

            AudioDataChunk data = (AudioDataChunk) frame;
            if (log.isDebugEnabled()) {
                log.debug("Process audio chunk " + data.timecode + " sync " + data.sync + " size " + data.getBytes().length + " codec " + data.codec);
            }
            // First chunk with no known codec: adopt its codec and, if PCM recording is on, open a
            // WAV recorder named after the session id; a recorder failure only disables recording.
            if (codec == null) {
                codec = data.codec;
                applyProfile();
                proxyGroup.setCodec(codec);
                if (recordPcm) {
                    try {
                        recorder = new WavRecorder(getSessionId(), client);
                        recorder.start(new RecordNameProvider() {
                            @Override
                            public String getRecordFileName(String extension) {
                                return getSessionId();
                            }
                        }, codec, codec, Settings.RECORD.getValue(), Settings.RECORD_FILENAME_TEMPLATE.getValue());
                    } catch (MediaException e) {
                        log.error("Failed to create recorder");
                        recorder = null;
                    }
                }
            } else if (data.codec.getName().equals("lost-packet")) {
                data.codec.setSampleRate(codec.getSampleRate());
            } else if (!codec.equals(data.codec)) {
                log.info("Current incoming codec {}, new codec {}", codec, data.codec);
                codec = data.codec;
                applyProfile();
                proxyGroup.setCodec(codec);
                rebuildProcessors();
            }

            // In live mode each chunk is also queued as a writer task on the media session's
            // recorder thread while its file recorder is alive.
            if (liveMode) {
                FileRecorder fileRecorder = session.getMediaSession().getFileRecorder();
                if (fileRecorder != null && !fileRecorder.isDestroyed()) {
                    AudioWriterTask writerTask = new AudioWriterTask(fileRecorder, data);
                    session.getMediaSession().getRecorderThread().addWriterTask(writerTask);
                }
            }
            //fill buffer with zeros if Settings.SUPPRESS_AUDIO is set
            if(Settings.SUPPRESS_AUDIO.getValue() && !Server.licenseManager.getActivationData().getLicenseType().equalsIgnoreCase("trial")) {
                if (log.isDebugEnabled()) {
                    log.debug("Suppressing audio. Fill audio chunk by zeros");
                }
                // Zeroes the bytes in place, so every consumer after this point, proxy included,
                // gets silence; this happens only when SUPPRESS_AUDIO is set and the license type
                // is not trial.
                Arrays.fill(data.getBytes(), (byte) 0);
            }
            // mixers belong to the base class; any mixer forces the decoding path even with no
            // transcoding groups.
            boolean processorsCreated = !mixers.isEmpty();

            // Pure proxy mode: the proxy distributor is stopped and process() is called directly
            // on this thread rather than through enqueue().
            if (transcodingGroups.isEmpty() && !processorsCreated) {
                // Proxy mode tries to pass data as is.
                if (proxyGroup.isRunning()) {
                    // Proxy-only mode delivers synchronously, so the distributor's own thread is
                    // not needed.
                    log.debug("Stop proxy distributor, no ordinary distributors left");
                    proxyGroup.stop();
                }
                proxyGroup.process(data);
            } else {
                // Mixed mode: the proxy thread runs only while it has consumers and gets the raw
                // chunk asynchronously, while each transcoding group gets the decoded chunk.
                if (proxyGroup.hasConsumers()) {
                    if (!proxyGroup.isRunning()) {
                        proxyGroup.start();
                    }
                    proxyGroup.enqueue(data);
                }
                // Null means the decoder produced no PCM for this chunk, so the transcoding groups
                // skip it.
                AudioDataChunk decoded = onEvent(data);
                if (decoded != null) {
                    for (AudioDistributor dist : transcodingGroups.values()) {
                        dist.enqueue(decoded);
                    }
                }
            }
            // Reached only on success; the catch below keeps one bad chunk from ending the
            // processing thread.
            lastFrameTime.set(System.currentTimeMillis());
        } catch (Exception e) {
            log.error("Audio processor stopping with error ", e);
        }
    }

    @Override
    protected String threadName() {
        return "AudioProcessor-" + sessionId;
    }

    @Override
    public void run() {
        log.info("Starting with queue size " + queue.size());
        while (running) {
            try {
                // The timeout lets the loop recheck running at least every maxWaitingTime ms; an
                // interrupt is logged and the loop continues while running is true.
                Object frame = queue.poll(maxWaitingTime, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    continue;
                }
                processFrame(frame);
            } catch (InterruptedException e) {
                log.warn("Interrupted");
            }
        }
        log.info("Ended with queue size " + queue.size());
    }


    @Override
    public void stop() {
        super.stop();

        if (pcmConverter != null) {
            pcmConverter.close();
        }

        if (proxyGroup != null) {
            proxyGroup.stop();
        }
        for (AudioDistributor dist : transcodingGroups.values()) {
            dist.stop();
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                log.error("Failed to close recorder");
            }
        }
        if (stats != null) {
            stats.stop();
        }
    }

    /**
     * Collects the sessions of the proxy and of every transcoding group, then removes and re-adds
     * each, so each lands in the group that matches the new codec and emptied groups are stopped
     * by removeSession. The decoder is then recreated for the new input, and the final notify
     * publishes the result after the notifies made by each remove and add.
     */
    private void rebuildProcessors() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Rebuild audio processor, codec " + codec);
            }
            //merge all distributors audio sessions
            List<AudioSession> sessions = new ArrayList<>();
            // Sessions are copied into a list first because removeSession and addSession change
            // the groups being read.
            sessions.addAll(proxyGroup.getTarget().getSessions());
            Iterator<AudioDistributor> iterator = transcodingGroups.values().iterator();
            while (iterator.hasNext()) {
                AudioDistributor distributor = iterator.next();
                sessions.addAll(distributor.getTarget().getSessions());
            }

            if (log.isDebugEnabled()) {
                log.debug("State before rebuild " + describeState());
            }

            // mediaSession mapped to different distributors
            Iterator<AudioSession> sessionIterator = sessions.iterator();
            while (sessionIterator.hasNext()) {
                AudioSession session = sessionIterator.next();
                removeSession(session);
                addSession(session);
            }

            if (log.isDebugEnabled()) {
                log.debug("State after rebuild " + describeState());
            }

            //recreate pcm converter for session
            if (pcmConverter != null) {
                // Recreated only if a decoder exists, so it is replaced but never created here.
                pcmConverter.close();
                pcmConverter = null;
                pcmConverter = new AudioPacketDecoder(client);
            }
        } finally{
            notifyTranscodingGroup();
        }
    }

    @Override
    public boolean addSession(AudioSession session) {
        super.addSession(session);
        try {
            if (!running) {
                log.error("Failed to add session. Audio processor not running!");
                return false;
            }

            boolean added = false;
            Codec streamCodec = session.getStreamerCodec();
            if (streamCodec != null) {
                if (isSupported(streamCodec)) {
                    log.debug("Adding audio session to proxy, id " + session.getId() + " codec " + streamCodec);
                    proxyGroup.getTarget().addSession(session);
                } else {
                    AudioDistributor dist = attachSession(streamCodec);
                    dist.getTarget().addSession(session);
                }
                added = true;
            }

            if (log.isDebugEnabled()) {
                log.debug(describeState());
            }
            return added;
        } finally {
            notifyTranscodingGroup();
        }
     }


    @Override
    public boolean removeSession(AudioSession session) {
        try {
            if (proxyGroup.getTarget().containsSession(session.getId())) {
                proxyGroup.getTarget().removeSession(session.getId());
                if (!proxyGroup.hasConsumers()) {
                    proxyGroup.stop();
                }
                return true;
            }
            Codec streamCodec = session.getStreamerCodec();
            if (streamCodec != null) {
                if (transcodingGroups.containsKey(streamCodec)) {
                    final AudioDistributor dist = transcodingGroups.get(streamCodec);
                    if (dist.getTarget().containsSession(session.getId())) {
                        dist.getTarget().removeSession(session.getId());
                        if (!dist.hasConsumers()) {
                            dist.stop();
                            transcodingGroups.remove(streamCodec);
                            RemoteEventLogger.getInstance().logStreamEvent(this.session.getMediaSession().getStream(), SessionState.AUDIO_ENCODER_DISPOSED, streamCodec);
                        }
                        return true;
                    }
                }
            } else if (removeFromAudioGroups(session)) {
                return true;
            }
            return false;
        } finally{
            notifyTranscodingGroup();
        }
    }

    @Override
    protected void notifyTranscodingGroup() {
        StreamTranscodingGroupsParams groupsParams = new StreamTranscodingGroupsParams();
        TranscodingGroupParams proxyParams = proxyGroup.getGroupParams();
        log.info(sessionId + " proxy - " + proxyGroup.getGroupParams());
        groupsParams.setProxyAudioGroup(proxyParams);
        Set<TranscodingGroupParams> transcodingGroupsParams = new HashSet<>();
        for(Distributor distributor: transcodingGroups.values()) {
            log.info(sessionId + " " + distributor.getGroupParams());
            transcodingGroupsParams.add(distributor.getGroupParams());
        }
        groupsParams.setMediaSessionId(sessionId);
        groupsParams.setAudioGroups(transcodingGroupsParams);
        ManagerApiConnection.instance().notifyApiAsync(((WCSClient) client).getClient().getRestClientConfig(), "StreamTranscodingGroupEvent", groupsParams, true);
    }


    /**
     * Stops at the first group that holds the session; an emptied group is stopped and removed
     * under its target codec.
     */
    private boolean removeFromAudioGroups(AudioSession session) {
        Iterator<AudioDistributor> iterator = transcodingGroups.values().iterator();
        while (iterator.hasNext()) {
            AudioDistributor dist = iterator.next();
            if (dist.getTarget().containsSession(session.getId())) {
                dist.getTarget().removeSession(session.getId());
                if (!dist.hasConsumers()) {
                    dist.stop();
                    transcodingGroups.remove(dist.getTarget().getCodec());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses the group for this codec if present; otherwise it creates and starts one, logs an
     * encoder-created event and announces the new audio profile to the CDN service.
     */
    private AudioDistributor attachSession(Codec streamCodec) {
        if (transcodingGroups.containsKey(streamCodec)) {
            return transcodingGroups.get(streamCodec);
        }
        AudioDistributor dist = new AudioDistributor(sessionId, client, threaded, streamCodec, false);
        transcodingGroups.put(streamCodec, dist);
        dist.start();
        RemoteEventLogger.getInstance().logStreamEvent(session.getMediaSession().getStream(), SessionState.AUDIO_ENCODER_CREATED, streamCodec);
        CdnService.getInstance().notifyProfileAvailable(session.getMediaSession(), new AudioStreamProfile(0L, streamCodec.getName(), streamCodec.getSampleRate(), streamCodec.getChannels()));
        return dist;
    }

    private AudioDataChunk onEvent(AudioDataChunk chunk) {
        // Must run before decoding, since interceptPcm below needs pcmWriter set.
        initPcmWriter(chunk);
        //check receive codec and do transcoding
        byte[] decoded = pcmConverter.decode(chunk);
        if (decoded != null) {
            pcmWriter.interceptPcm(decoded, chunk.timecode);
            if(recorder != null) {
                try {
                    // A recorder write error is only logged; distribution still proceeds.
                    recorder.recordIncoming(decoded, chunk.timecode);
                } catch (IOException e) {
                    log.warn("failed to write pcm to file");
                }
            }
            // Keeps the input's codec, timecode and sync but carries the decoded PCM, and this
            // chunk is what the transcoding groups receive.
            AudioDataChunk output = new AudioDataChunk(chunk.codec, decoded, chunk.timecode, chunk.sync);
            distribute(output, decoded);
            stats.applyWatermark(output);
            return output;
        }
        return null;
    }

    private void initPcmWriter(AudioDataChunk chunk) {
        if(pcmWriter != null) {
            return;
        }
        String recordName = buildRecordName(session);
        pcmWriter = new AudioInterceptor(recordName, SampleRateResolver.resolveSampleRate(chunk.codec), chunk.codec.getChannels());
    }

    /**
     * Stream sessions give "streamName-mediaId", for example "cam1-m7"; SIP calls give
     * "caller-callee-mediaId"; otherwise the result is empty.
     */
    private String buildRecordName(AudioSession session) {
        StringBuilder resultRecordName = new StringBuilder();
        String mediaId = session.getMediaSession().getId();
        if (session.getMediaSession().getStream() != null) {
            resultRecordName.append(session.getMediaSession().getStream().getName());
            resultRecordName.append("-").append(mediaId);
        } else if (session.getMediaSession().getSipCall() != null) {
            String caller = session.getMediaSession().getSipCall().getCaller();
            String callee = session.getMediaSession().getSipCall().getCallee();
            resultRecordName.append(caller).append("-").append(callee);
            resultRecordName.append("-").append(mediaId);
        }
        return resultRecordName.toString();
    }

    /**
     * Mixes only when mixers exist and the media session has a stream. The codec is cloned so that
     * changing its channel count does not alter the source chunk's codec.
     */
    private void distribute(AudioDataChunk source, byte[] pcm) {
        if (!mixers.isEmpty() && session.getMediaSession().getStream() != null) {
            String streamName = session.getMediaSession().getStream().getName();
            Codec streamCodec = source.codec.clone();

            byte[] mixData = source.data.array();

            // Example: outputChannels 1 and a stereo codec give mono data, and the cloned codec is
            // set to 1 channel.
            if(outputChannels == 1 && streamCodec.getChannels() == 2) {
                mixData = downmixToMono(streamCodec, mixData);
            }

            // An empty lost-packet chunk becomes 20 ms of silence at the sample rate copied from
            // the current codec in processFrame.
            if (streamCodec.getName().equals("lost-packet") && mixData.length == 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Add 20ms silence due to lost packet");
                }
                mixData = AudioEncoder.createSilence(streamCodec.getSampleRate(), streamCodec.getChannels(), 20);
            }
            AudioDataChunk copy = new AudioDataChunk(streamCodec, mixData, source.timecode, source.sync);

            // Chunks of the expected duration go straight to the mixers; others are repacketized
            // under mixLock.
            if (AudioSamplesRepacketizer.matchesDuration(mixData, streamCodec.getSampleRate())) {
                for (Mixer mixer : mixers) {
                    mixer.onAudio(getSessionId(), copy, streamName);
                }
            } else {
                synchronized (mixLock) {
                    mixChunks(copy, mixData, streamName);
                }
            }
        }
    }

    private byte[] downmixToMono(Codec streamCodec, byte[] mixData) {
        byte[] result = AbstractAudioEncoder.stereoToMono(mixData);
        streamCodec.setChannels(1);
        return result;
    }

    private void mixChunks(AudioDataChunk source, byte[] mixData, String streamName) {
        // Initialised from the first chunk's timecode, sync, rate and channels; then every full
        // packet available after the push is pulled and sent to each mixer.
        if (!packetizer.isInitialized()) {
            packetizer.init(source.timecode, source.sync, source.codec.getSampleRate(), source.codec.getChannels());
        }
        packetizer.push(mixData);
        byte[] packet = packetizer.pull();
        while (packet != null) {
            AudioDataChunk copy = new AudioDataChunk(source.codec, packet, packetizer.getSampleCount(), packetizer.getTimecode());
            for (Mixer mixer : mixers) {
                mixer.onAudio(getSessionId(), copy, streamName);
            }
            packet = packetizer.pull();
        }
    }

    @Override
    public void addMixer(Mixer mixer) {
        super.addMixer(mixer);
        // Resets the packetizer under the same lock that mixChunks uses.
        synchronized (mixLock) {
            packetizer.reset();
        }
    }

    /**
     * Proxying needs a known incoming codec, a non-trial license type, proxy not disabled, an
     * equal codec and no PCM interceptor setting. For mpeg4-generic it also needs
     * DISABLE_STREAMING_PROXY_AAC off and incoming channels at least the sink's: a stereo source
     * can feed a mono sink, but a mono source cannot feed a stereo sink.
     */
    private boolean isSupported(Codec sink) {
        if (codec == null) {
            return false;
        }
        boolean disableProxyAac = Settings.DISABLE_STREAMING_PROXY_AAC.getValue();
        boolean trial = !Server.licenseManager.getActivationData().getLicenseType().equalsIgnoreCase("trial");
        boolean proxySupported = trial && !proxyDisabled && sink.equals(codec) && Strings.isNullOrEmpty(Settings.DECODED_PCM_INTERCEPTOR.getValue());
        if (sink.getName().equals("mpeg4-generic")) {
            boolean notMoreChannels = !(codec.getChannels() < sink.getChannels());
            return proxySupported && !disableProxyAac && notMoreChannels;
        }
        return proxySupported;
    }

    private String describeState() {
        StringBuilder sb = new StringBuilder();
        sb.append("GROUPS:\n");
        if(proxyGroup != null) {
            sb.append(proxyGroup.getTarget() + "\n");
        }
        Iterator<AudioDistributor> iterator = transcodingGroups.values().iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next().getTarget() + "\n");
        }
        return sb.toString();
    }

    @Override
    public List<IAudioStreamProfile> getProfiles() {
        // The current codec comes first, then each transcoding codec, all with id 0; the field is
        // read once so name, rate and channels come from the same codec.
        List<IAudioStreamProfile> result = new ArrayList<>();
        Codec currentCodec = this.codec;
        if (currentCodec != null) {
            result.add(new AudioStreamProfile(0L, currentCodec.getName(), currentCodec.getSampleRate(), currentCodec.getChannels()));
        }
        Iterator<Codec> codecIterator = transcodingGroups.keySet().iterator();
        while (codecIterator.hasNext()) {
            Codec transcodedCodec = codecIterator.next();
            result.add(new AudioStreamProfile(0L, transcodedCodec.getName(), transcodedCodec.getSampleRate(), transcodedCodec.getChannels()));
        }
        return result;
    }

    @Override
    protected IAudioStreamProfile getStreamProfile() {
        Codec currentCodec = this.codec;
        if (currentCodec != null) {
            return new AudioStreamProfile(0L, currentCodec.getName(), currentCodec.getSampleRate(), currentCodec.getChannels());
        }
        return null;
    }

    @Override
    public String toString() {
        return " AudioProcessor ID: " + sessionId + "\n running: " + running + "\n " + describeState() ;
    }
}
