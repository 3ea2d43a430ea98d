/*
 * Keeps a process-wide registry of running transponders, keyed by each transponder's stream media
 * session id. startTransponder rejects a duplicate transponder or an RTMP URL already in use,
 * finds the published session by stream name and applies startup options. It then clones and
 * adjusts the session's stream, picks an implementation by setting and starts it. The transponder
 * is registered only if start succeeds. Lookup, filtered search, listing and removal all work on
 * the same concurrent map.
 */
package com.norvanix.media.transponder;

import com.norvanix.media.session.SessionManager;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.TransponderFilter;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.commons.rmi.operations.exception.SoundFileNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.TransponderConflictException;
import com.norvanix.server.commons.rmi.operations.exception.TransponderNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.server.remote.rtmp.RtmpWriterFactory;
import com.norvanix.media.session.MediaSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransponderManager {

    private final static Logger LOG = LoggerFactory.getLogger(TransponderManager.class);

    /**
     * Keyed by getStream().getMediaSessionId(); entries leave only through removeTransponder.
     */
    private Map<String, MediaTransponder> transponders = new ConcurrentHashMap<>();

    /**
     * Created eagerly in the static initializer, so getInstance always returns the same instance.
     */
    private static final TransponderManager instance;

    static {
        instance = new TransponderManager();
    }

    /**
     * @return the instance
     */
    public static synchronized TransponderManager getInstance() {
        return instance;
    }

    /**
     * Starts without waiting for the RTMP connection; reconnect calls startTransponder with true
     * instead.
     */
    public MediaTransponder start(TransponderStartup transponderStartup) throws TransponderConflictException, UrlConflictException, TransponderNotFoundException, SoundFileNotFoundException {
        return startTransponder(transponderStartup, false);
    }

    public MediaTransponder startTransponder(TransponderStartup transponderStartup, boolean waitForConnect) throws TransponderConflictException, UrlConflictException, TransponderNotFoundException, SoundFileNotFoundException {
        List<MediaTransponder> mediaTranspondersSearchResults = findTransponders(transponderStartup);
        if (mediaTranspondersSearchResults.size() > 0) {
            throw new TransponderConflictException("Transponder with same name and rtmpUrl already exist");
        }

        String finalRtmpUrl = transponderStartup.getRtmpUrl() + "/" + transponderStartup.getRtmpTransponderStreamNamePrefix() + transponderStartup.getStreamName();
        if (RtmpWriterFactory.getInstance().isUrlUsed(finalRtmpUrl)) {
            throw new UrlConflictException(finalRtmpUrl + " is already used with other call");
        }

        // Returns null when no session publishes this name, which leads to
        // TransponderNotFoundException below.
        MediaSession mediaSession = SessionManager.getInstance().findPublishedByStreamName(transponderStartup.getStreamName());

        if (mediaSession != null) {
            // Runs before the transponder is built, so the muted and sound flags it sets on the
            // startup are already there; a missing sound file aborts the start.
            applyStartupOptions(transponderStartup);
            // The session's stream is cloned so that the RTMP URL and size set here do not change
            // it.
            Stream stream = mediaSession.getStream().clone();
            stream.setRtmpUrl(transponderStartup.getRtmpUrl());
            stream.setWidth(transponderStartup.getWidth());
            stream.setHeight(transponderStartup.getHeight());

            WCSClient feedingClient = null;
            // The secondary media client is used when there is one; the FFmpeg-writer path below
            // always uses the primary client.
            if (mediaSession.getSecondaryMediaClient() != null) {
                feedingClient = mediaSession.getSecondaryMediaClient().getWCSClient();
            } else {
                feedingClient = mediaSession.getMediaClient().getWCSClient();
            }

            MediaTransponder mediaTransponder = null;
            if (Settings.USE_RTMP_JAVA_CLIENT.getValue().booleanValue()) {
                mediaTransponder = new RtmpJavaTransponder(feedingClient, mediaSession, stream, false, transponderStartup, waitForConnect);
            } else {
                mediaTransponder = new FfmpegRtmpTransponder(mediaSession.getMediaClient().getWCSClient(), mediaSession, stream, false);
            }
            try {
                mediaTransponder.start();
            } catch (UrlConflictException e) {
                throw e;
            } catch (Exception e) {
                LOG.error("Transponder can't be initialized", e);
                throw new TransponderConflictException("Transponder can't be initialized");
            }
            // The key is the random id assigned in the transponder's constructor.
            transponders.put(mediaTransponder.getStream().getMediaSessionId(), mediaTransponder);
            return mediaTransponder;

        } else {
            throw new TransponderNotFoundException("Transponder didn't find stream with name " + transponderStartup.getStreamName());
        }
    }

    private void applyStartupOptions(TransponderStartup transponderStartup) throws com.norvanix.server.commons.rmi.operations.exception.SoundFileNotFoundException {
        // Only "mute" and "sound_on" have an effect; any other value, or no action option, changes
        // nothing.
        String action = transponderStartup.getOptionAsString("action", "");
        if (action.equals("mute")) {
            transponderStartup.setMuted(true);
        } else if (action.equals("sound_on")) {
            String soundFile = transponderStartup.getOptionAsString("soundFile", "");
            // A soundFile of "beep.wav" is looked up as MEDIA_DIR + "/beep.wav", resolved through
            // Config.getFullPath.
            File f = new File(Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/" + soundFile));
            if (!f.exists()) {
                throw new SoundFileNotFoundException("No such file or directory");
            }
            transponderStartup.setSoundEnabled(true);
        }
    }

    public MediaTransponder getTransponder(String transponderId) {
        return transponders.get(transponderId);
    }

    /**
     * Checks every registered transponder's filter match in turn and returns an empty list when
     * none match.
     */
    public List<MediaTransponder> findTransponders(TransponderFilter filter) {
        List<MediaTransponder> searchResults = new ArrayList<>();
        for (MediaTransponder mediaTransponder : getTransponders()) {
            if (mediaTransponder.getTransponder().matchesFilter(filter)) {
                searchResults.add(mediaTransponder);
            }
        }
        return searchResults;
    }

    public Collection<MediaTransponder> getTransponders() {
        Collection<MediaTransponder> mediaTransponders = transponders.values();
        // A read-only view over the map's live values, so it reflects later additions and
        // removals.
        return Collections.unmodifiableCollection(mediaTransponders);
    }

    /**
     * Returns null for an unknown id, and only unregisters the transponder without stopping it.
     */
    public MediaTransponder removeTransponder(String transponderId) {
        MediaTransponder mediaTransponder = transponders.remove(transponderId);
        return mediaTransponder;
    }

}
