/*
 * Serves one HLS stream to HTTP clients by acting as a client of the media engine: the constructor
 * registers a connection through a proxied WCS4Handler, the first request triggers release, and
 * startPlaying asks the engine to play the stream into a JavaHLSOutputWriter. Requests arriving
 * before the playlist exists are queued in pendingEvents under the provider lock, and the state
 * moves from NEW through INITIALIZING to ACTIVE. Engine callbacks arrive through call: PLAYING
 * attaches the writer and starts a one-second IO poll that activates the provider once the
 * playlist has data, while STOPPED or FAILED close it. checkAuth validates tokens through a
 * playHLS REST call and caches the outcome.
 */
package com.norvanix.server.hls;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.media.output.hls.playlist.Playlist;
import com.norvanix.media.session.MediaSessionImpl;
import com.norvanix.media.session.SessionManager;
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
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.util.AmfConverter;
import com.norvanix.util.url.UrlCodec;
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
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WCS stream provider for HTTP live stream
 */
public class DefaultHLSStreamProvider implements HLSStreamProvider {

    private static final Logger logger = LoggerFactory.getLogger("HLSStreamProvider");

    /**
     * Provider key
     */
    private final String providerKey;

    /**
     * HLS stream
     */
    private Stream stream = new Stream();

    /**
     * Requests waiting for activation
     */
    private final List<MessageEvent> pendingEvents = new ArrayList<>();

    /**
     * Current state
     */
    private ProviderState state = ProviderState.NEW;

    /**
     * Cached stream playlist
     */
    private Playlist playlist;

    /**
     * Stream playlist writer
     */
    private JavaHLSOutputWriter writer;
    /**
     * Holds the single writer created by createWriter, keyed by a new default VideoStreamProfile,
     * and is returned as is by getOutputWriters.
     */
    private Map<IVideoStreamProfile, IFFHLSOutputWriter> writers = new HashMap<>();

    /**
     * Time of provider initialization start
     */
    private long initStartTime = 0;

    /**
     * Last request time
     */
    private volatile long lastActivity = System.currentTimeMillis();

    /**
     * IO thread
     */
    private Timer ioTimer;

    /**
     * Provider handler
     */
    private final WCS4Handler handler;

    /**
     * Stream fields excluded from the playHLS REST request
     */
    private static final String streamFieldNames = "remoteMediaElementId,sdp,timeShift,published,hasVideo,hasAudio,status,record,width,height,bitrate,minBitrate,maxBitrate,quality,parentMediaSessionId,createDate,endDate,history";

