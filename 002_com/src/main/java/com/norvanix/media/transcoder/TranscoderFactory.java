/*
 * Static helpers that build a Transcoder from a config, either the ffmpeg package's FFTranscoder,
 * marked deprecated, or the ipp package's IPPTranscoder.
 */
package com.norvanix.media.transcoder;

import com.norvanix.media.transcoder.ffmpeg.FFTranscoder;
import com.norvanix.media.transcoder.ipp.IPPTranscoder;

public class TranscoderFactory {
    @Deprecated
    public static Transcoder createFFTranscoder(TranscoderConfig transcoderConfig) {
        return new FFTranscoder(transcoderConfig);
    }

    public static Transcoder createIPPTranscoder(TranscoderConfig transcoderConfig) {
        return new IPPTranscoder(transcoderConfig);
    }
}
