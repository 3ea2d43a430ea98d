/*
 * Wraps a native video transcoder reached through JNI: a static block loads the native library,
 * the constructor opens a native handle, and setVideoResolutions, decode and encode hand that
 * handle to the native method of the same name. Those three calls check the opened flag under the
 * instance monitor and throw DecoderClosedException while it is false, as after terminate has
 * closed the handle. requestIFrame and setExtraData do nothing and transcode returns null.
 */
package com.norvanix.media.transcoder.ipp;

import com.norvanix.media.codec.CodecTranscoder;
import com.norvanix.media.transcoder.DecoderClosedException;
import com.norvanix.media.transcoder.TranscoderBase;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPP based video transcoder
 *
 */
public class IPPTranscoder extends TranscoderBase implements CodecTranscoder {

    private static Logger log = LoggerFactory.getLogger("IPPTranscoder");

    static {
        String lib = "ipp";
        try {
            // A load failure is only logged, so the class still loads and any later native call
            // throws UnsatisfiedLinkError instead.
            System.loadLibrary(lib);
        } catch (Throwable e) {
            log.error("Can not load lib: " + lib, e);
        }
    }

    // transcoder id
    private long transcoder;


    /**
     * Create IPP transcoder
     * @param params
     */
    public IPPTranscoder(TranscoderConfig params) {
        super(params);

        // Holding the monitor makes the handle and flag written here visible to threads that later
        // enter the synchronized methods.
        synchronized (this) {
            needTranscoding = true;
            try {
                // open may throw anything; the error is logged, opened is not set to true and
                // transcoder keeps its default of 0.
                transcoder = open(params);
                opened = true;
                log.info("Init IPP transcoder: " + params + " -> " + transcoder);
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Sets video resolution of the native transcoder
     * @param width
     * @param height
     */
    @Override
    public synchronized void setVideoResolutions(int width, int height) throws DecoderClosedException {
        if (!opened) {
            throw new DecoderClosedException();
        }
        setVideoResolutions(transcoder, width, height);
    }

    @Override
    public void requestIFrame() throws DecoderClosedException {
        //NOP
    }

    @Override
    public void setExtraData(final byte[] data) throws DecoderClosedException {
        //NOP
    }

    @Override
    public TranscoderResult transcode(byte[] in, long timecode) throws DecoderClosedException {
        return null; //NOP
    }

    @Override
    public synchronized TranscoderResult decode(byte[] data, long timestamp, boolean isLastPacketInFrame) throws DecoderClosedException {
        if (!opened) {
            throw new DecoderClosedException();
        }
        return decode(transcoder, data, timestamp, isLastPacketInFrame);
    }

    @Override
    public synchronized TranscoderResult encode(byte[] in, long timecode, boolean force, int width) throws DecoderClosedException {
        if (!opened) {
            throw new DecoderClosedException();
        }
        return encode(transcoder, in, timecode, force, width);
    }

    @Override
    public long getId() {
        // Not synchronized; returns 0 when open failed.
        return transcoder;
    }

    /**
     * Each native method except open takes the handle that open returned as its first argument.
     */
    public native long open(TranscoderConfig params);

    public native void close(long t);

    public native TranscoderResult decode(long t, byte[] in, long timecode, boolean keyframe);

    public native TranscoderResult encode(long t, byte[] in, long timecode, boolean force, int width);

    public native void setVideoResolutions(long t, int width, int height);

    @Override
    public synchronized void terminate() {
        if (opened) {
            opened = false;
            // opened is cleared first, so a repeated terminate skips close and the handle is never
            // closed twice.
            close(transcoder);
        }
    }

}
