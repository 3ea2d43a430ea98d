package com.norvanix.media.transcoder.video;

import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;

/**
 * One-step video transcoder of the libtranscoder generation: it takes encoded frames of one codec
 * and returns them encoded in another.
 */
public interface Transcoder {

    TranscoderConfig getTranscoderConfig();

    /**
     * False when source and target codec are the same and frames pass unchanged.
     */
    boolean needTranscoding();

    /**
     * Frame size of the stream, in pixels.
     */
    void setVideoResolutions(int width, int height) throws TranscoderException;

    void setExtraData(byte[] data) throws TranscoderException;

    TranscoderResult transcode(byte[] data, long timecode) throws TranscoderException;

    long getId();

    /**
     * Shuts the transcoder down; in AbstractVideoTranscoder a second call, or one before opening,
     * does nothing.
     */
    void close();
}
