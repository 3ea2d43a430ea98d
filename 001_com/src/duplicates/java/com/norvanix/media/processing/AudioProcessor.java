/*
 * Routes one session's incoming audio chunks to subscribers, mixers, recorders and interceptors.
 * The run loop polls queued AudioDataChunk objects and hands each to processChunk. When no encoder
 * group and no mixer exist, chunks pass unchanged through the proxy distributor. Otherwise they
 * are decoded to PCM by the depacketizer, fed to the PCM writer, optional WAV recorder, audio sink
 * and mixers, and re-encoded by one AudioDistributor per outbound codec held in encoders.
 * addSession and removeSession put each subscriber into the proxy group or a codec-specific
 * encoder group; every membership change ends with publishGroups reporting all groups to the
 * management API, and a change of incoming codec triggers rebuild, which re-sorts every session.
 */
package com.norvanix.media.processing;

import com.norvanix.cdn.profile.AudioStreamProfile;
import com.norvanix.cdn.profile.IAudioStreamProfile;
import com.norvanix.event.EventDispatcher;
import com.norvanix.event.types.MediaEvent;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.mp4.MediaWriter;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.rtp.audio.pcm.AudioEncoder;
import com.norvanix.media.rtp.audio.pcm.AudioPayloadType;
import com.norvanix.media.rtp.audio.pcm.ChannelConverter;
import com.norvanix.media.rtp.decoder.AudioPacketDecoder;
import com.norvanix.media.rtp.recorder.RecordFileNameProvider;
import com.norvanix.media.rtp.recorder.WavRecorder;
import com.norvanix.media.rtp.recorder.errors.RecorderException;
import com.norvanix.media.session.Session;
import com.norvanix.media.session.SessionContext;
import com.norvanix.media.sink.audio.AudioSink;
import com.norvanix.media.transcoding.AudioDistributor;
import com.norvanix.media.transcoding.DistributorInfo;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.Arrays;

/**
 * Audio packets processor
 */
public class AudioProcessor extends MediaProcessor<SessionContext, IAudioStreamProfile> {

    /**
     * Name under which the client's logger for this processor is obtained in the constructor.
     */
    private static final String loggerName = "AudioProcessor";
    /**
     * RTP depacketizer
     */
    private AudioPacketDecoder rtpDepacketizer;

    /**
     * Audio encoders
     */
    private final Map<AudioCodec, AudioDistributor> encoders;

    /**
     * Player codec
     */
    private AudioCodec playerCodec;

    /**
     * Audio sink
     */
    private AudioSink audioSink;

    /**
     * Created lazily by initPcmWriter from the first chunk that reaches transcode, then reused for
     * every decoded buffer.
     */
    private PcmWriter pcmWriter;

    /**
     * Read once in the constructor and checked only when the first chunk sets the player codec, so
     * it decides whether a WavRecorder is ever created.
     */
    private boolean pcmRecordEnabled;

    /**
     * Receives decoded incoming PCM; stays null when PCM recording is off or its start failed, and
     * transcode skips it then.
     */
    private WavRecorder recorder;

    /**
     * Serves subscribers whose codec passes canPassThrough; it forwards or processes the original
     * chunks without a decode step, and it is never null after construction.
     */
    private AudioDistributor proxyDistributor;

    /**
     * Gathers PCM bound for mixers and splits it into frames with their own timestamps; accessed
     * only under mixLock.
     */
    private FrameBuffer frameBuffer;

    /**
     * Makes writeMixedFrames and the frame buffer clear in removeMixer exclusive, so a buffer is
     * not emptied while it is being split.
     */
    private final Object mixLock = new Object();

    /**
     * Mixer output channel count from settings; when it is 1, stereo PCM is downmixed before it
     * reaches the mixers.
     */
    private int outputChannels = Settings.AUDIO_MIXER_OUTPUT_CHANNELS.getValue().intValue();

