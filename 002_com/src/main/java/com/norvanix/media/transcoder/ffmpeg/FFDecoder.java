/*
 * Declares the decoder contract and adds static helpers that act on a DecoderResult according to
 * the mode recorded in it, so callers can free, clone or move a result without holding a decoder
 * instance.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.MediaResource;
import com.norvanix.media.codec.Terminatable;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.TranscoderException;

public interface FFDecoder extends Terminatable, MediaResource {
    void setExtraData(byte[] extraData) throws TranscoderException;

    DecoderResult decode(byte[] data, long timecode, long syncTime, int width, int height, FrameType pic_type) throws TranscoderException;

    void close();

    void setVideoResolution(DecoderVideoResolution decoderVideoResolution);

    boolean hasDecodingPoint();

    /**
     * Only JNI-mode results reach the native free; a result in any other mode is left alone.
     */
    static void freeResult(DecoderResult result){
        if(TranscoderMode.JNI.equals(result.getMode()))
            FFDecoderNative.freeResult(result);
    }

    /**
     * QUEUE results are cloned by QueueFFDecoder; every other mode, JNI included, goes to the
     * native clone.
     */
    static DecoderResult cloneResult(DecoderResult result){
        if(TranscoderMode.QUEUE.equals(result.getMode())){
            return QueueFFDecoder.cloneResult(result);
        } else {
            return FFDecoderNative.cloneResult(result);
        }
    }

    /**
     * Copying device memory to host works only outside QUEUE mode; a QUEUE result throws a
     * RuntimeException.
     */
    static void transferResultFromDeviceToHost(DecoderResult result){
        if(TranscoderMode.QUEUE.equals(result.getMode())){
            throw new RuntimeException("Operation not supported");
        } else {
            FFDecoderNative.transferResultFromDeviceToHost(result);
        }
    }

    /**
     * Static teardown passed straight to FFDecoderNative, the counterpart of the initialize call
     * made when that class loads.
     */
    static void destroy(){
        FFDecoderNative.destroy();
    }

    @Override
    long getId();

    @Override
    String getName();

    @Override
    long getProcessedDataSize();

    @Override
    void processedDataSize(byte[] data);

    @Override
    void terminate();

    @Override
    boolean gotNewPacketFlag();

    @Override
    void resetGotNewPacketFlag();
}