    /**
     * Session description, client sends to the engine
     */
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
        // Configured session description overrides the default one
        sdpTemplate = Config.getInstance().readConfigAsString("hls.sdp", sdpTemplate);
    }

    /**
     * Cache of auth tokens
     */
    private final Cache<String, Optional<DefaultHLSStreamProvider>> authCache;

    /**
     * Create provider
     * @param streamName stream name
     */
    public DefaultHLSStreamProvider(String streamName) {
        // The handler is the proxy from MediaHandlerProxyCreator, not the raw instance, and it
        // must exist before connectToServer runs below.
        this.handler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
        // The sanitized key names the provider, its client id and the IO timer thread, while the
        // stream carries the URL-decoded name.
        providerKey = HLSStreamProvider.sanitizeName(streamName);
        String decodedStreamName = UrlCodec.decode(streamName);
        stream.setName(decodedStreamName);
        // The session id joins a random UUID with getClientId, so it depends on providerKey having
        // been set on the line above.
        stream.setMediaSessionId(UUID.randomUUID() + "-" + getClientId());
        stream.setMediaProvider("HLS");
        stream.setMediaType("push");

        connectToServer();

        // Soft values let the collector drop entries under memory pressure; entries also expire
        // the configured number of seconds after they are written.
        authCache = CacheBuilder.newBuilder().softValues()
            .expireAfterWrite(Settings.HLS_AUTH_TOKEN_CACHE.getValue(), TimeUnit.SECONDS).build();

        if (logger.isDebugEnabled()) {
            logger.debug("Created provider " + getStreamName() + " stream name " + decodedStreamName);
        }
    }

    @Override
    public synchronized void handleRequest(MessageEvent request) {
        touch();

        switch (state) {
            case NEW: {
                // Queued requests are answered later by activate or by the writer's started
                // callback, or get a not-found response from close.
                pendingEvents.add(request);
                // Only the first request calls release; later ones, including those arriving while
                // an agent is still connecting, are just queued.
                if (pendingEvents.size() == 1) {
                    release();
                }
                break;
            }
            case INITIALIZING: {
                pendingEvents.add(request);
                break;
            }
            case WAIT_IO: {
                pendingEvents.add(request);
                break;
            }
            case ACTIVE: {
                respond(request);
                break;
            }
            case CLOSED: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Received request for " + getStreamName() + " in closed state!");
                }
                // A closed provider answers with a server error and does not queue the request.
                HLSServerHandler.sendServerError(request);
            }
        }
    }

    @Override
    public synchronized ProviderState getState() {
        return state;
    }

    @Override
    public synchronized void release() {
        // checkStreamAvailable(true) only reports failure without closing; if the stream is
        // unavailable and the name is not URL-based, startPlaying still runs and repeats the check
        // with closing enabled. Only a URL-based name that is not yet available goes through an
        // agent.
        if (checkStreamAvailable(true) || !HLSStreamProvider.isUrlBased(stream.getName())) {
            startPlaying();
        } else {
            try {
                connectToSource(stream.getName());
            } catch (Exception e) {
                logger.error("Failed to init HLS stream", e);
                // Any exception from agent setup closes the provider, which answers every queued
                // request with not found.
                this.close();
            }
        }
    }

    /**
     * Start playing stream and creating playlist
     */
    public synchronized void startPlaying() {
        if (logger.isDebugEnabled()) {
            logger.debug("Init provider " + getStreamName() + " state " + this.getState());
        }

        // Repeated calls do nothing once the state has left NEW, so the agent callback and a
        // direct call cannot start playback twice; an unavailable stream closes the provider here.
        if (checkStreamAvailable(false) && state.equals(ProviderState.NEW)) {
            state = ProviderState.INITIALIZING;
            // The writer must exist before playStream, because the PLAYING notification in call
            // uses writer and its playlist.
            createWriter(buildStreamInfo());
            stream.setSdp(sdpTemplate);
            handler.playStream(this, stream);
            // Recorded after playStream returns; activate compares against it to warn about slow
            // IO start.
            initStartTime = System.currentTimeMillis();
        }
    }

    private boolean checkStreamAvailable(boolean closeHlsOnAvailable) {
        try {
            // A false answer is turned into an exception so that both a negative answer and a
            // failing call take the same catch path.
            if (!handler.availableStream(this, stream)) {
                throw new StreamNotFoundException("Stream not available, provider " + getStreamName());
            }
        } catch (Exception e) {
            logger.info("Failed to check stream " + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
            // With closeHlsOnAvailable false the failure also closes the provider; with true the
            // caller only gets false and decides what to do.
            if (!closeHlsOnAvailable) {
                this.close();
            }
            return false;
        }

        return true;
    }

    public void connectToSource(final String streamName) throws Exception {
        // The stream name fills all three filter fields, and the same filter is used for the
        // registration check and for play.
        AgentFilter agentFilter = new AgentFilter(streamName, streamName, streamName);
        if (AgentFactory.isRegistered(agentFilter)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Agent " + streamName + " already exist");
            }
            // An agent already registered for this name means the stream should be reachable
            // locally, so playback starts directly.
            startPlaying();
            return;
        }

        AgentFactory.play(agentFilter, new AgentListener() {
            @Override
            public void onReadyToPlay(Agent agent, String localStreamName) {
                // Playback runs as a scheduled task rather than inside the listener callback;
                // agent.play comes before startPlaying, which then checks the stream is available.
                TaskScheduler.schedule(() -> {
                    agent.play();
                    startPlaying();
                }, 0);
            }

            @Override
            public void onNotFound(String stream) {
                logger.warn("Stream " + stream + " not found");
                // Every failure path of the agent closes the whole provider, ending any queued
                // requests with not found.
                DefaultHLSStreamProvider.this.close();
            }

            @Override
            public void onConnectionFailed() {
                logger.warn("Failed to connect to " + streamName);
                DefaultHLSStreamProvider.this.close();
            }

            @Override
            public void onPlayFailed(String cause) {
                logger.error("Failed to play stream " + providerKey + ", cause " + cause);
                DefaultHLSStreamProvider.this.close();
            }

            @Override
            public void onShutdown() {
                DefaultHLSStreamProvider.this.close();
            }
        });
    }

    private Stream buildStreamInfo() {
        Stream streamToSend = new Stream();
        // CDN-routed streams only contribute width and height from their video profile; a profile
        // without video leaves the returned stream empty.
        if (CdnService.getInstance().hasRoute(stream.getName())) {
            Profile profile = (Profile) CdnService.getInstance().getStreamProfile(stream.getName());
            if (logger.isDebugEnabled()) {
                logger.debug("CDN stream profile " + profile);
            }
            if (profile.getVideo() != null) {
                streamToSend.setWidth(profile.getVideo().getWidth());
                streamToSend.setHeight(profile.getVideo().getHeight());
            }
        } else {
            // Without a CDN route the stream is taken from the locally published media session
            // with this name.
            streamToSend = ((MediaSessionImpl)SessionManager.getInstance().findPublishedByStreamName(stream.getName())).getStream();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Provider " + getStreamName() + " feeding stream " + streamToSend);
        }

        return streamToSend;
    }

    /**
     * Connect to engine server
     */
    private void connectToServer() {
        Connection connection = new Connection();

        List<String> providers = new ArrayList<String>();
        providers.add("HLS");
        connection.setMediaProviders(providers);
        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
        connection.setWidth(Settings.HLS_PLAYER_WIDTH.getValue());
        connection.setHeight(Settings.HLS_PLAYER_HEIGHT.getValue());
        // The ACL node id is passed as a custom connection property under the configured ACL
        // property name.
        connection.setCustom(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), CdnService.getInstance().getAclNodeId());

        // The connection is registered with the engine through the handler proxy and is later
        // ended by close through handler.disconnect.
        handler.connection(this, connection);

        logger.info("HLS connected to server, id:" + getClientId());
    }

    /**
     * Return encoded stream to the client
     * @param request request
     */
    private void respond(MessageEvent request) {
        List<MessageEvent> requestToRespond = new ArrayList<>();
        requestToRespond.add(request);
        sendPlaylist(requestToRespond);
    }

    /**
     * Sending stream to the client
     * @param requestsToRespond list of requests
     */
    private synchronized void sendPlaylist(List<MessageEvent> requestsToRespond) {
        touch();

        // The playlist is the one cached from the writer in createWriter; a null text means no
        // segments are available yet.
        String playlistData = playlist.getPlaylist();
        if (playlistData != null) {

            if (logger.isDebugEnabled()) {
                logger.debug("Found requested stream playlist " + playlistData);
            }
            // The playlist text is encoded once and the same bytes are sent to every waiting
            // request.
            byte[] data = playlistData.getBytes(StandardCharsets.UTF_8);
            for (MessageEvent event : requestsToRespond) {
                try {
                    HttpRequest request = (HttpRequest) event.getMessage();
                    // The last argument asks sendBytes to close the channel only for requests that
                    // are not keep-alive.
                    HLSServerHandler.sendBytes(event, "application/x-mpegURL", data, !HLSServerHandler.isKeepAlive(request));

                    // If connection is keep-alive we must keep it open as long as it available
                    if (HLSServerHandler.isKeepAlive(request)) {
                        // Keep-alive channels are handed to HLSStreamManager wrapped in a
                        // ChannelHolder so they stay tracked after this response.
                        ChannelHolder holder = new ChannelHolder(event.getChannel());
                        HLSStreamManager.getInstance().addChannel(holder);
                    }
                } catch (Throwable e) {
                    logger.error("Failed to provide stream to " + event.getRemoteAddress() + " provider " + getStreamName(), e);
                }
            }
        } else {
            // Without playlist data each waiting request is answered with not found.
            new ArrayList<>(requestsToRespond).forEach(HLSServerHandler::sendNotFound);
            logger.error("Playlist doesn't exist!, provider "  + getStreamName() + " stream " + stream.getName());
        }
    }

    /**
     * Call received from the engine
     * @param command command
     * @param arguments command arguments
     */
    @Override
    public synchronized void call(String command, Object... arguments) {
        if (logger.isDebugEnabled()) {
            logger.debug("Provider " + getStreamName() + " received message from engine " + command);
        }

        if ("notifyStreamStatusEvent".equals(command)) {
            // The engine's status event replaces the provider's stream object, so later reads such
            // as getStreamName and close use the notified stream.
            Stream notifiedStream = AmfConverter.toStream((TransferObject) arguments[0]);
            stream = notifiedStream;
            logger.info("Provider " + getStreamName() + " notifyStreamStatusEvent: " + notifiedStream);
            switch (notifiedStream.getStatus()) {
                case PLAYING:
                    // Only the first PLAYING while INITIALIZING wires the writer; a PLAYING in any
                    // other state changes only the stored stream.
                    if (state == ProviderState.INITIALIZING) {
                        // The writer may already be running when the preloader setting started it
                        // in createWriter.
                        if (!writer.isStarted()) {
                            writer.start();
                        }
                        if (!handler.setHLSOutputWriter(this, notifiedStream, writer)) {
                            logger.error("Provider " + getStreamName() + " failed to set writer");
                        }
                        // The timer thread is named from providerKey; its task starts after one
                        // second and repeats every second until it cancels itself.
                        ioTimer = new Timer(providerKey + "-HLS-IO");
                        ioTimer.scheduleAtFixedRate(new TimerTask() {
                            public void run() {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Provider " + getStreamName() + " check stream io");
                                }
                                // Once the playlist has data the provider activates and the timer
                                // stops; if the provider has closed first, the timer stops without
                                // activating.
                                if (playlist.getPlaylist() != null) {
                                    activate();
                                    cancel();
                                    ioTimer.cancel();
                                } else if (getState() == ProviderState.CLOSED) {
                                    logger.warn("Provider " + getStreamName() + " closed before IO");
                                    cancel();
                                    ioTimer.cancel();
                                }
                            }
                        }, 1000, 1000);
                    }
                    break;
                case STOPPED:
                case FAILED:
                    // Stopped and failed streams both close the provider, which disconnects and
                    // shuts the writer down.
                    this.close();
                    break;
            }

        }
        if ("notifyVideoFormat".equals(command)) {
            TransferObject videoSettings = (TransferObject) arguments[0];
            // Only the stored stream's dimensions change; the writer keeps the VideoConfig it was
            // created with.
            int width = videoSettings.getInteger("streamerVideoWidth");
            int height = videoSettings.getInteger("streamerVideoHeight");
            stream.setWidth(width);
            stream.setHeight(height);
        }
    }

    /**
     * Prepare playlist writer
     * @param stream stream
     */
    private void createWriter(Stream stream) {
        if (logger.isDebugEnabled()) {
            logger.debug("Create writer, provider " + getStreamName());
        }

        // The directory and file prefix come from the provider's own stream name, while the
        // parameter supplies only the width and height.
        String streamName = HLSStreamProvider.normalizeName(this.stream.getName(), false);

        // For an HLS directory setting of "hls" and a normalized name "cam", files go under the
        // resolved "hls/cam/" with path prefix "hls/cam/cam".
        String fullPath = Config.getFullPath(Settings.HLS_DIR.getValue() + "/" + streamName + "/");
        new File(fullPath).mkdirs();
        String streamPath = fullPath + streamName;

        VideoConfig videoConfig = new VideoConfig(new VideoCodec());
        videoConfig.setWidth(stream.getWidth());
        videoConfig.setHeight(stream.getHeight());
        writer = new JavaHLSOutputWriter(
                new MockMediaClient(this.stream.getName() + "-HLS"),
                streamPath, this.stream.getMediaSessionId(), null, videoConfig, new FFOutputWriterListener() {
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
                if (logger.isDebugEnabled()) {
                    logger.debug("Writer started, provider " + getStreamName());
                }
                // When the writer reports started, every queued request receives the playlist and
                // the queue is emptied, which may happen before activate runs.
                sendPlaylist(pendingEvents);
                pendingEvents.clear();
            }
        });

        writers.put(new VideoStreamProfile(), writer);

        // The playlist is cached here so sendPlaylist and the IO timer read it without going
        // through the writer.
        playlist = writer.getPlaylist();
        // With the preloader enabled the writer starts before the engine reports PLAYING.
        if (Settings.HLS_PRELOADER_ENABLED.getValue()) {
            writer.start();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Writer created, provider " + getStreamName());
        }
    }

    @Override
    public void touch() {
        lastActivity = System.currentTimeMillis();
    }

    @Override
    public long getLastAccessTime() {
        return lastActivity;
    }

    /**
     * Close provider
     */
    @Override
    public synchronized void close() {
        if (logger.isDebugEnabled()) {
            logger.debug("Shutdown HLS provider " + getStreamName() + ", stream " + stream.getName() + ", state " + state);
        }

        try {
            // Only states that can hold queued requests notify them; ACTIVE and CLOSED skip
            // straight to cleanup.
            switch (state) {
                case NEW:
                case WAIT_IO:
                case INITIALIZING: {
                    for (MessageEvent event : pendingEvents) {
                        // Each not-found response is sent separately so one failing client does
                        // not stop the others.
                        try {
                            HLSServerHandler.sendNotFound(event);
                        } catch (Throwable e) {
                            logger.error("Failed to notify resource not found, client " + event.getRemoteAddress(), e);
                        }
                    }
                    pendingEvents.clear();
                }
            }
        } finally {
            // The cleanup runs even when notifying clients throws.
            try {
                if (handler != null) {
                    // The disconnect waits on get for the handler's result while the provider lock
                    // is held; failures are logged and cleanup continues.
                    handler.disconnect(this, "Normal disconnect").get();
                }
            } catch (Throwable e) {
                logger.error("Failed to disconnect HLSProvider " + getClientId(), e);
            }

            // Setting CLOSED lets a running IO timer stop and makes handleRequest answer later
            // requests with a server error.
            state = ProviderState.CLOSED;
            HLSStreamManager.getInstance().removeProvider(this);

            // Only a writer that has started is shut down.
            if (writer != null && writer.isStarted()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Provider " + getStreamName() + " shutdown HLS writer");
                }
                writer.shutdown();
            }
        }
    }

    @Override
    public Map<IVideoStreamProfile, IFFHLSOutputWriter> getOutputWriters() {
        return writers;
    }

    /**
     * Activate provider
     */
    private synchronized void activate() {
        // The warning threshold is 10000 ms; an activation 12500 ms after initStartTime logs
        // "initialized in 12 s" through integer division.
        if ((System.currentTimeMillis() - initStartTime) > 10000) {
            logger.warn("Too long IO HLS initialization for " + getStreamName() + ", initialized in " + (System.currentTimeMillis() - initStartTime) / 1000 + " s");
        }
        if (!pendingEvents.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("IO ready, provide stream to waiting list, size " + pendingEvents.size() + " , initialized in " + (System.currentTimeMillis() - initStartTime) + " ms");
            }
            // The playlist is sent while holding the lock, so a request queued concurrently waits
            // until the state is ACTIVE and is then answered directly.
            sendPlaylist(pendingEvents);
        }
        pendingEvents.clear();
        // Requests arriving from now on are answered immediately by handleRequest through respond.
        state = ProviderState.ACTIVE;
    }

    @Override
    public JavaHLSOutputWriter getHlsWriter() {
        return writer;
    }

    @Override
    public IFFHLSOutputWriter getOutputWriter(String name) {
        // The name is ignored; the single writer is returned for any name.
        return writer;
    }

    @Override
    public String getStreamName() {
        // URL-based streams are reported by their full stream name, others by the sanitized
        // provider key.
        if (HLSStreamProvider.isUrlBased(stream.getName())) {
            return stream.getName();
        }
        return providerKey;
    }

    @Override
    public Stream getStream2() {
        return stream;
    }

    @Override
    public int getSessionId() {
        // Returns the number of queued requests.
        return pendingEvents.size();
    }

    @Override
    public void binaryCall(byte[] data) {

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
        // The client id is the provider key with "-HLS" appended and is also used as the REST
        // session id.
        return providerKey + "-HLS";
    }

    @Override
    public void setClientId(String clientId) {

    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void disconnect(int code, String reason) {

    }

    @Override
    public String getAppKey() {
        return "defaultApp";
    }

    @Override
    public void setAppKey(String appKey) {

    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        // A new map is built on every call; both status events share one NOTIFY policy instance.
        Map<String, RestMethodConfig> restPolicy = new HashMap<>();
        RestMethodConfig notifyPolicy = new RestMethodConfig();
        notifyPolicy.setRestPolicy(RestPolicy.NOTIFY);
        restPolicy.put("ConnectionStatusEvent", notifyPolicy);
        restPolicy.put("StreamStatusEvent", notifyPolicy);

        RestMethodConfig playHlsPolicy = new RestMethodConfig();
        playHlsPolicy.setRestPolicy(RestPolicy.NOTIFY);
        // The playHLS policy excludes the fields listed in streamFieldNames from the request sent
        // by checkAuth.
        playHlsPolicy.setRestExclude(streamFieldNames);
        restPolicy.put("playHLS", playHlsPolicy);
        return restPolicy;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> config) {

    }

    @Override
    public <T extends IContext> T injectRestContext(T object) {
        object.setAppKey(getAppKey());
        object.setSessionId(getClientId());
        return  object;
    }

    @Override
    public WCS4Handler getWcs4Handler() {
        return handler;
    }

    @Override
    public boolean checkAuth(String token, String aclNode) {
        // A cached Optional answers directly: present means the token passed, empty means it
        // failed; null means no cached result.
        Optional<DefaultHLSStreamProvider> optional = authCache.getIfPresent(token);
        if (optional != null) {
            return optional.isPresent();
        }

        try {
            // The request works on a clone so the token and session id do not change the
            // provider's own stream.
            Stream clonedStream = stream.clone();
            Map<String, String> custom = new HashMap<>();
            // The token is placed in a custom map under the configured ACL property name.
            custom.put(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), token);
            clonedStream.setCustom("custom", custom);
            injectRestContext(clonedStream);
            // The ACL node replaces the session id just set by injectRestContext, so this order
            // decides which id is sent.
            clonedStream.setSessionId(aclNode);
            // Any non-null result from playHLS counts as authorization and is cached as a positive
            // answer.
            Stream result = ManagerApiConnection.instance().getApiMethodResult(getRestClientConfig(), "playHLS", clonedStream, true);
            if (result != null) {
                authCache.put(token, Optional.of(this));
                return true;
            } else {
                authCache.put(token, Optional.empty());
                return false;
            }
        } catch (Throwable e) {
            if (logger.isDebugEnabled()) {
                logger.warn(e.getMessage(), e);
            }
            // A failed call is cached as a rejection until the entry expires, and the exception is
            // logged only when debug logging is on.
            authCache.put(token, Optional.empty());
        }
        return false;
    }
}
