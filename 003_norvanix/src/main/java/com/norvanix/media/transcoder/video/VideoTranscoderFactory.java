/*
 * Picks the native transcoder class by the architecture that Config reports.
 */
package com.norvanix.media.transcoder.video;

import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.sdk.config.Config;

/**
 * Creates the libtranscoder video transcoder built for this machine's architecture.
 */
public class VideoTranscoderFactory {

    public static Transcoder newVideoTranscoder(TranscoderConfig config) {
        // Only an exact match with the x86 value selects that build; every other architecture,
        // unknown ones included, gets the x8664 class.
        if (Config.OS_ARCH_X86.equals(Config.getOsArch())) {
            return new com.norvanix.media.transcoder.video.libavcodec.x86.VideoTranscoder(config);
        }
        return new com.norvanix.media.transcoder.video.libavcodec.x8664.VideoTranscoder(config);
    }
}
