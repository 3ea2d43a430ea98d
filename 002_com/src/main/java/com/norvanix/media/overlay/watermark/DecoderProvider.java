package com.norvanix.media.overlay.watermark;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;

/**
 * Gives a decoded picture (e.g. a watermark image) scaled to the resolution asked for.
 */
public interface DecoderProvider {

    DecoderResult decode(DecoderVideoResolution resolution);
}
