/*
 * Keeps a process-wide registry of named multi-stream recorders. createRecorder makes a
 * MultiStreamRecorder, and addStream attaches a media session to it and registers it with the
 * session's media client as both an audio and a video recorder. removeStream undoes both steps,
 * and a listener calls it automatically when the session fails or shuts down. Failures are
 * reported as ConflictException, NotFoundException, IllegalArgumentsException or
 * StreamNotFoundException.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.mp4.MediaWriter;
import com.norvanix.media.mp4.MultiStreamRecorder;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for managing multitrack recorders
 */
public class MultipleRecorderProcessorsManager {

    private static MultipleRecorderProcessorsManager instance;

    private HashMap<String, MediaWriter> recorders = new HashMap<>();

    private MultipleRecorderProcessorsManager() {}

    /**
     * Created on first use; the lock makes concurrent first calls share one instance.
     */
    public synchronized static MultipleRecorderProcessorsManager getInstance() {
        if (instance == null) {
            instance = new MultipleRecorderProcessorsManager();
        }
        return instance;
    }

    /**
     * Create recorder
     */
    public MediaWriter createRecorder(String recorderName) {
        // Recorder names are unique; a second create with the same name fails with a conflict.
        if (recorders.containsKey(recorderName)) {
            throw new ConflictException("Recorder already started");
        }

        recorders.put(recorderName, new MultiStreamRecorder(recorderName));

        return recorders.get(recorderName);
    }

    /**
     * Add stream to recorder
     */
    public void addStream(String recorderName, final MediaSession session) throws StreamNotFoundException {
        // Checks run in order: a null session or a missing media client, then an unknown recorder,
        // then a session that is already attached.
        if (session == null) {
            throw new StreamNotFoundException("Stream not found");
        }

        MediaClient mediaClient = session.getMediaClient();
        if (mediaClient == null) {
            throw new StreamNotFoundException("Stream not found");
        }

        if (!recorders.containsKey(recorderName)) {
            throw new NotFoundException("Recorder not found");
        }

        if (recorders.get(recorderName).getStreams().contains(session)) {
            throw new ConflictException("Stream is already recording");
        }

        // The listener removes the stream on creation problems, writer errors, missing RTP,
        // shutdown, proxy close, ICE failure, DTLS alerts or a wrong fingerprint. Establishment
        // and video format events are ignored.
        SessionListener listener = new SessionListener() {
            @Override
            public void onSessionEstablished(MediaSession mediaSession) {}

            @Override
            public void onSessionCreationProblem(String mediaSessionId) {
                removeStream(recorderName, session);
            }

            @Override
            public void onVideoFormat(MediaSession mediaSession, VideoFormat videoFormat) {}

            @Override
            public void onFFWriterError(Exception e, boolean writerCreated) {
                removeStream(recorderName, session);
            }

            @Override
            public void onNoRtpActivity(String mediaSessionId) {
                removeStream(recorderName, session);
            }

            @Override
            public void onSessionShutdown(MediaSession mediaSession) {
                // The shutdown event passes its own session, while the other events use the
                // session captured when the stream was added.
                removeStream(recorderName, mediaSession);
            }

            @Override
            public void onProxyClosed() {
                removeStream(recorderName, session);
            }

            @Override
            public void onIceFailed(String id) {
                removeStream(recorderName, session);
            }

            @Override
            public void onDtlsAlert(short alertLevel, short alertDescription, String alertType, Throwable cause) {
                removeStream(recorderName, session);
            }

            @Override
            public void onWrongFingerprint(String dtlsFingerprint, String certificateFingerprint) {
                removeStream(recorderName, session);
            }
        };
        // The same listener is registered on the session and handed to the recorder through
        // attachStream.
        session.addSessionEventListener(listener);
        recorders.get(recorderName).attachStream(session, listener);
        // The recorder is registered for both audio and video, and removeStream unregisters both.
        mediaClient.addMultipleAudioRecorder(recorders.get(recorderName));
        mediaClient.addMultipleVideoRecorder(recorders.get(recorderName));
    }

    /**
     * Remove stream from recorder
     */
    public static void removeStream(String recorderName, final MediaSession session) {
        // The method is static so the listener can call it; it reaches the registry through the
        // singleton.
        HashMap<String, MediaWriter> recorders = getInstance().recorders;
        if (!recorders.containsKey(recorderName)) {
            throw new NotFoundException("No recorder found");
        }

        if (!recorders.get(recorderName).getStreams().contains(session)) {
            throw new IllegalArgumentsException("No stream in recorder");
        }

        // The session is detached before the media client is checked, so a session with no client
        // is still detached.
        recorders.get(recorderName).detachStream(session);
        MediaClient mediaClient = session.getMediaClient();
        if (mediaClient == null) return;
        mediaClient.removeMultipleAudioRecorder(recorders.get(recorderName));
        mediaClient.removeMultipleVideoRecorder(recorders.get(recorderName));
    }

    /**
     * Get all recorders list
     */
    public ArrayList<MediaWriter> getRecordersList() {
        // Returns a copy, so changes to the registry after the call do not affect the list.
        return new ArrayList<MediaWriter>(recorders.values());
    }

    /**
     * Stop recorder if exists
     */
    public void closeRecorder(String recorderName) throws ConflictException {
        // The recorder is stopped before it is removed; an unknown name throws NotFoundException.
        if (!recorders.containsKey(recorderName)) throw new NotFoundException("Recorder already stopped");
        recorders.get(recorderName).stop();
        recorders.remove(recorderName);
    }

}
