/*
 * Static helpers that start playback of a stream for a WCS client and build the media sessions
 * behind publish and play requests. playStream tries three paths in order: a CDN pull through
 * playCDNStream, then an agent play for names AgentFactory supports, and otherwise a subscription
 * to a locally published session. That last path runs through playOrdinaryStream,
 * createMediaSession and addSubscribeSession. Failures are reported by setting the Stream to
 * FAILED with an info text, notifying the client's callback handler and failing the promise when
 * one is given. Other helpers check media session ids, resume suspended relays, auto-start RTMP
 * transponders and mixers, and write per-stream summary records through the SDR logger and
 * FrepService.
 */
package com.norvanix.server.client.handler.wcs4.media;

import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.routing.IRoute;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.frep.FrepService;
import com.norvanix.media.PlayerType;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.session2.OfferDescriptionConfig;
import com.norvanix.media.error2.MediaException;
import com.norvanix.media.output.avcc.CustomAvccRelay;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.listeners.PublishStreamListener;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.listeners.SubscribeStreamListener;
import com.norvanix.media.stats.AudioStats;
import com.norvanix.media.stats.VideoStats;
import com.norvanix.media.transponder.TransponderManager;
import com.norvanix.sdk.client.CompositeStreamingMediaClient;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.Server;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.SubscribeStreamsLimitException;
import com.norvanix.server.client.handler.wcs4.MixerAutoCreateIdentifier;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.mixer.MixerAgent;
import com.norvanix.server.remote.webrtc.WebRTCAgent;
import com.norvanix.server.rtmfp.client.IStreamPromise;
import com.norvanix.sip.call.error.ProtocolException;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All methods are static and act only on the client, stream and session objects passed to them
 * plus the loggers and executor held below.
 */
public class MediaHandlerUtils {

    /**
     * General handler log; logSDR below receives the semicolon-separated stream summaries written
     * by logStreamStatus.
     */
    private static Logger log = LoggerFactory.getLogger("MediaHandler");
    private static Logger logSDR = LoggerFactory.getLogger("SDR");

    /**
     * Shared executor on which HLS CDN pulls call AgentFactory.startPlay, so an HLS play request
     * returns before the pull has actually started.
     */
    private static final ExecutorService hlsCDNExecutor = ExecutorFactory.createExecutor("HLS-CDN-PLAY-STREAM");
    private static final Object subscribeSessionCreationLock = new Object();


    /**
     * Shared failure path. It drops the media session registered under the stream's id and fails
     * the promise when one is given. It then marks the stream FAILED with the info text and pushes
     * that status to the client's callback handler.
     */
    private static void playStreamFailed(Throwable e, String info, MediaWCSClient client, Stream stream, IStreamPromise promise) {
        SessionManager.getInstance().removeSession(stream.getMediaSessionId());
        if (promise != null) {
            promise.failed();
        }
        stream.setStatus(StreamStatus.FAILED);
        stream.setInfo(info);
        client.getCallbackHandler().notifyStreamStatusEvent(stream);

    }

    /**
     * A play that the CDN access list denies fails as playCDNStream's denial does.
     */
    public static void subscriptionFailedByACL(MediaWCSClient client, Stream stream) {
        // A null promise means only the status event reaches the client; the info text matches the
        // one playStream uses when playCDNStream throws RestrictedAccessException.
        playStreamFailed(null, "Restricted access", client, stream, null);
    }

    /**
     * Returns false only when a failure has already been reported to the client. CDN is tried
     * first, so a CDN route takes precedence over both agent URLs and local sessions. Only when
     * playCDNStream returns false does the name decide between an agent play and a local
     * subscription.
     */
    public static boolean playStream(MediaWCSClient client, Stream stream, IStreamPromise promise, boolean hls) {
        log.info("Client " + client.getClient().getClientId() + " playStream " + stream);
        String name = stream.getName();

        // When the setting forces video orientation, the stream's CVO extension flag is set before
        // any session is created from the stream.
        if (Settings.PLAY_STREAM_FORCE_VIDEO_ORIENTATION.getValue()) {
            stream.setCvoExtension(true);
        }

        //check stream resolution
        validatePlayStreamResolution(stream);


        // try to play stream from cdn
        try {
            // True means a CDN pull was started and its listener now reports the outcome. False
            // means CDN is disabled, no route exists, or the name is already published here
            // without CDN, so the other paths run.
            if (playCDNStream(client, stream, promise, hls)) {
                return true;
            }
        } catch (RestrictedAccessException e) {
            playStreamFailed(e, "Restricted access", client, stream, promise);
            return false;
        } catch (TranscoderUnavailableException e) {
            playStreamFailed(e, "No available transcoders", client, stream, promise);
            return false;
        }

        // Names that AgentFactory recognizes as agent URLs go to an agent. Each exception type
        // picks the info text shown to the client, with a generic text for anything else.
        if (AgentFactory.isSupportedUrl(name)) {
            try {
                playAgentStream(client, stream, promise, hls);
            } catch (URISyntaxException e) {
                playStreamFailed(e, "Rtsp has wrong format", client, stream, promise);
                return false;
            } catch (FormatNotSupportedException e) {
                playStreamFailed(e, "File has wrong format", client, stream, promise);
                return false;
            } catch (Exception e) {
                playStreamFailed(e, "Stream failed", client, stream, promise);
                return false;
            }
        } else {
            return playOrdinaryStream(client, stream, promise, hls);
        }
        // Reached after playAgentStream returned normally; the AgentSubscribeListener now decides
        // success or failure.
        return true;
    }

