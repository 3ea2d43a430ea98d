/*
 * Serves low-latency HLS playlists for one stream and drives the engine session behind it. A
 * provider starts in NEW. The first playlist request is queued and calls release(), which starts
 * local playback or first asks a remote agent for a URL-based stream. startPlaying() creates the
 * LL-HLS writer and asks the engine to play. Later requests wait in waitingRequests until the
 * engine reports PLAYING through call(). A one-second timer then waits for the writer's playlist
 * and calls activate(), which answers the queue and makes the provider ACTIVE. Any failure, or a
 * STOPPED or FAILED status, goes to close(), which answers queued requests with not-found and
 * unregisters the provider from HLSStreamManager. Most state changes hold the provider monitor
 * because engine callbacks, timers and HTTP threads all reach this object.
 */
package com.norvanix.server.hls;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.media.output.hls.ll.playlist.Playlist;
import com.norvanix.media.output.hls.ll.writer.JavaLLHLSOutputWriter;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.hls.http.PlaylistRequest;
import com.norvanix.server.hls.http.PlaylistResponder;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.util.StreamConverter;
import com.norvanix.util.stream.StreamNames;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides streams via low latency HLS.
 */
public class LLHLSStreamProvider implements HLSStreamProvider {

    private static final Logger logger = LoggerFactory.getLogger("LLHLSStreamProvider");

    /**
     * Comma-separated fields left out of the playHLS REST call that checkAccess() makes through
     * getRestClientConfig().
     */
    private static final String restExcludedFields =
            "remoteMediaElementId,sdp,timeShift,published,hasVideo,hasAudio,status,record,width,height,bitrate," +
                    "minBitrate,maxBitrate,quality,parentMediaSessionId,createDate,endDate,history";
    private static String sdpTemplate =
            "v=0\r\n" +
                    "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
                    "c=IN IP4 0.0.0.0\r\n" +
                    "t=0 0\r\n" +
                    "a=sdplang:en\r\n" +
                    "m=video 0 RTP/AVP 112\r\n" +
                    "a=rtpmap:112 H264/90000\r\n" +
                    "a=fmtp:112 packetization-mode=1; profile-level-id=42001f\r\n" +
                    "a=recvonly\r\n" +
                    "m=audio 0 RTP/AVP 108 102 103\r\n" +
                    "a=rtpmap:108 mpeg4-generic/48000/2\r\n" +
                    "a=rtpmap:102 mpeg4-generic/32000/2\r\n" +
                    "a=rtpmap:103 mpeg4-generic/44100/2\r\n" +
                    "a=recvonly\r\n";

    static {
        // Read once at class load; the built-in SDP above is used when the "hls.sdp" config entry
        // is absent.
        sdpTemplate = Config.getInstance().readConfigAsString("hls.sdp", sdpTemplate);
    }

    private Stream streamInfo = new Stream();