    /**
     * Create audio processor for the player
     *
     * @param sessionContext player session context
     * @param client        node media client
     */
    public AudioProcessor(SessionContext sessionContext, MediaClient client,
                          boolean ast, boolean needRecord) {
        // The base class gets the session id, client, flags and a logger named by loggerName.
        super(sessionContext.getId(), client, ast, needRecord,
                client.getWCSClient().getLogger(loggerName));

        this.session = sessionContext;

        // The player codec may still be null here; processChunk sets it on the proxy once the
        // first chunk arrives.
        proxyDistributor = new AudioDistributor(id, this.client, ast, sessionContext.getPlayerCodec(), true);

        // A concurrent map, so processChunk can iterate encoders without a
        // ConcurrentModificationException while groups are added or removed.
        this.encoders = new ConcurrentHashMap<>();

        this.frameBuffer = new FrameBuffer();

        this.rtpDepacketizer = new AudioPacketDecoder(this.client);

        this.pcmRecordEnabled = Settings.RECORD_AUDIO_PROCESSOR_PCM.getValue();

        this.audioSink = new AudioSink();

        // A null codec here makes the first processed chunk define the player codec.
        this.playerCodec = sessionContext.getPlayerCodec();
    }

    @Override
    protected void processChunk(Object received) {

        // Every exception while handling a chunk is caught and logged at the end, so one bad chunk
        // does not end the run loop.
        try {

            if (!(received instanceof AudioDataChunk)) {
                logger.error("Data is not AudioDataChunk");
            }

            AudioDataChunk chunk = (AudioDataChunk) received;

            if (logger.isDebugEnabled()) {
                logger.debug("Process audio chunk " + chunk.timestamp +
                        " sync " + chunk.sync + " size " + chunk.getData().length + " codec " + chunk.codec);
            }

            // Three codec cases: the first chunk sets the codec, a lost-packet placeholder only
            // gets the current sample rate, and any other codec that differs is a real change.
            if (playerCodec == null) {
                // Take player codec from the first chunk
                playerCodec = chunk.codec;

                // The processor and its proxy distributor both switch to the codec taken from the
                // chunk.
                onPlayerCodecChanged();
                proxyDistributor.setCodec(playerCodec);

                if (pcmRecordEnabled) {
                    try {
                        recorder = new WavRecorder(getSourceId(), client);

                        // The name provider ignores the session id it receives and always names
                        // the file after the source id; the player codec is passed for both codec
                        // arguments.
                        recorder.start(new RecordFileNameProvider() {
                            @Override
                            public String getRecordFileName(String sessionId) {
                                return getSourceId();
                            }
                        }, playerCodec, playerCodec, Settings.RECORD.getValue(),
                                Settings.RECORD_FILENAME_TEMPLATE.getValue());

                    } catch (RecorderException err) {
                        // With the recorder reset to null, transcode skips WAV writing and the
                        // stream carries on.
                        logger.error("Failed to create recorder");
                        recorder = null;
                    }

                }

            } else if (chunk.codec.getName().equals("lost-packet")) {
                // Just update sample rate for lost packet
                chunk.codec.setSampleRate(playerCodec.getSampleRate());
            } else if (!playerCodec.equals(chunk.codec)) {
                // Subscribers that matched the old codec may no longer pass through; for example,
                // if incoming opus becomes PCMU, an opus subscriber leaves the proxy group for an
                // opus encoder group, so rebuild re-sorts everyone.
                logger.info("Current incoming codec {}, new codec {}", playerCodec, chunk.codec);
                playerCodec = chunk.codec;

                onPlayerCodecChanged();
                proxyDistributor.setCodec(playerCodec);

                // Rebuild encoder groups
                rebuild();
            }

            // When recording is on, each chunk becomes a writer task queued on the session's
            // recorder thread, but only while a file recorder exists and is not destroyed.
            if (recordingEnabled) {
                FileRecorder fileRecorder = session.getMediaSession().getFileRecorder();
                if (fileRecorder != null && !fileRecorder.isDestroyed()) {
                    AudioWriterTask audioWriterTask = new AudioWriterTask(fileRecorder, chunk, this);
                    session.getMediaSession().getRecorderThread().addWriterTask(audioWriterTask);
                }
            }

            // Stays false only when no interceptors are registered and the proxy-only branch runs;
            // in that case the depacketizer is flushed below.
            boolean notifiedInterceptors = false;
            if (mediaWriters != null && !mediaWriters.isEmpty()) {
                notifyInterceptors(chunk);
                notifiedInterceptors = true;
            }

            // The payload is zeroed in place after the recorder task and interceptors already
            // received the same chunk object; the proxy, decoder, encoders and mixers below see
            // zeros.
            if (Settings.SUPPRESS_AUDIO.getValue()
                    && !Server.licenseManager.getActivationData().getLicenseType().equalsIgnoreCase("trial")) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Suppressing audio. Fill audio chunk by zeros");
                }
                Arrays.fill(chunk.getData(), (byte) 0x00);
            }

