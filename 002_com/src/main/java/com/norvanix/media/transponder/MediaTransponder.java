/*
 * Bridges an existing feeding media session to a stream by building a second media session that is
 * subscribed to it. start requires the stream to be set, checks the license and creates that
 * session from the SDP template. It also attaches a listener through which session events drive
 * the rest. On establishment the session is subscribed through the feed session's media client and
 * the stream is marked playing, while each failure event routes to stop. stop detaches and stops
 * the created session, marks the stream failed or stopped, removes the transponder from the
 * manager and posts a status event. Subclasses call finishStart once their output side is ready.
 */
package com.norvanix.media.transponder;

import com.norvanix.media.VideoFormat;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.error.MediaException;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.session2.OfferDescriptionConfig;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.Transponder;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.sip.call.error.ProtocolException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sdp.SdpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also serves as the MediaClient of the session it creates, with the client callbacks at the end
 * left empty.
 */
public abstract class MediaTransponder implements Lifecycle, MediaClient {

    /**
     * Read once at class load and spliced into both H264 fmtp lines of the template, so it must
     * stay declared above sdp.
     */
    protected static final String profiles = Settings.PROFILES.getValue();
    protected final static String LOGGER_NAME = "MediaTransponder";
    protected final static Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);

    /**
     * Template SDP description.
    */
    protected static String   sdp = "v=0" + "\r\n"
        + "o=- 1988962254 1988962254 IN IP4 0.0.0.0" + "\r\n"
        + "c=IN IP4 0.0.0.0" + "\r\n"
        + "t=0 0" + "\r\n"
        + "a=sdplang:en" + "\r\n"
        + "m=video 0 RTP/AVP 95 96" + "\r\n"
        + "a=rtpmap:95 H264/90000" + "\r\n"
        + "a=fmtp:95 profile-level-id="+profiles+";packetization-mode=0" + "\r\n"
        + "a=rtpmap:96 H264/90000" + "\r\n"
        + "a=fmtp:96 profile-level-id="+profiles+";packetization-mode=1" + "\r\n"
        + "a=recvonly" + "\r\n"
        + "m=audio 0 RTP/AVP 103 96 97 98 99 100 102 108 104" + "\r\n"
        + "a=rtpmap:108 mpeg4-generic/48000/1" + "\r\n"
        + "a=rtpmap:96 mpeg4-generic/8000/1" + "\r\n"
        + "a=rtpmap:97 mpeg4-generic/11025/1" + "\r\n"
        + "a=rtpmap:98 mpeg4-generic/12000/1" + "\r\n"
        + "a=rtpmap:99 mpeg4-generic/16000/1" + "\r\n"
        + "a=rtpmap:100 mpeg4-generic/22050/1" + "\r\n"
        + "a=rtpmap:104 mpeg4-generic/24000/1" + "\r\n"
        + "a=rtpmap:102 mpeg4-generic/32000/1" + "\r\n"
        + "a=rtpmap:103 mpeg4-generic/44100/1" + "\r\n"
        + "a=recvonly"+"\r\n";
    static {
        // A config entry named media_transponder.sdp replaces the built-in template, which is only
        // the fallback.
        sdp=Config.getInstance().readConfigAsString("media_transponder.sdp", sdp);
    }
    
    protected final WCSClient             client;
    protected Logger                      logger;
    /**
     * Must be assigned before start, which throws when it is null; stop and the listener
     * dereference it as well.
     */
    protected Stream                      stream;
    /**
     * The session this transponder subscribes to; its listeners are told of failures when
     * propagateErrors is on.
     */
    protected MediaSession                feedSession;
    /**
     * Created by start and null until then, a case stop and getTransponder both allow for.
     */
    protected MediaSession                mediaSession;

    /**
     * Chosen on establishment and null before then; stop skips the removal step while it is null.
     */
    protected MediaClient                 sessionClient;
    
    private String                        rtmpFlashVersion;
    // признак необходимости завершить ативную сессию встретив ошибку
    private boolean                       propagateErrors;
    private boolean                       muted = false;
    
    /**
     * Optional startup options; null when another constructor was used, which the sound and URL
     * code checks for.
     */
    protected TransponderStartup startup;
    
    public MediaTransponder(WCSClient client, MediaSession session, boolean propagateErrors) {
        this.client   = client;
        this.logger   = client.getLogger(LOGGER_NAME);
        this.feedSession   = session;
        this.propagateErrors   = propagateErrors;
        this.logger.info("Created media transponder, feeding session " + session.getId());        
    }
    
    public MediaTransponder(WCSClient client, MediaSession session, boolean propagateErrors, boolean muted) {
        this(client, session, propagateErrors);
        this.muted = muted;
    }

    public MediaTransponder(WCSClient client, MediaSession session, boolean propagateErrors,
            TransponderStartup startup) {
        this(client, session, propagateErrors);
        this.startup = startup;
        // startup must be non-null here, since its muted flag is read directly.
        this.muted = startup.isMuted();
    }    

    @Override
    public void start() throws Exception {
        if (this.stream == null) {
            // Subclasses must assign stream before calling start.
            throw new Exception("Stream object is null");
        }
                
        this.mediaSession = createMediaSession();
    }

    @Override
    public void stop(Throwable error) {
        logger.info("Terminate media transponder");
        // Teardown errors are logged and swallowed, so the status update and notifications below
        // still run.
        if (this.mediaSession != null) {
            try {
                //removeMediaSession
                if (sessionClient!=null){
                    // Unsubscribes from the feed side before stopping, undoing the addMediaSession
                    // done on establishment.
                    sessionClient.removeMediaSession(mediaSession);
                }
                //stop session
                this.mediaSession.stop();
            } catch (Exception e) {
                this.logger.error("Exception while terminating media transponder", e);
            }
        }

        // Only a real error with propagation enabled fails the feed session; a null error, or
        // propagation off, ends as a plain stop.
        if (propagateErrors && error != null) {
            //signal failure to the feeding session listeners
            logger.info("Terminate feeding session due to session error");
            for (SessionListener listener : this.feedSession.getSessionEventListeners()) {
                // Each listener gets the error wrapped in a new Exception, with the debug flag
                // false.
                listener.onFFWriterError(new Exception(error), false);
            }
            this.stream.setStatus(StreamStatus.FAILED);
        } else {
            this.stream.setStatus(StreamStatus.STOPPED);
        }
        
        // Deregisters by the stream's media session id, the same id the created session was built
        // with.
        TransponderManager.getInstance().removeTransponder(stream.getMediaSessionId());
        client.getClient().injectRestContext(stream);
        // Posts a StreamStatusEvent carrying the stream with its new status.
        ManagerApiConnection.instance().notifyApiAsync(client.getClient().getRestClientConfig(), "StreamStatusEvent", stream, true);
    }
    
    private MediaSession createMediaSession() throws Exception {
        // The license check comes before any codecs or session are created.
        Server.licenseManager.check();
        Codecs codecs = Codecs.create(null, true, CodecMode.STREAMING);
        // Failure callbacks below call stop with an error, so they end as FAILED when propagation
        // is on, while a closed proxy calls stop with null and ends as a plain stop.
        SessionListener sessionListener = new SessionListener() {
            
            @Override
            public void onSessionShutdown(MediaSession session) {
            }
            
            @Override
            public void onSessionCreationProblem(String errorMessage)
            throws SoftphoneCallException {
                MediaTransponder.this.stop(new Exception("Failed by error"));
            }
            
            @Override
            public void onProxyClosed() {
                MediaTransponder.this.stop(null);
            }
            
            @Override
            public void onNoRtpActivity(String errorMessage) throws SoftphoneCallException {
            }
            
            @Override
            public void onIceFailed(String errorMessage) {
                MediaTransponder.this.stop(new Exception("Failed by ICE error"));
            }
            
            @Override
            public void onDtlsAlert(short alertLevel, short alertDescription,
                    String alertMsg, Throwable error) {
                MediaTransponder.this.stop(error);
            }
            
            @Override
            public void onWrongFingerprint(String localFingerprint,
                    String remoteFingerprint) {
                MediaTransponder.this.stop(new Exception("Fingerprint error"));
            }
            
            @Override
            public void onVideoFormat(MediaSession session, VideoFormat format) {
                // The player size is copied only when both dimensions are present.
                if (format.getPlayerWidth()!=null && format.getPlayerHeight()!=null) {
                    stream.setWidth(format.getPlayerWidth());
                    stream.setHeight(format.getPlayerHeight());
                }
            }
            
            @Override
            public void onSessionEstablished(MediaSession session) {
                logger.info("Session established");                
                // The feed session's secondary media client is preferred when it has one;
                // otherwise its primary client is used.
                if (feedSession.getSecondaryMediaClient() != null) {
                    sessionClient = feedSession.getSecondaryMediaClient();                    
                } else {
                    sessionClient = feedSession.getMediaClient();
                }
                //start playing
                try {
                    // A false result means the subscription was refused, which is handled as a
                    // failure in the else branch.
                    if (sessionClient.addMediaSession(session)) {
                        if (startup!=null && startup.isSoundEnabled()) {
                            String soundFile = startup.getOptionAsString("soundFile", "");
                            // Boolean.valueOf yields true only for the text true in any case, so a
                            // missing or other value means the sound plays once.
                            boolean loop = Boolean.valueOf(startup.getOptionAsString("loop", "false"));
                            try {
                                session.startInjectSound(soundFile, loop);
                            } catch (FileNotFoundException e) {
                                // A missing sound file stops the transponder with an error
                                // carrying the file exception's message.
                                MediaTransponder.this.stop(new Exception(e.getMessage()));
                            }
                        }
                        logger.info("Subscribed to session");
                        stream.setStatus(StreamStatus.PLAYING);
                    } else {
                        logger.warn("Failed to subscribe to session");
                        MediaTransponder.this.stop(new Exception("Failed to subscribe to feeding session"));
                    }
                } catch (MediaException e) {
                    logger.info("Transcoding required but disabled in settings", e.getMessage());
                    MediaTransponder.this.stop(e);
                }
            }
            
            @Override
            public void onFFWriterError(Exception error, boolean isDebugModeEnabled) {
                logger.warn("FFWriter failed");
                MediaTransponder.this.stop(error);
            }
        };

        // Created under the stream's media session id, which stop later uses to remove this
        // transponder from the manager.
        MediaSession ms = SessionFactory.createInitializedSession(stream.getMediaSessionId(),
                this,
                "WebRTC",
                false,
                false,
                null,
                codecs,
                null);                
        // Marks the session as transponder output and turns off recording and, below, HLS.
        ms.setTransponder(true);
        ms.setStream(stream);
        ms.setRecord(false);
        ms.setOwner(client.getClient().getClientId());
        ms.addSessionEventListener(sessionListener);
        ms.setRequestedVideoResolution(stream.getWidth(), stream.getHeight());
        // A single target bitrate is applied only when positive; the min/max call after it runs
        // when either bound is positive, so both may run, with the range set last.
        if (stream.getBitrate() > 0) {
            ms.setRequestedVideoBitrate(stream.getBitrate(), false);
        }
        if (stream.getMinBitrate() > 0 || stream.getMaxBitrate() > 0) {
            ms.setRequestedVideoBitrate(stream.getMinBitrate(), stream.getMaxBitrate(), false);
        }
        ms.setRequestedVideoQuality(stream.getQuality());
        ms.setHls(false);
        
        // SDP is negotiated last, after resolution, bitrate and quality have been set on the
        // session.
        negotiateSdp(ms, null);
        
        return ms;
    }
    
    /**
     * Called by a transponder once its output writer is set up: the stream is then ready to play.
     */
    protected void finishStart() {
        // Marks the stream ready by sending the playStream notification.
        notifyStreamPlaying();
    }

    /**
     * Sends event notifying player that stream is ready for playback via rest api
     */
    protected void notifyStreamPlaying() {
        client.getClient().injectRestContext(stream);
        ManagerApiConnection.instance().notifyApiAsync(client.getClient().getRestClientConfig(),
                "playStream", stream, true);
    }

    private void negotiateSdp(MediaSession session, MediaSession otherSession) throws ParseException, SdpException, com.norvanix.media.error2.MediaException, ProtocolException, IOException, PortAllocationException {
        // The template is applied as the remote description first, because the answer directions
        // below are read from the remote state it sets.
        session.setRemoteSDP(sdp, false, false);
        // The local audio direction is the reverse of the remote one, so the template's recvonly
        // becomes a local sendonly.
        AnswerDescriptionConfig adc = new AnswerDescriptionConfig(false, reverseDirection(session.getAudioSession().getRemoteSdpState()));
        // The only call in this class passes null for otherSession, so neither setSession branch
        // runs there.
        if (otherSession!=null && otherSession.getAudioSession().getMediaProcessor()!=null) {
            adc.setSession(otherSession.getAudioSession());
        }
        MediaDescriptionConfig vdc = new MediaDescriptionConfig(false, reverseDirection(session.getVideoSession().getRemoteSdpState()));
        if (otherSession!=null) {
            vdc.setSession(otherSession.getVideoSession());    
        }
        OfferDescriptionConfig ofdc = new OfferDescriptionConfig(false, null); 
        
        session.createLocalSdp(adc, vdc, ofdc);
    }
    
    private SdpDirection reverseDirection(SdpDirection dir) {
        if (dir!=null) {
            // recvonly and sendonly swap; any other direction, and null, comes back unchanged.
            if (dir==SdpDirection.recvonly) {
                return SdpDirection.sendonly;
            } else if (dir==SdpDirection.sendonly) {
                return SdpDirection.recvonly;
            }
        }
        return dir;
    }
    
    public Stream getStream() {
        return stream;
    }

    public TransponderStartup getStartup() {
        return startup;
    }

    public Transponder getTransponder() {
        // Builds a new snapshot from the stream's current fields; the key frame interval is taken
        // from the stream's gop.
        Transponder transponder = new Transponder();
        transponder.setMediaSessionId(stream.getMediaSessionId());
        transponder.setStreamName(stream.getName());
        transponder.setRtmpUrl(stream.getRtmpUrl());
        transponder.setWidth(stream.getWidth());
        transponder.setHeight(stream.getHeight());
        transponder.setFps(stream.getFps());
        transponder.setKeyFrameInterval(stream.getGop());
        transponder.setRtmpFlashVersion(getRtmpFlashVersion());
        transponder.setMuted(isMuted());
        // Sound is reported off until start has created the session.
        if (mediaSession != null) {
            transponder.setSoundEnabled(mediaSession.isSoundInjecting());
        } else {
            transponder.setSoundEnabled(false);
        }
        return transponder;
    }

    public void setRtmpFlashVersion(String rtmpFlashVersion) {
        this.rtmpFlashVersion = rtmpFlashVersion;
    }

    public String getRtmpFlashVersion() {
        return rtmpFlashVersion;
    }

    @Override
    public MediaSession getMediaSession() {
        return mediaSession;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
    
    public void normalizeRtmpUrl() {
        // The startup's flag, when startup is present, overrides the global setting.
        boolean fullUrl = Settings.RTMP_TRANSPONDER_FULL_URL.getValue();
        if (startup!=null) {
            fullUrl = startup.isRtmpTransponderFullUrl();
        }
        if (fullUrl) {
            String name;
            // Example: a URL ending in /app/stream matches up to app/, so name becomes stream and
            // the URL is cut to end in /app; with /app/inst/stream both segments are taken and
            // name is again stream.
            String regex = "rtmp[s]?://[^/]*/([^/]*/){1,2}";
            name = stream.getRtmpUrl().replaceAll(regex, "");
            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);
            Matcher m = p.matcher(stream.getRtmpUrl());
            // If nothing matches, the URL stays as it is and name is the whole URL, since
            // replaceAll removed nothing.
            if (m.find()) {
                String url = m.group();
                //trim slash
                stream.setRtmpUrl(url.substring(0, url.length()-1));
            }
            stream.setName(name);
            logger.info("rtmp url" + stream.getRtmpUrl());
        }
    }

    /**
     * MediaClient methods are no-ops here; addMediaSession always refuses and isUsed reports
     * false.
     */
    @Override
    public void setMediaSession(MediaSession mediaSession) {
    }

    @Override
    public void removeMediaSession(MediaSession mediaSession) {
    }

    @Override
    public boolean addMediaSession(MediaSession mediaSession) {
        return false;
    }

  @Override
  public void setH264CodecExtraData(byte[] codecData, RtpVideoConfig rtpVideoConfig) {
  }

  @Override
  public void stopInternal() {
  }
  
  @Override
  public boolean isUsed() {    
    return false;
  }

    @Override
    public void onVideoOrientation(String orientation, int rotationAngle) {
    }    
}
