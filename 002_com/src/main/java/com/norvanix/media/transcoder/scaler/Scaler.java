/*
 * Implements FrameScaler by passing a YUVFrame's data buffer and its width and height to native
 * scale and rotate methods from the "scaler" library, which build the returned DecoderResult. The
 * library loads once, when the class initializes. A load failure is only logged, so the native
 * calls then throw UnsatisfiedLinkError.
 */
package com.norvanix.media.transcoder.scaler;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.media.YUVFrame;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Scaler implements FrameScaler {
    private static Logger log = LoggerFactory.getLogger("Scaler");

    static {
        String libName = "scaler";
        try {
            System.loadLibrary(libName);
        } catch (Throwable t) {
            log.error("Can not load lib: " + libName, t);
        }
    }

    /**
     * Private native overloads that take the raw buffer. Their parameter types keep them apart
     * from the public methods of the same name.
     */
    private native DecoderResult scale(ByteBuffer data, int srcW, int srcH, int w, int h);
    private native DecoderResult rotate(ByteBuffer data, int w, int h, int degree);

    @Override
    public DecoderResult scale(YUVFrame src, int w, int h) {
        return scale(src.getData(), src.getWidth(), src.getHeight(), w, h);
    }

    @Override
    public DecoderResult rotate(YUVFrame src, int degree) {
        return rotate(src.getData(), src.getWidth(), src.getHeight(), degree);
    }
}
