/*
 * Declares the contract for a writer that takes audio chunks and video frames tagged by stream
 * name, has media sessions attached with a listener and later detached, reports its streams, path
 * and id, and is stopped at the end.
 */
package com.norvanix.media.mp4;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.listeners.SessionListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface MediaWriter {
    Logger LOG = LoggerFactory.getLogger(MediaWriter.class);

    public void writeAudio(AudioDataChunk frame, String stream);
    public void writeVideo(Codec codec, MediaFrame mf, String stream);
     void attachStream(MediaSession stream, SessionListener listener);
    public void detachStream(MediaSession stream);

    public List<MediaSession> getStreams();
    public String getPath();
    public String getId();
    public void stop();

}