            // Empty encoders and no mixers mean every subscriber takes the incoming codec, so no
            // decoding is needed.
            boolean isMixEmpty = mixers.isEmpty();

            // There are only compatible with player codec packets
            // Proxy them without decoding and encoding
            if (encoders.isEmpty() && isMixEmpty) {

                // Stop distributor which is not needed any more
                if (proxyDistributor.isStarted()) {
                    // Proxy-only mode runs with the distributor stopped; it is restarted below
                    // once the transcoding path is reached.
                    logger.debug("Stop proxy distributor, no ordinary distributors left");
                    proxyDistributor.stop();
                }

                // forward is used instead of processData, delivering the chunk unchanged.
                proxyDistributor.forward(chunk);
            } else {
                // Process data via proxy distributor
                if (proxyDistributor.isActive()) {
                    // Start proxy distributor on incoming chunks
                    if (!proxyDistributor.isStarted()) {
                        // Started lazily the first time the transcoding path runs while the proxy
                        // group has subscribers.
                        proxyDistributor.start();
                    }
                    // Pass-through subscribers still get the original chunk while encoder groups
                    // get the decoded PCM below.
                    proxyDistributor.processData(chunk);
                }

                // Decode data to PCM
                AudioDataChunk pcmChunk = transcode(chunk);

                // A null result means the decoder produced no PCM for this chunk, so no encoder
                // receives anything.
                if (pcmChunk != null) {
                    // Encode PCM by each distributor
                    for (AudioDistributor distributor : encoders.values()) {
                        distributor.processData(pcmChunk);
                    }
                }

                // The decoder was used, so the end-of-chunk flush is skipped.
                notifiedInterceptors = true;
            }

            // Updated after each successfully handled chunk; a chunk that throws does not update
            // it.
            lastUpdate.set(System.currentTimeMillis());

