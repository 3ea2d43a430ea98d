/*
 * Holds the bookkeeping shared by the native transcoders: needTranscoding is fixed at
 * construction, opened gates close(), and gotNewPacket is exposed through the Terminatable methods
 * to the CodecTerminator that close() starts. close() does nothing until opened is true, which
 * nothing in this class sets.
 */
package com.norvanix.media.transcoder.video.libavcodec;

import com.norvanix.media.codec.CodecTerminator;
import com.norvanix.media.codec.Terminatable;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.video.Transcoder;
import com.norvanix.util.Utils;

/**
 * Base of the native libtranscoder transcoders: decides whether transcoding is needed and shuts
 * the native instance down on a CodecTerminator thread once no frame is in flight.
 */
public abstract class AbstractVideoTranscoder implements Transcoder, Terminatable {

    protected final TranscoderConfig config;
    protected final boolean needTranscoding;
    /**
     * volatile so a value written by one thread is seen by another, such as the terminator thread
     * started in close().
     */
    protected volatile boolean opened = false;
    protected volatile boolean gotNewPacket = false;

    public AbstractVideoTranscoder(TranscoderConfig config) {
        this.config = config;
        this.needTranscoding = !config.getFrom().equals(config.getTo());
    }

    @Override
    public TranscoderConfig getTranscoderConfig() {
        return config;
    }

    @Override
    public boolean needTranscoding() {
        return needTranscoding;
    }

    @Override
    public synchronized void close() {
        // Checking opened inside the synchronized method means two concurrent closes start one
        // terminator; the second call returns here.
        if (!opened) {
            return;
        }
        opened = false;
        CodecTerminator terminator = new CodecTerminator(this);
        Utils.setThreadName("VideoTranscoder-CodecTerminator", terminator);
        terminator.start();
    }

    @Override
    public boolean gotNewPacketFlag() {
        return gotNewPacket;
    }

    @Override
    public void resetGotNewPacketFlag() {
        gotNewPacket = false;
    }
}