    /**
     * only even stream resolution is supported on play
     *
     * @param stream
     */
    private static void validatePlayStreamResolution(Stream stream) {
        if (stream == null) return;
        // Odd sizes are rounded down by one, so 641x481 becomes 640x480, while even sizes and 0
        // stay unchanged.
        int width = stream.getWidth() % 2 > 0 ? stream.getWidth() - 1 : stream.getWidth();
        int height = stream.getHeight() % 2 > 0 ? stream.getHeight() - 1 : stream.getHeight();
        stream.setWidth(width);
        stream.setHeight(height);
    }

    protected static boolean playOrdinaryStream(MediaWCSClient client, Stream stream, IStreamPromise promise, boolean hls) {
        String name = stream.getName();
        // Looks up the locally published session by stream name; a null result leads to the
        // does-not-exist branch of the overload below.
        return playOrdinaryStream(client, stream, promise, hls, SessionManager.getInstance().findPublishedByStreamName(name), null);
    }

    /**
     * actualSession is the published source to subscribe to; sessionListener, when non-null, is
     * added to the new subscriber session after the SubscribeStreamListener. Returns false when
     * the source is not initialized or setup throws. When actualSession is null it reports FAILED
     * and calls promise.notFound, yet still returns true.
     */
    protected static boolean playOrdinaryStream(MediaWCSClient client, Stream stream, IStreamPromise promise, boolean hls, MediaSession actualSession, SessionListener sessionListener) {
        String name = stream.getName();

        if (actualSession != null) {
            // A published session that has not finished initializing is not subscribed to, so the
            // request fails with the info Session not ready before any subscriber session is
            // built.
            if (!actualSession.isInitialized()) {
                SessionManager.getInstance().removeSession(stream.getMediaSessionId());
                if (promise != null) {
                    promise.failed();
                }
                stream.setInfo("Session not ready");
                stream.setStatus(StreamStatus.FAILED);
                client.getCallbackHandler().notifyStreamStatusEvent(stream);
                log.error("playStream actualSession not ready, session name " + name);
                return false;
            }
            try {
                // The limit counts the client's current subscriptions. With a maximum of 5 and 5
                // already playing, the sixth request throws here and takes the catch path below.
                if (client.getSubscribeStreamsSize() >= Settings.CLIENT_SUBSCRIBE_STREAMS_MAX.getValue()) {
                    throw new SubscribeStreamsLimitException("Subscribe streams limit exceeded");
                }

                MediaSession session = createMediaSession(client, stream, actualSession, stream.getMediaProvider(), hls, sessionListener);
                // addSubscribeSession returns false when the client was released while the session
                // was being built. That session has then already been stopped and removed, and the
                // exception turns the outcome into a FAILED status.
                if (!addSubscribeSession(client, stream, session)) {
                    throw new Exception("MediaClient already disconnected " + client.getClient().getClientId());
                }
                // Without a promise no PLAYING status is sent here; with one, the promise receives
                // the callback stream name derived from the media session id.
                if (promise != null) {
                    promise.created(client.getCallbackHandler().getCallbackStreamName(stream.getMediaSessionId()));
                    stream.setStatus(StreamStatus.PLAYING);
                    client.getCallbackHandler().notifyStreamStatusEvent(stream);
                }
            } catch (Exception e) {
                SessionManager.getInstance().removeSession(stream.getMediaSessionId());
                if (promise != null) {
                    promise.failed();
                }
                if (e instanceof SdpException) {
                    log.error("Failed to process sdp: " + e.getMessage());
                } else {
                    log.error("playStream exception", e);
                }
                stream.setInfo(e.getMessage());
                stream.setStatus(StreamStatus.FAILED);
                client.getCallbackHandler().notifyStreamStatusEvent(stream);

                return false;
            }
        } else {
            // No published stream of that name exists. The promise gets notFound rather than
            // failed, which keeps a missing source apart from a setup error.
            SessionManager.getInstance().removeSession(stream.getMediaSessionId());
            stream.setInfo("Session does not exist");
            stream.setStatus(StreamStatus.FAILED);
            client.getCallbackHandler().notifyStreamStatusEvent(stream);
            if (promise != null) {
                promise.notFound();
            }
            log.error("playStream actualSession doesn't exists, session name " + name);
        }
        return true;
    }

