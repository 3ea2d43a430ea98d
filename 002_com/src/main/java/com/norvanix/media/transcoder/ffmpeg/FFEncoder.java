/*
 * Declares the encoder contract: encode turns a DecoderResult into a TranscoderResult,
 * processedDataSize counts output given as byte chunks, and the static destroy calls
 * FFEncoderQueue.destroy and then FFEncoderNative.destroy.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.MediaResource;
import com.norvanix.media.codec.Terminatable;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;

public interface FFEncoder extends Terminatable, MediaResource {

    TranscoderResult encode(DecoderResult data) throws TranscoderException;

    void close();

    void setVideoResolutions(int width, int height);

    static void destroy() {
        FFEncoderQueue.destroy();
        FFEncoderNative.destroy();
    }

    void requestIFrame();

    @Override
    long getId();

    @Override
    String getName();

    @Override
    long getProcessedDataSize();

    @Override
    void processedDataSize(byte[][] data);

    @Override
    void terminate();

    @Override
    boolean gotNewPacketFlag();

    @Override
    void resetGotNewPacketFlag();
}
