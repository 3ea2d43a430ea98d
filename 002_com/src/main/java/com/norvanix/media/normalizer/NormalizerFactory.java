/*
 * Picks a normalizer from the runtime type of a sample frame: H.264 access units get the H.264
 * normalizer, FLV frames the raw copier.
 */
package com.norvanix.media.normalizer;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.FlvFrameDepacketizer;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.sdk.client.MediaClient;

public class NormalizerFactory {

    public static Normalizer create(MediaClient client, AbstractDepacketizer depacketizer) {
        if (depacketizer instanceof H264AccessUnit) {
            return new H264Normalizer(client);
        }
        if (depacketizer instanceof FlvFrameDepacketizer) {
            return new RawNormalizer(client);
        }
        // Any other frame type yields null, so callers must check before use.
        return null;
    }
}
