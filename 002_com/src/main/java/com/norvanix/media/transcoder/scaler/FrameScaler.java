package com.norvanix.media.transcoder.scaler;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.media.YUVFrame;

/**
 * Scales or rotates a YUV frame into a new DecoderResult. getNewInstance builds a fresh
 * native-backed Scaler on each call.
 */
public interface FrameScaler {
    DecoderResult scale(YUVFrame src, int w, int h);
    DecoderResult rotate(YUVFrame src, int degree);

    static FrameScaler getNewInstance() {
        return new Scaler();
    }
}
