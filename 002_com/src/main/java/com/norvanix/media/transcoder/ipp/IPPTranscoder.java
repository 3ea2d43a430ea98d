/*
 * Backs AbstractTranscoder with a native "ipp" library. The constructor opens a native transcoder
 * and keeps its handle as a long. decode, encode and setVideoResolutions pass that handle to
 * native methods. They throw TranscoderException when the transcoder is not opened. terminate
 * closes the handle. The handle methods, the constructor body and terminate all synchronize on the
 * instance, so a native call cannot overlap with closing. requestIFrame and setExtraData do
 * nothing, and transcode returns null.
 */
package com.norvanix.media.transcoder.ipp;

import com.norvanix.media.codec.Terminatable;
import com.norvanix.media.transcoder.AbstractTranscoder;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPPTranscoder extends AbstractTranscoder implements Terminatable {
    private static Logger log = LoggerFactory.getLogger("IPPTranscoder");
    /**
     * Transcoder id
     */
    private long transcoder;

    static {
        // The library is loaded once, when the class initializes. A load failure is only logged,
        // so the class still loads and calls to its native methods then throw
        // UnsatisfiedLinkError.
        String libName = "ipp";
        try {
            System.loadLibrary(libName);
        } catch (Throwable t) {
            log.error("Can not load lib: " + libName, t);
        }
    }

    public IPPTranscoder(TranscoderConfig config) {
        super(config);
        synchronized (this) {
            // needTranscoding is set before the open attempt, so it stays true even when open
            // fails.
            needTranscoding = true;
            try {
                // If open throws, opened stays false and the constructor still returns normally.
                // Every later decode, encode or setVideoResolutions call then throws
                // TranscoderException.
                transcoder = open(config);
                opened = true;
                log.info("Init IPP transcoder: " + config + " -> " + transcoder);
            } catch (Throwable t) {
                log.error(t.getMessage(), t);
            }
        }
    }

    @Override
    public synchronized void setVideoResolutions(int width, int height) throws TranscoderException {
        if (!opened) {
            throw new TranscoderException();
        }
        setVideoResolutions(transcoder, width, height);
    }

    @Override
    public void requestIFrame() throws TranscoderException {

    }

    @Override
    public void setExtraData(byte[] extradata) throws TranscoderException {

    }

    @Override
    public TranscoderResult transcode(byte[] buf, long timecode) throws TranscoderException {
        return null;
    }

    @Override
    public synchronized TranscoderResult decode(byte[] buf, long timecode, boolean isKeyFrame) throws TranscoderException {
        if (!opened) {
            throw new TranscoderException();
        }
        // This is the native overload, which takes the stored handle as its first argument.
        return decode(transcoder, buf, timecode, isKeyFrame);
    }

    @Override
    public synchronized TranscoderResult encode(byte[] data, long timecode, boolean isKeyFrame, int partition)
            throws TranscoderException {
        if (!opened) {
            throw new TranscoderException();
        }
        return encode(transcoder, data, timecode, isKeyFrame, partition);
    }

    @Override
    public long getId() {
        // The raw native handle. It stays 0, the long default, if open threw.
        return transcoder;
    }

    /**
     * Returns the native handle that every other native method here takes as its first argument.
     */
    public native long open(TranscoderConfig config);

    /**
     * Only terminate calls this, and only while opened is true, so a handle is closed at most once
     * through this class.
     */
    public native void close(long transcoder);

    public native TranscoderResult decode(long transcoder, byte[] buf, long timecode,
                                          boolean isKeyFrame);

    public native TranscoderResult encode(long transcoder, byte data[], long timecode,
                                          boolean isKeyFrame, int partition);

    public native void setVideoResolutions(long transcoder, int width, int height);

    @Override
    public synchronized void terminate() {
        // Closes the native handle once and clears opened, so later calls throw instead of
        // reusing the freed handle.
        if (opened) {
            opened = false;
            close(transcoder);
        }
    }
}