    protected static void playAgentStream(MediaWCSClient client, Stream stream, IStreamPromise promise, boolean hls) throws Exception {
        // The listener carries client, stream, promise and HLS flag so the agent can complete the
        // play later. Exceptions from AgentFactory.play are logged and rethrown so that playStream
        // maps them to an info text.
        AgentSubscribeListener listener = new AgentSubscribeListener(client, stream, promise, hls);
        try {
            AgentFactory.play(new AgentFilter(stream.getName()), listener);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * get CDN route for stream and play it
     */
    protected static boolean playCDNStream(MediaWCSClient client, Stream stream, IStreamPromise promise, boolean hls) throws RestrictedAccessException, TranscoderUnavailableException {
        // With CDN disabled the caller moves on to agent or local playback.
        if (!Settings.CDN_ENABLED.getValue()) return false;

        //check play listacl
        if (!CdnService.getInstance().isAllowedToPlay(stream.getName(), client.getWCSClient().getAccessListIdentifier())) {
            // A name that the access list denies for this client's identifier aborts playback
            // entirely; playStream reports Restricted access instead of trying the other paths.
            throw new RestrictedAccessException();
        }

        //get the route
        VideoStreamProfileList streamProfiles = Settings.CDN_ROLE.getValue().equals(CDNRole.TRANSCODER) ? null : stream.getProfiles();//do not transcode subscribe from cdn stream
        // A transcoder node passes null profiles to the route calculation, other roles pass the
        // stream's requested profiles, and the strict transcoding boundaries setting is handed
        // along.
        IRoute route = CdnService.getInstance().calculateRoute(stream.getName(), streamProfiles, Settings.CDN_STRICT_TRANSCODING_BOUNDARIES.getValue());
        String nodeAddress = route.getNodeAddress();
        // An empty or missing node address means the route names no source for this stream;
        // returning false lets playStream fall back to the other paths.
        if (nodeAddress == null || "".equals(nodeAddress)) {
            log.warn("CDN no route for stream " + stream.getName());
            return false;
        }

        //check if stream exists
        String originUrl = null;
        MediaSession existingSession = SessionManager.getInstance().findPublishedByStreamName(stream.getName());
        // If the name is already published here from a CDN pull, the new play uses that pull's
        // origin URL. A local publication that did not come from the CDN is left to
        // playOrdinaryStream.
        if (existingSession != null) {
            if (!CdnService.isCdnStream(existingSession)) {
                return false;
            }
            originUrl = CdnService.getCdnUri(existingSession);
        }

        if (originUrl == null) {
            if (Settings.WCS_AGENT_SSL.getValue()) {
                originUrl = "wss://" + nodeAddress + ":" + Settings.WSS_PORT.getValue() + "/";
            } else {
                originUrl = "ws://" + nodeAddress + ":" + Settings.WS_PORT.getValue() + "/";
            }
        }

        try {
            // Only checks that the built URL parses; a malformed address ends the CDN attempt with
            // false rather than an exception.
            new URI(originUrl);
        } catch (URISyntaxException e) {
            log.warn("Bad cdn_origin_url", e);
            return false;
        }

        //handle stream
        WCSAgentPullListener listener = new WCSAgentPullListener(client, stream, promise, hls);

        // The filter pairs the requested name with the route's translated name, the origin URL and
        // the profiles chosen above; startPlay also receives the route's own profile and this
        // node's ACL id.
        AgentFilter filter = new AgentFilter(stream.getName(), route.getTranslatedName(), originUrl, streamProfiles);
        String aclNodeId = CdnService.getInstance().getAclNodeId();
        // HLS requests start the pull on a dedicated executor and report errors through the
        // listener. Non-HLS requests start it on the caller's thread and also report errors
        // through the listener.
        // In both cases the method returns true, because the listener now owns the outcome.
        if (hls) {
            // startPlay exceptions inside the task reach the client only through
            // listener.onPlayFailed; the returned future is not kept.
            CompletableFuture.runAsync(() -> {
                try {
                    AgentFactory.startPlay(filter, listener, route.getProfile(), aclNodeId);
                } catch (Exception e) {
                    log.error("Can't provide stream", e);
                    listener.onPlayFailed("Failed by error");
                }
            }, hlsCDNExecutor);
        } else {
            try {
                AgentFactory.startPlay(filter, listener, route.getProfile(), aclNodeId);
            } catch (Exception e) {
                log.error("Can't provide stream", e);
                listener.onPlayFailed("Failed by error");
            }
        }

        return true;
    }

    /**
     * Builds and pre-initializes the session registered under stream.getMediaSessionId(), for the
     * publishing or the subscribing side, then negotiates it. The session must already exist in
     * SessionManager. existingSession is the published source and is dereferenced on the subscribe
     * side. On a negotiation failure the session is stopped and the exception propagates.
     */
    protected static MediaSession createMediaSession(MediaWCSClient client, Stream stream, MediaSession existingSession, String mediaProvider, boolean hls, SessionListener sessionListener) throws Exception {
        // The license check runs first, so nothing is set up when it throws.
        Server.licenseManager.check();

        boolean useWebrtcAgentSdp = Settings.WEBRTC_AGENT_USE_WEBRTC.getValue();
        boolean cdnClient = CdnService.isCdnClient(client);

        SubscribeStreamListener subscribeStreamListener = null;
        Codecs codecs;
        // CDN peers, which are WebRTCAgent clients, get codecs in CDN mode narrowed to the agent's
        // profile, with a null sample rate or channel count passed as 0. A filter that leaves no
        // codec is only logged, and setup continues with the filtered set.
        if (cdnClient) {
            IStreamProfile profile = ((WebRTCAgent) client.getClient()).getProfile();
            codecs = Codecs.create(null, true, CodecMode.CDN);
            if (profile != null) {//use CDN normalize codecs
                if (profile.getAudio() != null && profile.getAudio().getCodec() != null && !profile.getAudio().getCodec().equals("")) {
                    int sampleRate = profile.getAudio().getRate() != null ? profile.getAudio().getRate() : 0;
                    int audioChannels = profile.getAudio().getChannels() != null ? profile.getAudio().getChannels() : 0;
                    if (!codecs.filterAudioCodecs(profile.getAudio().getCodec(), sampleRate, audioChannels)) {
                        log.error("No available audio codecs left after applying profile " + profile.getAudio());
                    }
                }
                if (profile.getVideo() != null && profile.getVideo().getCodec() != null && !profile.getVideo().getCodec().equals("")) {
                    if (!codecs.filterVideoCodecs(profile.getVideo().getCodec())) {
                        log.error("No available video codecs left after applying profile " + profile.getVideo());
                    }
                }
            }
        } else {
            codecs = Codecs.create(null, true, CodecMode.STREAMING);
        }

        //Use composite client if profile present
        boolean useComposite = (stream.getProfiles() != null) && !stream.getProfiles().isEmpty();

        // The session is looked up here, not created. setHls is applied before pre-initialization
        // for both sides.
        MediaSession session = SessionManager.getInstance().getSession(stream.getMediaSessionId());
        session.setHls(hls);
        // On the publish side a composite media client is used when the stream requests profiles;
        // otherwise a streaming client that allows the DTLS server role is used.
        if (stream.isPublished()) {
            PublishStreamListener publishStreamListener = new PublishStreamListener(client, stream);
            MediaClient mclient = null;
            boolean allowDTLSServer = true;
            if ((stream.getProfiles() != null) && !stream.getProfiles().isEmpty()) {
                mclient = new CompositeStreamingMediaClient(client, true);
            } else {
                mclient = new StreamingMediaClient(client, true, allowDTLSServer);
            }
            // An SDP mentioning ice with a non-RTSP provider, or a WebRTCAgent with agent WebRTC
            // enabled, gets a WebRTC session with the three trailing flags set. Otherwise the
            // given provider is used with the client's WebSocket tunnel flag.
            if (!Strings.isNullOrEmpty(stream.getSdp()) && stream.getSdp().contains("ice") && !PlayerType.isRtsp(mediaProvider)) {
                session.preInitialize(mclient, "WebRTC", false, false, null, codecs, null, true, true, true, stream.getProfiles());
            } else if (client.getClient() instanceof WebRTCAgent && useWebrtcAgentSdp) {
                session.preInitialize(mclient, "WebRTC", false, false, null, codecs, null, true, true, true, stream.getProfiles());
            } else if (!Strings.isNullOrEmpty(mediaProvider)) {
                session.preInitialize(mclient, mediaProvider, false, client.getClientConfig().isWsTunnel(), null, codecs, null, false, false, false, stream.getProfiles());
            } else {
                session.preInitialize(mclient, mediaProvider, false, client.getClientConfig().isWsTunnel(), null, codecs, null, false, false, false, stream.getProfiles());
            }
            // After pre-initialization the session receives its stream, record flag and owning
            // client id, and the publish listener is attached before the media client is bound to
            // the session.
            session.setStream(stream);
            session.setRecord(stream.getRecord());
            session.setOwner(client.getClient().getClientId());
            session.addSessionEventListener(publishStreamListener);
            mclient.setMediaSession(session);
            // Both bitrate calls can run; when a target and a min or max are all set, the min and
            // max call comes second. The true flag marks the publish side, and the subscribe
            // branch passes false.
            if (stream.getBitrate() > 0) {
                session.setRequestedVideoBitrate(stream.getBitrate(), true);
            }
            if (stream.getMinBitrate() > 0 || stream.getMaxBitrate() > 0) {
                session.setRequestedVideoBitrate(stream.getMinBitrate(), stream.getMaxBitrate(), true);
            }
        } else {
            //Check if sip call provided, add subscribers on related sip call sessions
            if (existingSession.isSipCall()) {
                if (existingSession.getSecondaryMediaClient() != null) {
                    subscribeStreamListener = new SubscribeStreamListener(client, stream, existingSession.getSecondaryMediaClient());
                }
            } else {
                subscribeStreamListener = new SubscribeStreamListener(client, stream, existingSession.getMediaClient());
            }


            // Same provider choice as for publish, except that RTSP does not block the WebRTC
            // path, and an empty provider falls back to WebRTC instead of being passed through.
            if (!Strings.isNullOrEmpty(stream.getSdp()) && stream.getSdp().contains("ice")) {
                session.preInitialize(client, "WebRTC", false, false, null, codecs, null, true, true, true, stream.getProfiles());
            } else if (client.getClient() instanceof WebRTCAgent && useWebrtcAgentSdp) {
                session.preInitialize(client, "WebRTC", false, false, null, codecs, null, true, true, true, stream.getProfiles());
            } else if (!Strings.isNullOrEmpty(mediaProvider)) {
                session.preInitialize(client, mediaProvider, false, client.getClientConfig().isWsTunnel(), null, codecs, null, false, false, false, stream.getProfiles());
            } else {
                session.preInitialize(client, "WebRTC", false, client.getClientConfig().isWsTunnel(), null, codecs, null, false, false, false, stream.getProfiles());
            }

            session.setStream(stream);
            session.setRecord(stream.getRecord());
            session.setOwner(client.getClient().getClientId());
            session.addSessionEventListener(subscribeStreamListener);
            // For an MSE player the stream's SDP is replaced by the relay's fixed SDP before
            // negotiation, so the SDP-answer branch below runs for such streams.
            if (PlayerType.isMse(stream.getMediaProvider())) {
                stream.setSdp(CustomAvccRelay.mseSdp);
            }
            // A height of 0 leaves the resolution unrequested, and the bitrate calls follow the
            // same pattern as on the publish side.
            if (stream.getHeight() > 0) {
                session.setRequestedVideoResolution(stream.getWidth(), stream.getHeight());
            }
            if (stream.getBitrate() > 0) {
                session.setRequestedVideoBitrate(stream.getBitrate(), false);
            }
            if (stream.getMinBitrate() > 0 || stream.getMaxBitrate() > 0) {
                session.setRequestedVideoBitrate(stream.getMinBitrate(), stream.getMaxBitrate(), false);
            }
            // Quality is passed through unchanged, and the HLS flag is set again on this side
            // after setup.
            session.setRequestedVideoQuality(stream.getQuality());
            session.setHls(hls);
        }
        // An extra caller-supplied listener is added after the publish or subscribe listener.
        if (sessionListener != null) {
            session.addSessionEventListener(sessionListener);
        }
        // How the session is negotiated: a client SDP is answered. An Agent without SDP gets a
        // locally generated SDP, recvonly for publish and sendonly for play. All other clients
        // only receive the local audio and video ports.
        if (!Strings.isNullOrEmpty(stream.getSdp())) {
            setRemoteSDP(client, stream.getSdp(), session, existingSession);
        } else if (client.getClient() instanceof Agent) {
            try {
                 // The generated SDP is sent to the agent as the remote description. Audio reuses
                 // the source's audio session only when that session has a media processor; video
                 // reuses the source's video session whenever a source exists.
                 if (stream.isPublished()) {
                    AnswerDescriptionConfig audioDescr = new AnswerDescriptionConfig(true, SdpDirection.recvonly);
                    if (existingSession != null && existingSession.getAudioSession().getMediaProcessor() != null) {
                        audioDescr.setSession(existingSession.getAudioSession());
                    }
                    MediaDescriptionConfig videoDescr = new MediaDescriptionConfig(true, SdpDirection.recvonly);
                    if (existingSession != null) {
                        videoDescr.setSession(existingSession.getVideoSession());
                    }
                    SessionDescription sessionDescription = session.createLocalSdp(audioDescr, videoDescr, new OfferDescriptionConfig(false, null));
                    client.getCallbackHandler().setRemoteSDP(session.getId(), sessionDescription.toString(), true, null);
                } else {
                    AnswerDescriptionConfig audioDescr = new AnswerDescriptionConfig(true, SdpDirection.sendonly);
                    if (existingSession != null && existingSession.getAudioSession().getMediaProcessor() != null) {
                        audioDescr.setSession(existingSession.getAudioSession());
                    }
                    MediaDescriptionConfig videoDescr = new MediaDescriptionConfig(true, SdpDirection.sendonly);
                    if (existingSession != null) {
                        videoDescr.setSession(existingSession.getVideoSession());
                    }
                    SessionDescription sessionDescription = session.createLocalSdp(audioDescr, videoDescr, new OfferDescriptionConfig(false, null));
                    client.getCallbackHandler().setRemoteSDP(session.getId(), sessionDescription.toString(), true, null);
                }
            } catch (ProtocolException | IOException | PortAllocationException | RuntimeException e) {
                // Stopping here releases whatever the failed negotiation set up before the caller
                // sees the exception.
                session.stop();
                throw e;
            }

        } else {
            // Plain clients without SDP are only given the session's local audio and video ports.
            client.getCallbackHandler().setRemotePorts(stream.getMediaSessionId(), session.getAudioSession().getLocalPort(), session.getVideoSession().getLocalPort(), true);
        }

        return session;
    }

    /**
     * Does nothing unless RTMP_PUSH_AUTO_START is set. An empty result from findTransponders
     * means no transponder exists yet for these options, so one is started.
     */
    protected static void republishAsRtmp(MediaSession session) {
        if (Settings.RTMP_PUSH_AUTO_START.getValue()) {
            // The request carries the session id, the configured push URL and the stream name, and
            // the same object is first used as the search key.
            TransponderStartup re = new TransponderStartup();
            re.setMediaSessionId(session.getId());
            re.setRtmpUrl(Settings.RTMP_PUSH_AUTO_START_URL.getValue());
            re.setStreamName(session.getStream().getName());
            // A non-empty result is logged as an existing transponder, and nothing is started.
            if (TransponderManager.getInstance().findTransponders(re).isEmpty()) {

                try {
                    log.info("Republish stream " + re);
                    // A failed start is only logged; the published session keeps running without
                    // the push.
                    TransponderManager.getInstance().start(re);

                } catch (Exception e) {
                    log.error("Failed to create transponder", e);
                }
            } else {
                log.error("Transponder already exists");
            }


        }
    }

    /**
     * Registers a finished subscriber session with SessionManager and with the client, unless the
     * client was released meanwhile. In that case the session is stopped, with any error only
     * logged, and removed under the stream's id. False is returned so the caller fails the play.
     */
    protected static boolean addSubscribeSession(MediaWCSClient client, Stream stream, MediaSession session) {
        if (!client.isReleased()) {
            SessionManager.getInstance().addSession(session);
            client.addSubscribeStream(stream, session);
            if (log.isDebugEnabled()) {
                log.debug("added subscribe session " + session.getId());
            }
            return true;
        }
        log.info("MediaClient already disconnected " + client.getClient().getClientId());
        try {
            session.stop();
        } catch (Throwable e) {
            log.error("Failed to stop media session " + session.getId() + " for already disconnected client.");
        }
        SessionManager.getInstance().removeSession(stream.getMediaSessionId());
        return false;
    }


    /**
     * Uses the same release check as addSubscribeSession, but on success only the client's publish
     * list is updated and SessionManager is not touched.
     */
    protected static boolean addPublishSession(MediaWCSClient client, Stream stream, MediaSession session) {
        if (!client.isReleased()) {
            client.addPublishStream(stream);
            if (log.isDebugEnabled()) {
                log.debug("added publish session " + session.getId());
            }
            return true;
        }
        log.info("MediaClient already disconnected " + client.getClient().getClientId());
        try {
            session.stop();
        } catch (Throwable e) {
            log.error("Failed to stop media session " + session.getId() + " for already disconnected client.");
        }
        SessionManager.getInstance().removeSession(stream.getMediaSessionId());
        return false;
    }

    /**
     * Alive means not terminated and having a media client that reports it is processing media; a
     * missing media client gives false.
     */
    public static boolean isPublishedStreamAlive(MediaSession session) {
        if (session.isTerminated()) return false;
        if (session.getMediaClient() != null && session.getMediaClient().isProcessingMedia()) {
            return true;
        }
        return false;
    }


    protected static void notifyStreamIllegalArguments(MediaWCSClient client, Stream stream) {
        notifyStreamIllegalArguments(client, stream, "MediaSessionId is null");
    }

    /**
     * Null and empty ids both fail with the info MediaSessionId is null and return false, so
     * callers stop on false.
     */
    protected static boolean assertMediaSessionIdPresent(MediaWCSClient client, Stream stream) {
        if (stream.getMediaSessionId() == null || stream.getMediaSessionId().isEmpty()) {
            notifyStreamIllegalArguments(client, stream);
            return false;
        }
        return true;
    }

    protected static void notifyStreamIllegalArguments(MediaWCSClient client, Stream stream, String info) {
        stream.setStatus(StreamStatus.FAILED);
        stream.setInfo(info);
        client.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    /***
     *  incoming link
     * @param state
     * @return mirror state if state defined for incoming side of link, otherwise same state
     */
    public static SdpDirection invertSdpState(SdpDirection state) {
        // Turns the remote direction into the answering one: remote sendonly becomes local
        // recvonly and the reverse, while any other value and null pass through.
        if (state != null) {
            if (state == SdpDirection.recvonly) return SdpDirection.sendonly;
            if (state == SdpDirection.sendonly) return SdpDirection.recvonly;
        }
        return state;
    }

    /**
     * Applies the client's offer to the session, builds the answer and sends it back through the
     * callback handler. An empty codec result from the offer throws MediaException. Each listed
     * exception, RuntimeException included, stops the session before it is rethrown.
     */
    protected static void setRemoteSDP(MediaWCSClient client, String sdp, MediaSession session, MediaSession existingSession) throws ParseException, SdpException, MediaException, ProtocolException, IOException, PortAllocationException {
        try {
            if (session.setRemoteSDP(sdp, false, false).isEmpty()) {
                log.error("No supported codecs found!");
                throw new MediaException("No codecs found");
            }
            // Each direction mirrors the remote one, so remote sendonly audio gets a recvonly
            // answer. With a source session, its media sessions are linked (audio only when it has
            // a media processor), and an inactive source direction overrides the mirrored one.
            AnswerDescriptionConfig audioDescr = new AnswerDescriptionConfig(false, invertSdpState(session.getAudioSession().getRemoteSdpState()));
            if (existingSession != null) {
                if (existingSession.getAudioSession().getMediaProcessor() != null) {
                    audioDescr.setSession(existingSession.getAudioSession());
                }
                if (SdpDirection.inactive.equals(existingSession.getAudioSession().getSdpState())) {
                    audioDescr.setSdpState(existingSession.getAudioSession().getSdpState());
                }
            }
            MediaDescriptionConfig videoDescr = new MediaDescriptionConfig(false, invertSdpState(session.getVideoSession().getRemoteSdpState()));
            if (existingSession != null) {
                videoDescr.setSession(existingSession.getVideoSession());
                if (SdpDirection.inactive.equals(existingSession.getVideoSession().getSdpState())) {
                    videoDescr.setSdpState(existingSession.getVideoSession().getSdpState());
                }
            }
            SessionDescription localSdp = session.createLocalSdp(audioDescr, videoDescr, new OfferDescriptionConfig(false, null));
            client.getCallbackHandler().setRemoteSDP(session.getId(), localSdp.toString(), true, null);
        } catch (ParseException | SdpException | MediaException | ProtocolException | IOException | PortAllocationException | RuntimeException e) {
            session.stop();
            throw e;
        }
    }


    /**
     * Calls createSession with a composite flag taken from the stream's profiles. A non-null
     * result is treated as the id being taken and reported as MediaSessionId is already in use; a
     * null result returns true.
     */
    protected static boolean assertMediaSessionIdNotInUse(MediaWCSClient client, Stream stream) {
        boolean useComposite = (stream.getProfiles() != null) && !stream.getProfiles().isEmpty();
        MediaSession session = SessionManager.getInstance().createSession(stream.getMediaSessionId(), useComposite);
        if (session != null) {
            notifyStreamIllegalArguments(client, stream, "MediaSessionId is already in use");
            return false;
        }
        return true;
    }

    /**
     * Follows the media client, WCS client and connection to the connection's session id. Any
     * exception on that chain, a null reference included, is logged, and the literal text null is
     * returned.
     */
    public static String sessionId(MediaSession session) {
        String result = "null";
        try {
            result = session.getMediaClient().getWCSClient().getConnection().getSessionId();
        } catch (Exception e) {
            log.error("Can't get sessionId", e);
        }
        return result;
    }

    /**
     * Hours are not wrapped, and minutes and seconds are remainders: 3725000 ms gives 01:02:05,
     * and 100 hours print as 100:00:00.
     */
    public static String formatMillis(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    public static void logStreamStatus(Stream stream) {
        logStreamStatus(stream, null);
    }

    /**
     * Writes one summary per stream, as an SDR log line and a FrepService entry. Without a session
     * only stream fields are reported and all metrics stay zero or empty. With a session, start
     * time, client session id, duration, subscriber count, codecs, statistics and deflated SDP
     * dumps are added.
     */
    public static void logStreamStatus(Stream stream, MediaSession session) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String client = stream.getSessionId();
        String time_start = "0";

        String webRTCSessionId = stream.getMediaSessionId();
        long duration = 0;
        String info = stream.getInfo() == null ? "" : stream.getInfo();
        String status = stream.getDescription() == null ? "" : stream.getDescription();
        String direction = stream.isPublished() ? "PUBLISH" : "SUBSCRIBE";
        String streamName = stream.getName();
        int subscribers = 0;
        short lostCount = 0;
        int syncSecs = 0;
        String acodec = "";
        short width = 0;
        short height = 0;
        short pliCount = 0;
        short nackCount = 0;
        int bitrate = 0;
        short fps = 0;
        short bFrameCount = 0;
        String vcodec = "";
        byte[] localSdp = null;
        byte[] sdp = null;

        if (session != null) {
            // A start time of 0 gives the start text 0 and a duration of 0; otherwise duration is
            // end minus start in milliseconds.
            time_start = session.getTimeStarted() == 0 ? "0" : sdf.format(session.getTimeStarted());
            client = sessionId(session);
            duration = session.getTimeStarted() == 0 ? 0 : session.getTimeEnded() - session.getTimeStarted();
            subscribers = session.getMediaClient().getSubscribersCount();
            AudioSession audioSession = session.getAudioSession();
            if (audioSession != null) {
                acodec = audioSession.getPlayerCodec() != null ? audioSession.getPlayerCodec().getName() : "";
                AudioStats as = null;
                // Subscribers report the stats for media sent to them and publishers the stats for
                // media the session received; the same split applies to the video statistics
                // below.
                if (!stream.isPublished()) {
                    as = audioSession.getAudioMetrics();
                } else {
                    as = audioSession.getSessionMetrics();
                }
                if (as != null) {
                    lostCount = (short) as.getLostCount();
                    // The sync value is divided by 1000 and floored, so 2500 gives 2; zero or
                    // negative values leave 0.
                    long syncValue = as.getMetricValues().get(MetricType.AUDIO_SYNC.name()).longValue();
                    if (syncValue > 0) {
                        syncSecs = (int) Math.floor(syncValue / 1000.0);
                    }
                }
            }
            VideoSession videoSession = session.getVideoSession();
            if (videoSession != null) {
                vcodec = videoSession.getCurrentCodec() != null ? videoSession.getCurrentCodec().getName() : "";
                VideoStats vs = null;
                if (!stream.isPublished()) {
                    vs = videoSession.getOutgoingVideoStatistics();
                } else {
                    vs = videoSession.getIncomingVideoStatistics();
                }
                if (vs != null) {
                    width = (short) vs.getWidth();
                    height = (short) vs.getHeight();
                    pliCount = (short) vs.getPliCount();
                    nackCount = (short) vs.getNackCount();
                    // Bitrate is divided by 1000 and floored, so 1536000 gives 1536; zero or
                    // negative values leave 0.
                    if (vs.getBitrate() > 0) {
                        bitrate = (int) Math.floor(vs.getBitrate() / 1000.0);
                    }
                    fps = (short) vs.getFps();
                    bFrameCount = (short) vs.getBFrameCount();
                }
            }
            // The SDP dumps are compressed with deflateString before being handed to FrepService;
            // an empty dump leaves the array null.
            String localSdpDump = session.getLocalSessionDescription().toString();
            if (localSdpDump != null && !localSdpDump.equals(""))
                localSdp = deflateString(localSdpDump);
            String sdpDump = session.getSessionDescription().toString();
            if (sdpDump != null && !sdpDump.equals("")) sdp = deflateString(sdpDump);
        }

        // Eleven semicolon-separated fields in a fixed order, with the duration formatted by
        // formatMillis. FrepService instead receives the duration in whole seconds, so 61999 ms
        // gives 61.
        logSDR.info("{};{};{};{};{};{};{};{};{};{};{};", time_start, stream.getMediaProvider(), streamName, webRTCSessionId, formatMillis(duration), stream.getStatus(), info, status, direction, subscribers, client);
        FrepService.getInstance().logMediaSession(client, webRTCSessionId, (long) Math.floor(duration / 1000.0), stream.getStatus().toString(), info, streamName, subscribers, lostCount, syncSecs, acodec, width, height, pliCount, nackCount, bitrate, fps, bFrameCount, vcodec, localSdp, sdp);
    }

    /**
     * Encodes the text as UTF-8 and runs a single deflate pass at the default level, then returns
     * only the bytes produced. end() frees the Deflater's native memory before returning.
     */
    public static byte[] deflateString(String string) {
        // Create the compressor
        Deflater compressor = new Deflater();

        // Give the compressor the data to compress
        byte[] input = string.getBytes(StandardCharsets.UTF_8);
        byte[] output = new byte[input.length];
        compressor.setInput(input);
        compressor.finish();

        // Compress the data
        final int compressedDataLength = compressor.deflate(output);
        compressor.end();

        // The result is sized to exactly the compressed length, so it carries no unused trailing
        // bytes.
        byte[] result = new byte[compressedDataLength];
        System.arraycopy(output, 0, result, 0, compressedDataLength);
        return result;
    }

    /**
     * Returns true whenever the client holds this subscription, even when the session is missing
     * or no TCP relay was resumed, since those cases are only logged. False means the stream is
     * not one of the client's subscriptions. Only a successful resume sends PLAYING.
     */
    protected static boolean resumeStream(MediaWCSClient client, Stream stream) {
        if (client.containsSubscribeStream(stream)) {
            MediaSession session = SessionManager.getInstance().getSession(stream.getMediaSessionId());
            if (session != null) {
                // The call with false is the resume request, and a true result is treated as
                // success.
                if (session.suspendTcpRelaySession(false)) {
                    log.info("Resume stream " + stream);
                    stream.setStatus(StreamStatus.PLAYING);
                    client.getCallbackHandler().notifyStreamStatusEvent(stream);
                } else {
                    log.warn("No tcp relay available for stream " + stream.getMediaSessionId());
                }
            } else {
                log.warn("Requested stream not found!");
            }
            return true;
        }
        return false;
    }

    /**
     * Acts only when MIXER_AUTO_START is set. A mixer agent keeps its own config, and any other
     * client gets a default MixerConfig. The stream name gives a room name and an id, the room's
     * mixer is played through AgentFactory, and the id is added once the mixer reports ready. True
     * means the play was requested, not that the stream joined.
     */
    protected static boolean addToMixer(IClient client, Stream stream) {
        MixerConfig config;
        if (client instanceof MixerAgent) {
            config = ((MixerAgent) client).getConfig();
        } else {
            config = new MixerConfig();
        }

        if (Settings.MIXER_AUTO_START.getValue()) {
            try {
                MixerAutoCreateIdentifier id = new MixerAutoCreateIdentifier(stream.getName());
                MixerAgentFilter filter = new MixerAgentFilter(config);
                filter.setLocalStreamName(id.roomName);
                filter.setRemoteStreamName(id.roomName);

                filter.setUri(new URI("mixer://" + id.roomName).toASCIIString());


                AgentFactory.play(filter, new AgentListener() {

                    @Override
                    public void onReadyToPlay(Agent agent, String streamName) {
                        if (agent instanceof MixerAgent) {
                            MixerAgent mixerAgent = (MixerAgent) agent;
                            try {
                                // Only a ready event for this room adds the stream, with audio and
                                // video as the mixer's config allows.
                                if (streamName.equals(id.roomName)) {
                                    mixerAgent.addStream(id.id, mixerAgent.getConfig().isHasAudio(), mixerAgent.getConfig().isHasVideo());
                                }
                            } catch (StreamNotFoundException e1) {
                                log.error("Stream could not be found", e1);
                            }
                        } else {
                            log.error("Agent instance is not a Mixer!!!");
                        }
                    }

                    @Override
                    public void onNotFound(String name) {//possible not found
                        log.warn("Mixer not found, should not happen");
                    }

                    @Override
                    public void onConnectionFailed() {//possible failed
                        log.warn("Mixer connection failed, should not happen");

                    }

                    @Override
                    public void onPlayFailed(String reason) {//possible failed
                        log.warn("Mixer play failed, should not happen");

                    }

                    @Override
                    public void onShutdown() {
                        if (log.isDebugEnabled()) {
                            log.debug("Mixer shutting down");
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException is logged at debug level only, any other exception
                // as an error, and both return false.
                if (log.isDebugEnabled()) {
                    log.debug("Mixer: " + e.getMessage());
                }
                return false;
            } catch (Exception e) {
                log.error("Failed to handle record rtmp stream", e);
                return false;

            }
            return true;
        }
        return false;
    }
}