    /**
     * Every engine operation (connection, availability check, play, writer hand-off, disconnect)
     * goes through this proxy, with this provider passed as the client.
     */
    private final WCS4Handler wcs4Handler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);

    /**
     * This list is guarded by the provider monitor. It is filled while state is NEW, INITIALIZING
     * or WAIT_IO, and drained by activate(), the writer's started() callback or close().
     */
    private final List<PlaylistRequest> waitingRequests = new ArrayList<>();

    /**
     * State of the provider
     */
    private ProviderState state = ProviderState.NEW;

    /**
     * Caches the decision for each ACL token: a present Optional means access was granted, an
     * empty one means it was denied. Entries expire HLS_AUTH_TOKEN_CACHE seconds after they are
     * written.
     */
    private final Cache<String, Optional<LLHLSStreamProvider>> authCache;
    /**
     * Volatile because HLSStreamManager's sweep thread reads it without taking the provider
     * monitor.
     */
    private volatile long lastAccessTime = System.currentTimeMillis();
    /**
     * Null until createWriter() runs; sendPlaylists() and the IO timer dereference it, so they may
     * only run after startPlaying() has created the writer.
     */
    private Playlist playlist;
    private Timer ioTimer;

    @Override
    public void handleRequest(MessageEvent e) {
        PlaylistRequest f = new PlaylistRequest(e);
        // Delta requests get the delta playlist only in ACTIVE; if they are queued, they are
        // answered later with the full playlist, because the queue is always drained with delta
        // set to false.
        if (f.isDelta()) {
            handleDeltaPlaylistRequest(f);
        } else {
            handlePlaylistRequest(f);
        }
    }

    /**
     * Per state: NEW queues the request and starts the stream, INITIALIZING and WAIT_IO only queue
     * it, ACTIVE answers at once, and CLOSED sends a closed response.
     */
    public synchronized void handlePlaylistRequest(PlaylistRequest f) {
        touch();
        switch (state) {
            case NEW: {
                // The request is queued before release(). If release() fails and shuts the provider
                // down, close() still finds this request and answers it with not-found.
                waitingRequests.add(f);
                release();
                break;
            }

            case INITIALIZING:
            case WAIT_IO:
                waitingRequests.add(f);
                break;

            case ACTIVE:
                sendPlaylistTo(f, false);
                break;

            case CLOSED:
                if (logger.isDebugEnabled()) logger.debug("Received request for " + getStreamName() + " in closed state!");
                PlaylistResponder.sendClosed(f);
                break;
        }
    }

    public synchronized void handleDeltaPlaylistRequest(PlaylistRequest f) {
        touch();
        switch (state) {
            case NEW: {
                waitingRequests.add(f);
                release();
                break;
            }

            case INITIALIZING:
            case WAIT_IO:
                waitingRequests.add(f);
                break;

            case ACTIVE:
                sendPlaylistTo(f, true);
                break;

            case CLOSED:
                if (logger.isDebugEnabled()) logger.debug("Received request for " + getStreamName() + " in closed state!");
                PlaylistResponder.sendClosed(f);
                break;
        }
    }

    public void onMessageWritten(MessageEvent e) {

    }

    public void onMessageReceived(MessageEvent e) {

    }

    @Override
    public synchronized ProviderState getState() {
        return state;
    }

    /**
     * Calls startPlaying() when the stream is available locally or the name is not URL-based, and
     * asks a remote agent otherwise. The first check passes skipShutdown so that a miss does not
     * close the provider. For example, an unavailable non-URL name still reaches startPlaying(),
     * whose second check closes the provider; an unavailable URL-based name goes to
     * connectToRemote().
     */
    @Override
    public synchronized void release() {
        if (checkStreamAvailable(true) || !HLSStreamProvider.isUrlBased(streamInfo.getName())) {
            startPlaying();
            return;
        }
        try {
            connectToRemote(streamInfo.getName());
        } catch (Exception e) {
            logger.error("Failed to init HLS stream", e);
            // close() answers the request that handlePlaylistRequest queued before this call, so
            // the client is not left waiting.
            close();
        }
    }

    /**
     * Starts playing the stream if it is available
     */
    public synchronized void startPlaying() {
        if (logger.isDebugEnabled()) logger.debug("Init provider " + getStreamName() + " state " + getState());
        // A second call, for example from the agent callback after release() has already begun
        // playback, is ignored unless state is still NEW. A missing stream at this point shuts the
        // provider down.
        if (!checkStreamAvailable(false) || !state.equals(ProviderState.NEW)) {
            return;
        }
        // State becomes INITIALIZING before the writer exists, so requests that arrive meanwhile
        // only queue. The SDP must be set before playStream(), and the engine answers later with a
        // PLAYING status in call().
        state = ProviderState.INITIALIZING;
        createWriter(buildStreamInfo());
        streamInfo.setSdp(sdpTemplate);
        wcs4Handler.playStream(this, streamInfo);
        // Start of the IO wait; activate() measures initialization time from here.
        initStartTime = System.currentTimeMillis();
    }

    /**
     * Returns false both when the engine reports the stream unavailable and when the check throws.
     * With skipShutdown false, either case also closes the provider.
     */
    private boolean checkStreamAvailable(boolean skipShutdown) {
        // Check if stream is available
        try {
            if (!wcs4Handler.availableStream(this, streamInfo)) {
                throw new StreamNotFoundException("Stream not available, provider " + getStreamName());
            }
            return true;
        } catch (Exception e) {
            logger.info("Failed to check stream " + e.getMessage());
            if (logger.isDebugEnabled()) logger.debug(e.getMessage(), e);
            if (!skipShutdown) close();
            return false;
        }
    }

    /**
     * Asks a remote agent for the stream unless an agent for it is already registered.
     * When the stream is ready invokes {@link #startPlaying()}, shuts the provider down otherwise
     * @param streamName Stream name or session name
     * @throws Exception when failed to connect to remote
     */
    public void connectToRemote(String streamName) throws Exception {
        // Connect to remote using the stream name as key and name
        AgentFilter filter = new AgentFilter(streamName, streamName, streamName);
        // An agent already registered for this filter is reused, and playback starts at once
        // without waiting for a callback.
        if (AgentFactory.isRegistered(filter)) {
            if (logger.isDebugEnabled()) logger.debug("Agent " + streamName + " already exist");
            startPlaying();
            return;
        }
        AgentFactory.play(filter, new AgentListener() {
            @Override
            public void onReadyToPlay(Agent remoteStreamAgent, String playUrl) {
                // Runs on the scheduler with no delay instead of on the agent's callback thread.
                // startPlaying() still takes the provider monitor there.
                TaskScheduler.schedule(() -> {
                    remoteStreamAgent.play();
                    startPlaying();
                }, 0L);
            }

            @Override
            public void onNotFound(String name) {
                logger.warn("Stream " + name + " not found");
                close();
            }

            @Override
            public void onConnectionFailed() {
                logger.warn("Failed to connect to " + streamName);
                close();
            }

            @Override
            public void onPlayFailed(String cause) {
                logger.error("Failed to play stream " + baseName + ", cause " + cause);
                close();
            }

            @Override
            public void onShutdown() {
                close();
            }
        });
    }

    /**
     * Sanitized request name; it builds the client id and timer name, and is the stream name for
     * names that are not URL-based.
     */
    private final String baseName;

    /**
     * The media session id joins a random UUID with the client id, e.g. baseName "cam1" gives
     * "<uuid>-cam1-HLS". The engine connection is made here, so when HLSStreamManager creates the
     * provider it happens inside computeIfAbsent.
     */
    public LLHLSStreamProvider(String streamName) {
        this.baseName = HLSStreamProvider.sanitizeName(streamName);
        String name = StreamNames.parse(streamName);
        this.streamInfo.setName(name);
        streamInfo.setMediaSessionId(UUID.randomUUID() + "-" + getClientId());
        streamInfo.setMediaProvider("HLS");
        streamInfo.setMediaType("push");
        connectToServer();
        authCache = CacheBuilder.newBuilder()
                .softValues()
                .expireAfterWrite(Settings.HLS_AUTH_TOKEN_CACHE.getValue().intValue(), TimeUnit.SECONDS)
                .build();
        if (logger.isDebugEnabled()) logger.debug("Created provider " + getStreamName() + " stream name " + name);
    }

    /**
     * The result is used only to size the writer's video. A stream with a CDN route takes width
     * and height from its profile, and only when the profile has video; otherwise the published
     * session's stream is used whole.
     */
    private Stream buildStreamInfo() {
        Stream ret = new Stream();
        if (CdnService.getInstance().hasRoute(streamInfo.getName())) {
            Profile profile = (Profile) CdnService.getInstance().getStreamProfile(streamInfo.getName());
            if (logger.isDebugEnabled()) logger.debug("CDN stream profile " + profile);
            if (profile.getVideo() != null) {
                ret.setWidth(profile.getVideo().getWidth());
                ret.setHeight(profile.getVideo().getHeight());
            }
        } else {
            ret = SessionManager.getInstance().findPublishedByStreamName(streamInfo.getName()).getStream();
        }
        if (logger.isDebugEnabled()) logger.debug("Provider " + getStreamName() + " feeding stream " + ret);
        return ret;
    }

    /**
     * Registers this provider with the engine as an HLS client at the configured player size,
     * tagged with this node's ACL id under the configured property name.
     */
    private void connectToServer() {
        Connection connection = new Connection();
        List<String> mediaProviders = new ArrayList<>();
        mediaProviders.add("HLS");
        connection.setMediaProviders(mediaProviders);
        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
        connection.setWidth(Settings.HLS_PLAYER_WIDTH.getValue());
        connection.setHeight(Settings.HLS_PLAYER_HEIGHT.getValue());
        connection.setCustom(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), CdnService.getInstance().getAclNodeId());
        wcs4Handler.connection(this, connection);
        logger.info("HLS connected to server, id:" + getClientId());
    }

    private void sendPlaylistTo(PlaylistRequest f, boolean delta) {
        List<PlaylistRequest> list = new ArrayList<>();
        list.add(f);
        sendPlaylists(list, delta);
    }

    /**
     * The playlist is encoded once and the same bytes go to every request. A failed send is logged
     * and does not stop the others. When the writer has no playlist yet, each request gets
     * not-found.
     */
    private synchronized void sendPlaylists(List<PlaylistRequest> list, boolean delta) {
        touch();
        String playlist = null;
        if (delta) {
            playlist = this.playlist.getDeltaPlaylist();
        } else {
            playlist = this.playlist.getPlaylist();
        }
        if (playlist != null) {
            if (logger.isDebugEnabled()) logger.debug("Found requested stream playlist " + playlist);
            // Prepare playlist as body
            byte[] body = playlist.getBytes(StandardCharsets.UTF_8);
            // Serving playlist
            for (PlaylistRequest f : list) {
                try {
                    PlaylistResponder.sendPlaylist(f, "application/vnd.apple.mpegurl", body);
                } catch (Throwable e) {
                    logger.error("Failed to provide stream to " + f.getEvent().getRemoteAddress() + " provider " + getStreamName(), e);
                }
            }
            return;
        }
        // Send 404 playlist not exists
        for (PlaylistRequest f : new ArrayList<>(list)) {
            PlaylistResponder.sendNotFound(f);
        }
        logger.error("Playlist doesn't exist!, provider " + getStreamName() + " stream " + streamInfo.getName());
    }

    @Override
    public synchronized void call(String methodName, Object... parameters) {
        if (logger.isDebugEnabled()) logger.debug("Provider " + getStreamName() + " received message from engine " + methodName);
        if ("notifyStreamStatusEvent".equals(methodName)) {
            TransferObject tObject = (TransferObject) parameters[0];
            Stream stream = StreamConverter.toStream(tObject);
            // streamInfo is replaced by each status event. Later getStreamName() and
            // streamInfo.getName() calls see the engine's values, not the ones set in the
            // constructor.
            streamInfo = stream;
            logger.info("Provider " + getStreamName() + " notifyStreamStatusEvent: " + stream);
            switch (stream.getStatus()) {
                case PLAYING: {
                    // Only the first PLAYING seen in INITIALIZING attaches the writer and starts
                    // the IO timer; later PLAYING events change nothing.
                    if (state == ProviderState.INITIALIZING) {
                        // The writer may already be running when the preloader setting started it
                        // in createWriter().
                        if (!writer.isStarted()) {
                            writer.start();
                        }
                        if (!wcs4Handler.setHLSOutputWriter(this, stream, writer)) {
                            logger.error("Provider " + getStreamName() + " failed to set writer");
                        }
                        // Send playlist to all waiting requests when IO ready
                        ioTimer = new Timer(baseName + "-HLS-IO");
                        // The first check runs after 1 s and then every 1 s. The provider becomes
                        // ACTIVE on the first tick that finds a playlist, and the task stops if
                        // the provider closed first.
                        ioTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (logger.isDebugEnabled()) logger.debug("Provider " + getStreamName() + " check stream io");
                                if (playlist.getPlaylist() != null) {
                                    activate();
                                    cancel();
                                    ioTimer.cancel();
                                } else {
                                    if (getState() == ProviderState.CLOSED) {
                                        logger.warn("Provider " + getStreamName() + " closed before IO");
                                        cancel();
                                    }
                                }
                            }
                        }, 1000, 1000);
                    }
                    break;
                }
                case FAILED:
                case STOPPED: {
                    close();
                    break;
                }
            }
        }
        if ("notifyVideoFormat".equals(methodName)) {
            TransferObject tObject = (TransferObject) parameters[0];
            int streamerVideoWidth = tObject.getInteger("streamerVideoWidth");
            int streamerVideoHeight = tObject.getInteger("streamerVideoHeight");
            // Only streamInfo changes here; the writer keeps the size it was created with.
            streamInfo.setWidth(streamerVideoWidth);
            streamInfo.setHeight(streamerVideoHeight);
        }
    }

    private JavaLLHLSOutputWriter writer;
    private Map<IVideoStreamProfile, IFFHLSOutputWriter> writers = new HashMap<>();

    /**
     * Files go under HLS_DIR in a folder named after the normalized stream name, with a playlist
     * file of the same name. For example, a normalized name "cam1" gives <HLS_DIR>/cam1/cam1 after
     * Config.getFullPath().
     */
    private void createWriter(Stream s) {
        if (logger.isDebugEnabled()) logger.debug("Create writer, provider " + getStreamName());
        String sanitizedPath = HLSStreamProvider.normalizeName(streamInfo.getName(), false);
        String hlsDir = Config.getFullPath(Settings.HLS_DIR.getValue() + "/" + sanitizedPath + "/");
        File hlsDirFile = new File(hlsDir);
        hlsDirFile.mkdirs();
        String playlistFile = hlsDir + sanitizedPath;
        VideoCodec videoCodec = new VideoCodec();
        VideoConfig videoConfig = new VideoConfig(videoCodec);
        videoConfig.setWidth(s.getWidth());
        videoConfig.setHeight(s.getHeight());
        writer = new JavaLLHLSOutputWriter(new MockMediaClient(streamInfo.getName() + "-HLS"), playlistFile, streamInfo.getMediaSessionId(),
                null, videoConfig, new FFOutputWriterListener() {
            @Override
            public void initFailed(FFInitException e) {
                logger.error("HLS init failed, provider " + getStreamName(), e);
            }

            @Override
            public void writeFailed(WriteException e) {
                logger.error("HLS write failed, provider " + getStreamName(), e);
            }

            @Override
            public void started() {
                if (logger.isDebugEnabled()) logger.debug("Writer started, provider " + getStreamName());
                // Serve all currently waiting requests when the writer has started
                sendPlaylists(waitingRequests, false);
                waitingRequests.clear();
            }
        });
        // A single writer is registered under a default profile, so getOutputWriters() always has
        // exactly one entry once the writer is created.
        writers.put(new VideoStreamProfile(), writer);
        playlist = writer.getPlaylist();
        // With the preloader on, the writer starts here, before the engine plays; otherwise the
        // PLAYING status starts it.
        if (Settings.HLS_PRELOADER_ENABLED.getValue()) {
            writer.start();
        }
        if (logger.isDebugEnabled()) logger.debug("Writer created, provider " + getStreamName());
    }

    /**
     * Each request and each playlist send refreshes this time, which HLSStreamManager compares
     * with its provider timeout.
     */
    @Override
    public void touch() {
        this.lastAccessTime = System.currentTimeMillis();
    }

    @Override
    public long getLastAccessTime() {
        return lastAccessTime;
    }

    /**
     * The finally block runs even if answering queued requests fails. It waits for the engine
     * disconnect to finish through get(), then marks the provider CLOSED, unregisters it and stops
     * the writer only if it was started. A second call repeats the disconnect and removal but
     * skips the request loop, since state is then CLOSED.
     */
    @Override
    public synchronized void close() {
        if (logger.isDebugEnabled()) logger.debug("Shutdown HLS provider " + getStreamName() + ", stream " + streamInfo.getName() + ", state " + state);
        try {
            switch (state) {
                case NEW:
                case INITIALIZING:
                case WAIT_IO:
                    for (PlaylistRequest f : waitingRequests) {
                        try {
                            PlaylistResponder.sendNotFound(f);
                        } catch (Throwable e) {
                            logger.error("Failed to notify resource not found, client " +
                                    f.getEvent().getRemoteAddress(), e);
                        }
                    }
                    waitingRequests.clear();
                    break;
            }
        } finally {
            try {
                if (wcs4Handler != null) {
                    wcs4Handler.disconnect(this, "Normal disconnect").get();
                }
            } catch (Throwable e) {
                logger.error("Failed to disconnect HLSProvider " + getClientId(), e);
            }
            state = ProviderState.CLOSED;
            // Removal from the manager is keyed by getStreamName(), which depends on the current
            // streamInfo name.
            HLSStreamManager.getInstance().removeProvider(this);
            if (writer != null && writer.isStarted()) {
                if (logger.isDebugEnabled()) logger.debug("Provider " + getStreamName() + " shutdown HLS writer");
                writer.shutdown();
            }
        }
    }

    @Override
    public Map<IVideoStreamProfile, IFFHLSOutputWriter> getOutputWriters() {
        return writers;
    }

    /**
     * Zero until startPlaying() records when playback was requested.
     */
    private long initStartTime = 0;

    /**
     * Called from the IO timer thread and synchronized with request handling, so no request can be
     * queued between draining the list and switching to ACTIVE. The warning reports whole seconds,
     * e.g. 12500 ms logs "12 s".
     */
    private synchronized void activate() {
        if (System.currentTimeMillis() - initStartTime > 10000) {
            logger.warn("Too long IO HLS initialization for " + getStreamName() + ", initialized in " + (System.currentTimeMillis() - initStartTime) / 1000 + " s");
        }
        if (!waitingRequests.isEmpty()) {
            if (logger.isDebugEnabled()) logger.debug("IO ready, provide stream to waiting list, size " + waitingRequests.size() + " , initialized in " + (System.currentTimeMillis() - initStartTime) + " ms");
            sendPlaylists(waitingRequests, false);
        }
        waitingRequests.clear();
        state = ProviderState.ACTIVE;
    }

    @Override
    public JavaHLSOutputWriter getHlsWriter() {
        return null;
    }

    @Override
    public IFFHLSOutputWriter getOutputWriter(String mediaFile) {
        return writer;
    }

    /**
     * URL-based names are returned as they stand in streamInfo, which status events may replace;
     * other names return the sanitized baseName.
     */
    @Override
    public String getStreamName() {
        if (HLSStreamProvider.isUrlBased(streamInfo.getName())) {
            return streamInfo.getName();
        }
        return baseName;
    }

    @Override
    public Stream getStream2() {
        return streamInfo;
    }

    @Override
    public int getSessionId() {
        return waitingRequests.size();
    }

    @Override
    public void binaryCall(byte[] bytes) {

    }

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String pageUrl) {

    }

    @Override
    public String getClientId() {
        return baseName + "-HLS";
    }

    @Override
    public void setClientId(String clientId) {

    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void disconnect(int connectionStatus, String description) {

    }

    @Override
    public String getAppKey() {
        return "defaultApp";
    }

    @Override
    public void setAppKey(String appKey) {

    }

    /**
     * A new map is built on each call. Both status events share one NOTIFY config, and playHLS
     * gets its own config with the excluded fields.
     */
    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        Map<String, RestMethodConfig> ret = new HashMap<>();
        RestMethodConfig methodConfig = new RestMethodConfig();
        methodConfig.setRestPolicy(RestPolicy.NOTIFY);
        ret.put("ConnectionStatusEvent", methodConfig);
        ret.put("StreamStatusEvent", methodConfig);
        RestMethodConfig authMethodConfig = new RestMethodConfig();
        authMethodConfig.setRestPolicy(RestPolicy.NOTIFY);
        authMethodConfig.setRestExclude(restExcludedFields);
        ret.put("playHLS", authMethodConfig);
        return ret;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {

    }

    /**
     * Stamps the context with this provider's app key and client id; checkAccess() then overrides
     * the session id and app key with the caller's values.
     */
    @Override
    public <T extends IContext> T injectRestContext(T context) {
        context.setAppKey(getAppKey());
        context.setSessionId(getClientId());
        return context;
    }

    @Override
    public WCS4Handler getWcs4Handler() {
        return wcs4Handler;
    }

    @Override
    public boolean checkAuth(String hash, String clientChannelId) {
        return checkAccess(getAppKey(), hash, clientChannelId);
    }

    /**
     * A cached answer, allow or deny, is reused until it expires. Otherwise a copy of streamInfo
     * carries the token in its "custom" map under the configured ACL property, and the playHLS
     * REST call decides: a non-null result allows. A null result or any exception caches a denial,
     * e.g. a token refused once stays refused for the cache period.
     */
    public boolean checkAccess(String appKey, String aclToken, String sessionId) {
        Optional<LLHLSStreamProvider> provider = authCache.getIfPresent(aclToken);
        if (provider != null) return provider.isPresent();
        try {
            Stream stream = streamInfo.clone();
            Map<String, Object> custom = new HashMap<>();
            custom.put(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), aclToken);
            stream.setCustom("custom", custom);
            injectRestContext(stream);
            stream.setSessionId(sessionId);
            stream.setAppKey(appKey);
            if (ManagerApiConnection.instance().getApiMethodResult(getRestClientConfig(), "playHLS", stream, true) != null) {
                authCache.put(aclToken, Optional.of(this));
                return true;
            } else {
                authCache.put(aclToken, Optional.empty());
            }
        } catch (Throwable e) {
            if (logger.isDebugEnabled()) logger.warn(e.getMessage(), e);
            authCache.put(aclToken, Optional.empty());
        }
        return false;
    }
}