            // Flushing happens only in proxy-only mode without interceptors, where the decoder
            // received nothing.
            if (!notifiedInterceptors && rtpDepacketizer != null) {
                rtpDepacketizer.flush();
            }

        } catch (Exception ex) {
            logger.error("Audio processor stopping with error ", ex);
        }

    }

    @Override
    protected String getThreadName() {
        return "AudioProcessor-" + id;
    }

    @Override
    public void run() {

        // The loop runs until running turns false; the poll timeout lets it re-check the flag even
        // when no chunk arrives.
        logger.info("Starting with queue size " + queue.size());

        // A timeout yields null and just repeats the loop; an interrupt is logged and the loop
        // continues while running stays true.
        while (running) {
            try {
                Object chunk = queue.poll(pollTimeout, TimeUnit.MILLISECONDS);

                if (chunk == null) {
                    continue;
                }

                processChunk(chunk);

            } catch (InterruptedException e) {
                logger.warn("Interrupted");
            }
        }

        logger.info("Ended with queue size " + queue.size());

    }

    /**
     * Stop and clean decoder, encoders
     */
    @Override
    public void stop() {
        // After the base stop, the decoder, proxy, each encoder, the recorder and the sink are
        // released; a recorder failure is only logged, so the sink still gets closed.
        super.stop();

        if (rtpDepacketizer != null) {
            rtpDepacketizer.close();
        }

        if (proxyDistributor != null) {
            proxyDistributor.stop();
        }

        for (AudioDistributor distributor : encoders.values()) {
            distributor.stop();
        }

        // Stop recorder
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception err) {
                logger.error("Failed to close recorder");
            }
        }

        if (this.audioSink != null) {
            this.audioSink.close();
        }
    }

    /**
     * Remove and add again all sessions with new player codec
     */
    private void rebuild() {

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Rebuild audio processor, codec " + playerCodec);
            }

            // Collect all sessions
            List<Session> sessions = new ArrayList<>();
            // All sessions are collected before any removal because removeSession can stop
            // distributors and drop them from encoders.
            sessions.addAll(proxyDistributor.getGroup().getSessions());

            for (AudioDistributor distributor : encoders.values()) {
                sessions.addAll(distributor.getGroup().getSessions());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("State before rebuild " + describeState());
            }

            // Each session is removed and re-added so canPassThrough is evaluated again against
            // the new player codec; every add and remove also publishes groups.
            for (Session session : sessions) {
                SessionContext sessionContext = (SessionContext) session;

                // Remove
                removeSession(sessionContext);

                // Add
                addSession(sessionContext);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("State after rebuild " + describeState());
            }

            // Recreate rtp depacketizer
            if (rtpDepacketizer != null) {
                // The decoder is replaced only if one exists, so no state from the old codec
                // carries over.
                rtpDepacketizer.close();
                rtpDepacketizer = null;

                rtpDepacketizer = new AudioPacketDecoder(client);
            }


        } finally {
            // Groups are published even if the rebuild throws partway.
            publishGroups();
        }

    }

    @Override
    public boolean addSession(SessionContext sessionContext) {
        boolean result = false;
        // The base class registers the session before the running check, so it is recorded even
        // when this method returns false.
        super.addSession(sessionContext);
        try {
            // A stopped processor places the session in no group and returns false.
            if (!running) {
                logger.error("Failed to add session. Audio processor not running!");
                return result;
            }

            AudioCodec streamerCodec = sessionContext.getStreamerCodec();

            // A session without a streamer codec joins no group and the method returns false.
            if (streamerCodec != null) {
                // Pass-through sessions join the proxy group; others join the encoder for their
                // codec, which is created on first use.
                if (canPassThrough(streamerCodec)) {
                    logger.debug("Adding audio session to proxy, id " + sessionContext.getId() + " codec " + streamerCodec);
                    proxyDistributor.getGroup().addSession(sessionContext);
                } else {
                    getOrCreateEncoder(streamerCodec).getGroup().addSession(sessionContext);
                }

                result = true;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(describeState());
            }

        } finally {
            // Groups are published on every path, including the early return.
            publishGroups();
        }

        return result;
    }

    @Override
    public boolean removeSession(SessionContext sessionContext) {
        try {

            // Start search in proxy distributor
            if (proxyDistributor.getGroup().containsSession(sessionContext.getId())) {
                // The proxy group is searched first; when found, the session is removed and the
                // proxy stops once it has no active subscribers.
                proxyDistributor.getGroup().removeSession(sessionContext.getId());

                // Stop proxy distributor if it is not active any more
                if (!proxyDistributor.isActive()) {
                    proxyDistributor.stop();
                }

                return true;
            }

            // Otherwise only the encoder keyed by the session's own streamer codec is searched.
            AudioCodec streamerCodec = sessionContext.getStreamerCodec();
            if (streamerCodec != null) {
                if (encoders.containsKey(streamerCodec)) {
                    AudioDistributor distributor = encoders.get(streamerCodec);
                    if (distributor.getGroup().containsSession(sessionContext.getId())) {
                        distributor.getGroup().removeSession(sessionContext.getId());

                        // Stop distributor if all subscribers disconnected
                        if (!distributor.isActive()) {
                            distributor.stop();

                            // An encoder without subscribers is stopped, dropped from the map, and
                            // an AUDIO_ENCODER_DISPOSED event is sent with its codec.
                            encoders.remove(streamerCodec);

                            EventDispatcher.getInstance().dispatch(session.getMediaSession().getStream(),
                                    MediaEvent.AUDIO_ENCODER_DISPOSED, streamerCodec);
                        }

                        return true;
                    }
                }

                // A known codec whose encoder does not hold the session yields false without
                // searching other encoders.
                return false;

            } else {
                // Streamer codec is null, try to find in encoders
                if (!removeFromEncoders(sessionContext)) {
                    // With no streamer codec, every encoder is scanned by session id instead.
                    return false;
                }
            }
        } finally {
            // Groups are published after every removal attempt, whether or not it succeeded.
            publishGroups();
        }

        return true;
    }

    @Override
    protected void publishGroups() {
        // Notify api
        StreamTranscodingGroupsParams params = new StreamTranscodingGroupsParams();

        // Proxy group
        TranscodingGroupParams proxyGroup = proxyDistributor.getParams();
        // The proxy params plus one entry per encoder form the report; equal encoder params
        // collapse into one entry of the HashSet.
        logger.info(id + " proxy - " + proxyDistributor.getParams());
        params.setProxyAudioGroup(proxyGroup);

        // Audio transcoding group
        Set<TranscodingGroupParams> audioGroups = new HashSet<>();
        for (DistributorInfo info : encoders.values()) {
            logger.info(id + " " + info.getParams());
            audioGroups.add(info.getParams());
        }
        params.setMediaSessionId(id);
        params.setAudioGroups(audioGroups);

        // Sent asynchronously as a StreamTranscodingGroupEvent using the REST config of the
        // WCSClient behind the client.
        ManagerApiConnection.instance().notifyApiAsync(((WCSClient) client).getClient().getRestClientConfig(),
                "StreamTranscodingGroupEvent", params, true);
    }

    /**
     * Remove subscriber from encoder groups
     *
     * @param sessionContext media session context
     * @return true if was removed
     */
    private boolean removeFromEncoders(SessionContext sessionContext) {
        // A linear scan that removes the session from the first group holding it.
        for (AudioDistributor distributor : encoders.values()) {
            if (distributor.getGroup().containsSession(sessionContext.getId())) {

                distributor.getGroup().removeSession(sessionContext.getId());

                // Stop distributor if all subscribers disconnected
                if (!distributor.isActive()) {
                    distributor.stop();

                    // The map entry is removed by the codec read back from the distributor's
                    // group.
                    encoders.remove(distributor.getGroup().getCodec());
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Get or create group fir the outbound codec
     *
     * @param outbound outbound codec
     * @return audio distributor
     */
    private synchronized AudioDistributor getOrCreateEncoder(AudioCodec outbound) {
        // Synchronized, so two callers asking for the same codec get one shared distributor rather
        // than two.
        if (encoders.containsKey(outbound)) {
            return encoders.get(outbound);
        }

        // Make encoder
        AudioDistributor audioDistributor = new AudioDistributor(id, client, proxyEnabled, outbound, false);

        encoders.put(outbound, audioDistributor);

        // Encoders start at creation, whereas the proxy starts lazily in processChunk.
        audioDistributor.start();

        // An AUDIO_ENCODER_CREATED event is sent, and the CDN is told a new audio profile with id
        // 0 is available for this codec.
        EventDispatcher.getInstance().dispatch(session.getMediaSession().getStream(),
                MediaEvent.AUDIO_ENCODER_CREATED, outbound);

        CdnService.getInstance().notifyProfileAvailable(session.getMediaSession(),
                new AudioStreamProfile(0L, outbound.getName(), outbound.getSampleRate(), outbound.getChannels()));

        return audioDistributor;
    }

    /**
     * Decode incoming media data to PCM.
     * Method stores PCM and delivers decoded data to mixers.
     *
     * @param chunk audio data chunk to decode
     * @return AudioDataChunk pcm
     */
    private AudioDataChunk transcode(AudioDataChunk chunk) {
        // The PCM writer must exist before the first decoded buffer is written below.
        initPcmWriter(chunk);

        // A null result skips all PCM consumers for this chunk and makes the method return null.
        byte[] pcmData = rtpDepacketizer.decode(chunk);

        if (pcmData != null) {
            pcmWriter.write(pcmData, chunk.timestamp);

            if (recorder != null) {
                try {
                    recorder.recordIncoming(pcmData, chunk.timestamp);
                } catch (IOException e) {
                    logger.warn("failed to write pcm to file");
                }
            }

            // The PCM chunk keeps the source codec, timestamp and sync, so downstream timing
            // matches the input.
            AudioDataChunk pcmChunk = new AudioDataChunk(chunk.codec, pcmData, chunk.timestamp, chunk.sync);

            // Deliver PCM to mixers
            deliverToMixers(pcmChunk, pcmData);

            // The sink receives the PCM after the mixers, in the same order for every chunk.
            audioSink.write(pcmChunk);

            return pcmChunk;
        } else {
            return null;
        }
    }

    private void initPcmWriter(AudioDataChunk chunk) {
        if (pcmWriter != null)
            return;
        String fileName = buildFileName(session);
        pcmWriter = new PcmWriter(fileName, AudioPayloadType.fromCodec(chunk.codec), chunk.codec.getChannels());
    }

    private String buildFileName(SessionContext session) {
        StringBuilder fileName = new StringBuilder();

        // The name is stream name and id, or caller, callee and id for a SIP call; with neither,
        // it is empty.
        String id = session.getMediaSession().getId();

        if (session.getMediaSession().getStream() != null) {
            fileName.append(session.getMediaSession().getStream().getName());

            fileName.append("-").append(id);

        } else if (session.getMediaSession().getSipCall() != null) {
            String caller = session.getMediaSession().getSipCall().getCaller();
            String callee = session.getMediaSession().getSipCall().getCallee();

            fileName.append(caller).append("-").append(callee);

            fileName.append("-").append(id);
        }

        return fileName.toString();
    }

    /**
     * Write decoded PCM to mixers.
     * Stereo is downmixed to mono when mixer output is mono. The chunk is delivered as is,
     * or split into frames by the frame buffer.
     *
     * @param pcmChunk AudioDataChunk with PCM
     * @param pcmData  byte array to create AudioDataChunk
     */
    private void deliverToMixers(AudioDataChunk pcmChunk, byte[] pcmData) {
        // Mixers get audio only when there are mixers and the session has a stream, whose name is
        // passed along.
        if (!mixers.isEmpty() && session.getMediaSession().getStream() != null) {
            String streamName = session.getMediaSession().getStream().getName();
            // The codec is cloned so downmixing, which sets channels to 1, leaves the codec of
            // pcmChunk that encoders receive untouched.
            AudioCodec codec = pcmChunk.codec.clone();
            byte[] pcm = pcmChunk.buffer.array();

            // Convert stereo to mono if outputChannels == 1
            if (outputChannels == 1 && codec.getChannels() == 2) {
                pcm = downmixToMono(codec, pcm);
            }

            // A lost packet with no PCM is replaced by 20 ms of silence at the codec's rate and
            // channel count, so mixers keep continuous timing.
            if (codec.getName().equals("lost-packet") && pcm.length == 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Add 20ms silence due to lost packet");
                }
                // Add 20 ms of silence for a lost packet
                pcm = AudioEncoder.createSilence(codec.getSampleRate(), codec.getChannels(), 20);
            }

            AudioDataChunk tempChunk = new AudioDataChunk(codec, pcm, pcmChunk.timestamp, pcmChunk.sync);

            // When this static check holds for the PCM and sample rate, the chunk goes to every
            // mixer as is; otherwise it is split into frames under mixLock.
            boolean isProgressive = FrameBuffer.isEmpty(pcm, codec.getSampleRate());

            if (isProgressive) {

                for (Mixer mixer : mixers) {
                    mixer.onAudio(getSourceId(), tempChunk, streamName);
                }

            } else {

                // Split data into frames and write them with a sequence of timestamps
                synchronized (mixLock) {

                    writeMixedFrames(tempChunk, pcm, streamName);

                }
            }
        }
    }

    private byte[] downmixToMono(AudioCodec codec, byte[] pcm) {
        // Only the cloned codec gets channels set to 1 to match the downmixed data.
        byte[] downmixedPcm = ChannelConverter.toMono(pcm);
        codec.setChannels(1);
        return downmixedPcm;
    }

    private void writeMixedFrames(AudioDataChunk chunk, byte[] data, String streamName) {
        // The buffer takes its starting timestamp, sync, rate and channels from the first chunk
        // that reaches it; later chunks are only appended.
        if (!frameBuffer.isInitialized()) {
            frameBuffer.init(chunk.timestamp, chunk.sync, chunk.codec.getSampleRate(), chunk.codec.getChannels());
        }

        // Copy data to frame buffer
        frameBuffer.add(data);

        // Write frames to mixers
        for (byte[] frameData = frameBuffer.next(); frameData != null; frameData = frameBuffer.next()) {
            // Each frame carries the buffer's running timestamp and sync rather than those of the
            // incoming chunk.
            AudioDataChunk frameChunk = new AudioDataChunk(chunk.codec, frameData, frameBuffer.getTimestamp(), frameBuffer.getSync());
            for (Mixer mixer : mixers) {
                mixer.onAudio(getSourceId(), frameChunk, streamName);
            }
        }
    }

    private void notifyInterceptors(AudioDataChunk chunk) {
        // Interceptors are called only when the session has a stream; the name passed to them is
        // the media session id.
        String streamName = "";
        if (session.getMediaSession().getStream() != null) {
            streamName = session.getMediaSession().getId();
            for (MediaWriter interceptor : mediaWriters) {
                interceptor.writeAudio(chunk, streamName);
            }
        }
    }

    @Override
    public void removeMixer(Mixer mixer) {
        super.removeMixer(mixer);
        synchronized (mixLock) {
            // Clearing under the lock drops leftover partial frames that were gathered while the
            // removed mixer was attached.
            frameBuffer.clear();
        }
    }

    /**
     * Check possibility to make a proxy audio. The proxy audio is marked and packets will be delivered
     * to player without decode
     *
     * @param streamerCodec audio codec of the streamer
     * @return available to make proxy audio or not
     */
    private boolean canPassThrough(AudioCodec streamerCodec) {
        // No pass-through is possible until the first chunk has fixed the player codec.
        if (playerCodec == null) {
            return false;
        }
        boolean disableProxyAac = Settings.DISABLE_STREAMING_PROXY_AAC.getValue();
        // Pass-through needs a non-trial license, no forced transcoding, an equal codec and no
        // DECODED_PCM_INTERCEPTOR setting, since that setting relies on decoded PCM.
        boolean canPass = !Server.licenseManager.getActivationData().getLicenseType().equalsIgnoreCase("trial")
                && !forceTranscoding && streamerCodec.equals(playerCodec) && Strings.isNullOrEmpty(Settings.DECODED_PCM_INTERCEPTOR.getValue());
        // AAC has two more limits: it never passes when DISABLE_STREAMING_PROXY_AAC is set, and a
        // stereo subscriber with a mono player codec is sent to an encoder.
        if (streamerCodec.getName().equals("mpeg4-generic")) {
            boolean lessChannels = false;
            if (playerCodec.getChannels() < streamerCodec.getChannels()) {
                lessChannels = true;
            }
            return canPass && !disableProxyAac && !lessChannels;
        }
        return canPass;
    }

    /**
     * Lists the proxy group and each encoder group, one per line, for debug logs and toString.
     */
    private String describeState() {
        StringBuilder sb = new StringBuilder();

        sb.append("GROUPS:\n");

        if (proxyDistributor != null) {
            sb.append(proxyDistributor.getGroup() + "\n");
        }

        for (AudioDistributor distributor : encoders.values()) {
            sb.append(distributor.getGroup() + "\n");
        }


        return sb.toString();
    }

    @Override
    public List<IAudioStreamProfile> getProfiles() {
        List<IAudioStreamProfile> profiles = new ArrayList<>();

        // The field is read once into a local so the null check and the reads below see the same
        // codec.
        AudioCodec playerCodec = this.playerCodec;
        if (playerCodec != null) {
            profiles.add(new AudioStreamProfile(0L, playerCodec.getName(), playerCodec.getSampleRate(), playerCodec.getChannels()));
        }

        // Profiles list the player codec first, then one per encoder codec, all with id 0.
        for (AudioCodec encoderCodec : encoders.keySet()) {
            profiles.add(new AudioStreamProfile(0L, encoderCodec.getName(), encoderCodec.getSampleRate(), encoderCodec.getChannels()));
        }

        return profiles;
    }

    @Override
    protected IAudioStreamProfile getProfile() {
        // Returns null until the first chunk has set the player codec.
        AudioCodec playerCodec = this.playerCodec;
        if (playerCodec != null) {
            return new AudioStreamProfile(0L, playerCodec.getName(), playerCodec.getSampleRate(), playerCodec.getChannels());
        }

        return null;
    }

            @Override
    public String toString() {
        // Shows id, running state and the group listing from describeState.
        return " AudioProcessor ID: " + id + "\n"
                + " running: " + running + "\n"
                + " " + describeState();
    }

}
