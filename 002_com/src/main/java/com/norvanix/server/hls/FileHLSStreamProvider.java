/*
 * Serves one HLS stream to HTTP clients: it registers with the media engine through a WCS4
 * handler, checks that the stream exists, creates one HLS writer per allowed video profile, and
 * answers playlist requests from files under HLS_DIR/<providerId>/<profile>/. Requests that arrive
 * before output is ready wait in pendingEvents and are flushed when the first writer starts or
 * when a polling timer finds a playlist file. The state moves from NEW to INITIALIZING when
 * release runs on the first request, to ACTIVE through activate, and to CLOSED through close,
 * which also stops the writers and deletes the output directory. The engine drives progress
 * through call: a PLAYING status hands the writers over and starts IO polling, and a video-format
 * notice builds the master playlist. The request, state and lifecycle methods synchronize on the
 * provider, so the queue, the state and the writers share one lock.
 */
package com.norvanix.server.hls;

import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.media.output.hls.playlist.MasterPlaylist;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.util.AmfConverter;
import com.norvanix.util.url.UrlCodec;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHLSStreamProvider implements HLSStreamProvider {
    private static final Logger logger = LoggerFactory.getLogger("HLSStreamProvider");

    /**
     * Read once when the class loads; when true, release caps profile heights at the original
     * stream's height and fails if that stream's profile is unavailable.
     */
    private static final boolean strictTranscodingBoundaries = Settings.CDN_STRICT_TRANSCODING_BOUNDARIES.getValue();

    // Fields excluded from REST notifications
    private static final String restExcludeFields = "remoteMediaElementId,sdp,timeShift,published,hasVideo,hasAudio,status,record,width,height,bitrate,minBitrate,maxBitrate,quality," +
            "parentMediaSessionId,createDate,endDate,history";


    /**
     * Fixed SDP session part; configureProfiles appends one video section per kept profile and
     * then the audio section.
     */
    private static final String sdpHeader = "v=0\r\n" +
            "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "t=0 0\r\n" +
            "a=sdplang:en\r\n";
    //assume aac audio
    private static final String audioSdp = "m=audio 0 RTP/AVP 108 102 103\r\n" +
            "a=rtpmap:108 mpeg4-generic/48000/2\r\n" +
            "a=rtpmap:102 mpeg4-generic/32000/2\r\n" +
            "a=rtpmap:103 mpeg4-generic/44100/2\r\n" +
            "a=recvonly\r\n";


    /**
     * Sanitized stream name; it names the output directory, is the key a master playlist request
     * must match, and prefixes the client id.
     */
    private final String providerId;
    /**
     * Proxied handler that carries the connect, stream checks, play, writer hand-off and
     * disconnect to the engine.
     */
    private final WCS4Handler handler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
    /**
     * Requests held until output is ready; guarded by the provider lock and answered with 404 if
     * the provider closes before ACTIVE.
     */
    private final List<MessageEvent> pendingEvents = new ArrayList<>();

    /**
     * Maps a token to Optional.of(this) when access was granted or Optional.empty() when it was
     * denied, so denials are cached as well; values are soft and expire HLS_AUTH_TOKEN_CACHE
     * seconds after being written.
     */
    private final Cache<String, Optional<FileHLSStreamProvider>> authCache;

    /**
     * Replaced by the stream carried in each notifyStreamStatusEvent.
     */
    private Stream stream = new Stream();
    private ProviderState state = ProviderState.NEW;
    /**
     * Volatile so readers that do not hold the provider lock see the latest value; touch updates
     * it on every request.
     */
    private volatile long lastAccessTime = System.currentTimeMillis();

    //map profile to writer
    private Map<IVideoStreamProfile, IFFHLSOutputWriter> writers = new HashMap<IVideoStreamProfile, IFFHLSOutputWriter>();
    //map profile to name
    private Map<IVideoStreamProfile, String> profileIds = new HashMap<>();

    // prevent flush method from occurring several times and different threads (notifications and events)
    private final AtomicBoolean flushed = new AtomicBoolean(false);
    /**
     * Stays null until the first notifyVideoFormat, and until then master playlist requests get
     * 404.
     */
    private MasterPlaylist masterPlaylist = null;

    public FileHLSStreamProvider(String streamName) {
        // Paths and ids use the sanitized form, while the engine-facing stream name below is the
        // URL-decoded original.
        this.providerId = HLSStreamProvider.sanitizeName(streamName);

        String decodedName = UrlCodec.decode(streamName);
        stream.setName(decodedName);
        // For providerId cam1 this yields <random UUID>-cam1-HLS.
        stream.setMediaSessionId(UUID.randomUUID() + "-" + getClientId());
        stream.setMediaProvider("HLS");

        // Opens the engine connection inside the constructor, so each provider is connected from
        // creation.
        connectToServer();

        // cache auth check results per token
        authCache = CacheBuilder.newBuilder().softValues().expireAfterWrite(Settings.HLS_AUTH_TOKEN_CACHE.getValue(), TimeUnit.SECONDS).build();

        if (logger.isDebugEnabled()) {
            logger.debug("Created provider " + getStreamName() + " stream name " + decodedName);
        }
    }

    /**
     * Keeps each configured CDN profile whose video height is at most the original's, records its
     * name in profileIds, and adds an H264 video section to the SDP, numbered from 1. With an
     * original height of 480 and profiles of 360 and 720, only the 360 profile is kept, as
     * unique-id 1. A null original, or one without video, sets no limit. When nothing is kept, it
     * throws after storing the empty profile list and the SDP, and release turns that into close.
     */
    private void configureProfiles(IStreamProfile originalProfile) {
        String sdp = sdpHeader;

        int maxHeight = originalProfile != null && originalProfile.getVideo() != null ? originalProfile.getVideo().getHeight() : Integer.MAX_VALUE;
        VideoStreamProfileList profiles = new VideoStreamProfileList();
        int num = 1;
        // add video profiles with height <= original
        for (Map.Entry<String, ? extends IStreamProfile> e : CdnService.getInstance().getProfiles().entrySet()) {
            if (e.getValue().getVideo() != null && maxHeight >= e.getValue().getVideo().getHeight()) {
                profiles.add(e.getValue().getVideo());
                profileIds.put(e.getValue().getVideo(), e.getKey());
                sdp += "m=video 0 RTP/AVP 112\r\n" +
                        "a=rtpmap:112 H264/90000\r\n" +
                        "a=fmtp:112 packetization-mode=1; profile-level-id=42001f\r\n" +
                        "a=x-norvanix-unique-id:" + (num++) + "\r\n" +
                        "a=recvonly\r\n";
            }
        }
        //assume aac audio
        sdp += audioSdp;
        stream.setProfiles(profiles);
        stream.setSdp(sdp);
        if (profiles.isEmpty()) throw new RuntimeException("Pruned all profiles, original stream height is too low: " + maxHeight);
    }

    /**
     * Each request first refreshes the access time. In NEW the request is queued and release
     * starts the stream; a CLOSED provider answers with a server error.
     */
    @Override
    public synchronized void handleRequest(MessageEvent event) {
        touch();
        switch (state) {
            case NEW:
                pendingEvents.add(event);
                release();
                break;
            case INITIALIZING:
            case WAIT_IO:
                // With the preloader off, the request waits in the queue; with it on, the case
                // falls through and the request is served at once, as in ACTIVE.
                if (!Settings.HLS_PRELOADER_ENABLED.getValue()) {
                    pendingEvents.add(event);
                    break;
                }
            // preloader enabled: serve right away
            case ACTIVE:
                enqueueEvent(event);
                break;
            case CLOSED:
                logger.warn("Received request in closed state!");
                HLSServerHandler.sendServerError(event);
                break;
        }
    }

    @Override
    public synchronized ProviderState getState() {
        return state;
    }

    /**
     * Checks the stream with the engine after building the profiles and SDP, and any failure
     * closes the provider and returns. Only from NEW does it go on to INITIALIZING, create one
     * writer per kept profile and ask the engine to play; in later states it only rechecks
     * availability.
     */
    @Override
    public synchronized void release() {
        if (logger.isDebugEnabled()) {
            logger.debug("Init provider " + getStreamName() + " state " + getState());
        }
        try {
            // Strict mode needs the original profile to cap heights and fails when it is missing;
            // otherwise every video profile is kept.
            if (strictTranscodingBoundaries) {
                IStreamProfile originalStream = handler.getCDNStreamProfile(stream.getName());
                if (originalStream == null) throw new StreamNotFoundException("Stream info not available, provider " + getStreamName());

                configureProfiles(originalStream);

                if (!handler.availableStream(this, stream)) throw new StreamNotFoundException("Stream not available, provider " + getStreamName());
            } else {
                configureProfiles((IStreamProfile) null);
                if (!handler.availableStream(this, stream)) throw new StreamNotFoundException("Stream not available, provider " + getStreamName());
            }
        } catch (Exception e) {
            logger.error("Failed to check stream " + e.getMessage());
            if (logger.isDebugEnabled()) logger.debug(e.getMessage(), e);
            close();
            return;
        }
        // The state check keeps a repeated call from creating the writers and starting playback
        // twice.
        if (state.equals(ProviderState.NEW)) {
            //start streams
            state = ProviderState.INITIALIZING;

            Stream feedStream = createFeedStream();
            IStreamProfile streamProfile = handler.getCDNStreamProfile(stream.getName());
            createWriters(feedStream, streamProfile);
            handler.playStream(this, stream);
        }
    }

    /**
     * For a CDN-routed stream, takes the width and height from the CDN profile's video when
     * present; otherwise uses the stream of the locally published session with the same name.
     */
    private Stream createFeedStream() {
        Stream feedStream = new Stream();
        if (CdnService.getInstance().hasRoute(stream.getName())) {
            Profile profile = (Profile) CdnService.getInstance().getStreamProfile(stream.getName());
            if (logger.isDebugEnabled()) logger.debug("CDN stream profile " + profile);
            if (profile.getVideo() != null) {
                feedStream.setWidth(profile.getVideo().getWidth());
                feedStream.setHeight(profile.getVideo().getHeight());
            }
        } else {
            feedStream = SessionManager.getInstance().findPublishedByStreamName(stream.getName()).getStream();
        }
        if (logger.isDebugEnabled()) logger.debug("Provider " + getStreamName() + " feeding stream " + feedStream);
        return feedStream;
    }


    /**
     * Describes the client as an HLS media provider with the configured player size and the node's
     * ACL id under the ACL property name, then registers it with the engine through the handler.
     */
    private void connectToServer() {
        Connection connection = new Connection();
        List<String> providers = new ArrayList<>();
        providers.add("HLS");
        connection.setMediaProviders(providers);
        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");

        connection.setWidth(Settings.HLS_PLAYER_WIDTH.getValue());
        connection.setHeight(Settings.HLS_PLAYER_HEIGHT.getValue());
        connection.setCustom(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), CdnService.getInstance().getAclNodeId());

        handler.connection(this, connection);
        logger.info("HLS connected to server, id:" + getClientId());
    }

    /**
     * Wraps one event in a list so it takes the same path as a batch of queued ones.
     */
    private synchronized void enqueueEvent(MessageEvent event) {
        List<MessageEvent> events = new ArrayList<>();
        events.add(event);
        serveEvents(events);
    }

    /**
     * Serves the given requests from the master playlist or the playlist files
     */
    private synchronized void serveEvents(List<MessageEvent> events) {
        touch();
        try {
            for (MessageEvent event : events) {
                byte[] content = null;
                HttpRequest message = (HttpRequest) event.getMessage();
                // The last path part chooses the answer: if it equals providerId the master
                // playlist is sent, and anything else names a profile whose playlist sits at
                // HLS_DIR/<providerId>/<key>/<key>, so key 720p for provider cam1 reads
                // HLS_DIR/cam1/720p/720p.
                String key = HLSServerHandler.extractLastPathPart(message.getUri());

                if (providerId.equals(key)) {
                    if (masterPlaylist == null) {
                        if  (logger.isDebugEnabled()) logger.debug("Manifest request got through but there is no manifest available");
                        HLSServerHandler.sendNotFound(event);
                        continue;
                    }
                    // The master playlist is rendered per request with the client's token.
                    content = masterPlaylist.getPlaylist(HLSServerHandler.getToken(event)).getBytes(StandardCharsets.UTF_8);
                    // The connection closes after the response unless the request asked for
                    // keep-alive.
                    HLSServerHandler.sendBytes(event, "application/x-mpegURL", content, !HLSServerHandler.isKeepAlive(message));
                } else {
                    File playlistFile = new File(getPlaylistPath(providerId, key));
                    // Rejects a key whose canonical path falls outside the provider's directory,
                    // such as one with .., before the existence check.
                    if (!isWithin(playlistFile, Config.getFullPath(Settings.HLS_DIR.getValue() + "/" + providerId + "/"))) {
                        logger.error("Playlist not found " + key);
                        HLSServerHandler.sendNotFound(event);
                        continue;
                    }
                    if (!playlistFile.exists()) {
                        logger.error("Playlist not found " + getPlaylistPath(providerId, key));
                        HLSServerHandler.sendNotFound(event);
                        continue;
                    }

                    RandomAccessFile f = new RandomAccessFile(playlistFile, "r");
                    try {
                        // An empty file means the writer has not filled the playlist yet, so it is
                        // answered with 404 like a missing one.
                        if (f.length() > 0) {
                            content = Files.readAllBytes(playlistFile.toPath());
                            HLSServerHandler.sendBytes(event, "application/x-mpegURL", content, !HLSServerHandler.isKeepAlive(message));
                            if (HLSServerHandler.isKeepAlive(message)) {
                                // Keep-alive connections are registered with the stream manager so
                                // their activity can be tracked.
                                ChannelHolder channelHolder = new ChannelHolder(event.getChannel());
                                HLSStreamManager.getInstance().addChannel(channelHolder);
                            }
                            // Skips the 404 below after a successful send.
                            continue;
                        }
                        HLSServerHandler.sendNotFound(event);
                    } catch(Throwable e) {
                        logger.error("Failed to provide stream to " + event.getRemoteAddress() + " provider " + getStreamName(), e);
                    } finally {
                        try {
                            f.close();
                        } catch(Throwable t) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Catches an IOException from the canonical path lookups; because it sits outside the
            // loop, it also ends the rest of the batch.
            logger.warn("Failed to read hls playlist file " + this);
        }
    }

    /**
     * Handles engine callbacks by method name. notifyStreamStatusEvent replaces the stream; on
     * PLAYING while INITIALIZING it hands the writers to the engine and starts, for each profile,
     * a timer that checks for that profile's playlist file every second after a one-second delay.
     * STOPPED or FAILED closes the provider.
     */
    @Override
    public synchronized void call(String jsMethodName, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug("Provider " + getStreamName() + " received message from engine " + jsMethodName);
        }
        if ("notifyStreamStatusEvent".equals(jsMethodName)) {
            Stream streams = AmfConverter.toStream((TransferObject) args[0]);
            this.stream = streams;
            logger.info("Provider " + getStreamName() + " notifyStreamStatusEvent: " + streams);
            switch (streams.getStatus()) {
                case PLAYING:
                    if (state == ProviderState.INITIALIZING) {
                        if (!handler.setHLSOutputWriters(this, streams, writers)) {
                            logger.error("Provider " + getStreamName() + " failed to set writers");
                        }
                        for(String profile : profileIds.values()) {
                            // One timer thread per profile; the first timer to see its file
                            // activates the provider, and later ones run activate again on an
                            // empty queue.
                            Timer timer = new Timer(providerId + profile + "-HLS-IO");
                            String playlistPath = getPlaylistPath(providerId, profile);
                            timer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Provider " + getStreamName() + " check stream io");
                                    }
                                    if (new File(playlistPath).exists()) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Provider " + getStreamName() + " IO ready");
                                        }
                                        activate();
                                        cancel();
                                    } else if (getState() == ProviderState.CLOSED) {
                                        logger.warn("Provider " + getStreamName() + " closed before IO");
                                        cancel();
                                    }
                                }
                            }, 1000, 1000);
                        }
                    }
                    break;
                case STOPPED:
                case FAILED:
                    close();
                    break;
            }
        }
        // Only the first video format notice builds the master playlist, and later size changes
        // leave it as it is.
        if ("notifyVideoFormat".equals(jsMethodName)) {
            TransferObject obj = (TransferObject) args[0];
            int width = obj.getInteger("streamerVideoWidth");
            int height = obj.getInteger("streamerVideoHeight");
            if (masterPlaylist == null) {
                masterPlaylist = new MasterPlaylist(width, height);
            }
        }
    }

    @Override
    public void binaryCall(byte[] buf) {
        // not used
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
        // not used
    }

    /**
     * Creates a writer for each profile kept by configureProfiles, looking up its name in
     * profileIds.
     */
    private void createWriters(Stream feedStream, IStreamProfile vp) {
        if (logger.isDebugEnabled()) {
            logger.debug("Create writers, provider " + getStreamName());
        }
        for (VideoStreamProfile profile : stream.getProfiles()) {
            createWriter(profileIds.get(profile), profile);
        }
    }

    /**
     * Makes the profile directory, then starts a JavaHLSOutputWriter sized to the profile that
     * writes its playlist there, and registers it in writers under the profile. Its listener only
     * logs failures; on start, the flushed flag lets only the first writer to start, across all
     * profiles, serve and clear the queued requests.
     */
    private void createWriter(String profileName, IVideoStreamProfile profile) {
        File dir = new File(getStreamDir(providerId, profileName));
        dir.mkdirs();

        String playlistPath = getPlaylistPath(providerId, profileName);
        VideoConfig videoConfig = new VideoConfig(new VideoCodec());
        videoConfig.setWidth(profile.getWidth());
        videoConfig.setHeight(profile.getHeight());
        JavaHLSOutputWriter writer = new JavaHLSOutputWriter(new MockMediaClient(stream.getName() + profileName + "-HLS"), playlistPath,
                stream.getMediaSessionId(), null, videoConfig, new FFOutputWriterListener() {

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
                if (!flushed.getAndSet(true)) {
                    serveEvents(pendingEvents);
                    pendingEvents.clear();
                }
            }
        });
        writer.start();
        writers.put(profile, writer);
        if (logger.isDebugEnabled()) {
            logger.debug("Writer created, provider " + getStreamName());
        }
    }

    /**
     * Builds HLS_DIR/<providerId>/<streamName>/ and resolves it through Config.getFullPath.
     */
    private static String getStreamDir(String providerId, String streamName) {
        return Config.getFullPath(Settings.HLS_DIR.getValue() + "/" + providerId + "/" + streamName + "/");
    }

    /**
     * The playlist file takes its profile's name inside that profile's directory, for example
     * HLS_DIR/cam1/720p/720p.
     */
    private static String getPlaylistPath(String providerId, String streamName) {
        return getStreamDir(providerId, streamName) + streamName;
    }

    /**
     * Compares canonical paths, so .. is resolved first; the added separator keeps a sibling such
     * as /hls/cam10 from matching the base /hls/cam1.
     */
    private static boolean isWithin(File file, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Unsynchronized; the volatile field alone makes the update visible.
     */
    @Override
    public void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

    @Override
    public long getLastAccessTime() {
        return lastAccessTime;
    }


    /**
     * While NEW, INITIALIZING or WAIT_IO, queued requests get 404. Whatever happens there, it then
     * waits for the engine disconnect, marks the provider CLOSED, removes it from the stream
     * manager, shuts down started writers and deletes the output directory unless cleanup is
     * disabled.
     */
    @Override
    public synchronized void close() {
        if (logger.isDebugEnabled()) {
            logger.debug("Shutdown HLS provider " + getStreamName() + ", stream " + stream.getName() + ", state " + state);
        }
        try {
            switch (state) {
                case WAIT_IO:
                case NEW:
                case INITIALIZING:
                    for (MessageEvent event : pendingEvents) {
                        try {
                            HLSServerHandler.sendNotFound(event);
                        } catch (Throwable e) {
                            logger.error("Failed to notify resource not found, client " + event.getRemoteAddress(), e);
                        }

                    }
                    pendingEvents.clear();
            }
        } finally {
            // get() blocks until the disconnect completes; a failure is logged and the rest of the
            // shutdown still runs.
            try {
                //disconnect WCS4Handler
                if (handler != null) handler.disconnect(this, "Normal disconnect").get();
            } catch (Throwable e) {
                logger.error("Failed to disconnect HLSProvider " + getClientId(), e);
            }
            // Once CLOSED is set, the IO polling timers stop at their next check.
            state = ProviderState.CLOSED;

            HLSStreamManager.getInstance().removeProvider(this);

            for (IFFHLSOutputWriter writer : writers.values()) {
                // Writers that never started are skipped.
                if (writer != null && writer.isStarted()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Provider " + getStreamName() + " shutdown HLS writers");
                    }
                    writer.shutdown();
                }
            }

            if (!Settings.HLS_DISABLE_CLEANUP.getValue()) {
                try {
                    // Deletes HLS_DIR/<providerId>; the containment check keeps a name
                    // with ".." from reaching outside HLS_DIR.
                    String path = Config.getFullPath(Settings.HLS_DIR.getValue() + "/" + providerId);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removing hls directory " + path);
                    }
                    File hlsDir = new File(path);
                    if (isWithin(hlsDir, Config.getFullPath(Settings.HLS_DIR.getValue() + "/"))) {
                        FileUtils.deleteDirectory(hlsDir);
                    } else {
                        logger.error("Failed to remove files in directory " + path);
                    }

                } catch (IOException e) {
                    logger.error("Failed to remove files in directory");
                }
            }
        }
    }

    @Override
    public int getSessionId() {
        return pendingEvents.size();
    }

    /**
     * Serves and drops anything still queued, then marks the provider ACTIVE so new requests are
     * served directly; the IO timers call it from their own threads, and it takes the provider
     * lock like the request path.
     */
    private synchronized void activate() {
        if (!pendingEvents.isEmpty()) {
            serveEvents(pendingEvents);
        }
        pendingEvents.clear();

        state = ProviderState.ACTIVE;
    }

    /**
     * Returns the live map itself, not a copy.
     */
    @Override
    public Map<IVideoStreamProfile, IFFHLSOutputWriter> getOutputWriters() {
        return writers;
    }

    @Override
    public String getStreamName() {
        return providerId;
    }

    @Override
    public Stream getStream2() {
        return stream;
    }

    @Override
    public WCS4Handler getWcs4Handler() {
        return handler;
    }

    /**
     * Providerid cam1 gives cam1-HLS, the same suffix used in the media session id.
     */
    @Override
    public String getClientId() {
        return providerId + "-HLS";
    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setClientId(String clientId) {
        // not used
    }

    @Override
    public void disconnect(int status, String message) {
        // not used
    }

    @Override
    public JavaHLSOutputWriter getHlsWriter() {
        return null;
    }

    /**
     * Reverse lookup that finds the profile registered under the quality name and then its writer;
     * returns null when no profile has that name, or when that profile's writer has not been
     * created yet.
     */
    @Override
    public IFFHLSOutputWriter getOutputWriter(String quality) {
        IVideoStreamProfile profile = null;
        for(Map.Entry<IVideoStreamProfile, String> e: profileIds.entrySet()) {
            if (e.getValue().equals(quality)) {
                profile = e.getKey();
                break;
            }
        }
        if (profile != null) {
            return writers.get(profile);
        } else {
            return null;
        }
    }

    @Override
    public String getAppKey() {
        return "defaultApp";
    }

    @Override
    public void setAppKey(String appKey) {
        // not used
    }

    /**
     * Builds a new map on each call. ConnectionStatusEvent and StreamStatusEvent share one NOTIFY
     * config, and playHLS gets its own NOTIFY config that leaves out the fields listed in
     * restExcludeFields.
     */
    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        Map<String, RestMethodConfig> restConfig = new HashMap<>();

        RestMethodConfig config = new RestMethodConfig();
        config.setRestPolicy(RestPolicy.NOTIFY);
        restConfig.put("ConnectionStatusEvent", config);
        restConfig.put("StreamStatusEvent", config);

        config = new RestMethodConfig();
        config.setRestPolicy(RestPolicy.NOTIFY);
        config.setRestExclude(restExcludeFields);

        restConfig.put("playHLS", config);

        return restConfig;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {
        // not used
    }

    /**
     * Stamps the fixed app key and the client id, used as the session id, onto the context and
     * returns it for chaining.
     */
    @Override
    public <T extends IContext> T injectRestContext(T context) {
        context.setAppKey(getAppKey());
        context.setSessionId(getClientId());
        return context;
    }

    /**
     * A cached entry answers at once: present means allowed and empty means denied, while null
     * from the cache means the token is unchecked or its entry has expired. Otherwise, a clone of
     * the stream carrying the token as the ACL property goes to the playHLS REST method, and any
     * non-null result grants access. Errors count as denial, and the outcome is cached either way,
     * so a token denied once stays denied until its entry expires.
     */
    @Override
    public boolean checkAuth(String token, String url) {
        Optional<FileHLSStreamProvider> value = authCache.getIfPresent(token);
        if (value != null) {
            return value.isPresent();
        }
        FileHLSStreamProvider provider = null;
        try {
            Stream auth = this.stream.clone();

            Map<String, String> custom = new HashMap<>();
            custom.put(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), token);
            auth.setCustom("custom", custom);

            injectRestContext(auth);
            // Runs after injectRestContext, so the URL replaces the client id as the session id.
            auth.setSessionId(url);

            Stream result = ManagerApiConnection.instance().getApiMethodResult(getRestClientConfig(), "playHLS", auth, true);

            if (result != null) {
                provider = this;
            }
        } catch (Throwable e) {
            // Errors are logged only when debug is enabled.
            if (logger.isDebugEnabled()) {
                logger.warn(e.getMessage(), e);
            }
        }

        authCache.put(token, provider != null ? Optional.of(provider) : Optional.empty());
        return provider != null;
    }
}
