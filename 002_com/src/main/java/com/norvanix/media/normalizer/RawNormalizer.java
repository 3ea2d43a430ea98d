/*
 * Passes FLV frames through unchanged except for timing: each accepted frame's payload and header
 * go into a new frame, and copyFrameInfo repairs and copies timestamps and sequence data before
 * queueing. Null and non-FLV input is ignored.
 */
package com.norvanix.media.normalizer;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.FlvFrameDepacketizer;
import com.norvanix.sdk.client.MediaClient;

/**
 * <p>Copies input frames, adjusting their timing.
 */
public class RawNormalizer extends BitstreamNormalizer {

    public RawNormalizer(MediaClient client) {
        super(client);
    }

    @Override
    public void process(AbstractDepacketizer packet) {
        if (packet == null) {
            return;
        }
        if (!(packet instanceof FlvFrameDepacketizer)) {
            return;
        }

        FlvFrameDepacketizer flv = (FlvFrameDepacketizer) packet;
        FlvFrameDepacketizer out = new FlvFrameDepacketizer(client);
        // getPayload is called with false; the header is carried over so the frame type is kept.
        out.setPayload(flv.getPayload(false), flv.getHeader());
        copyFrameInfo(out, flv);
        outputQueue.add(out);
    }

    @Override
    public boolean accepts(AbstractDepacketizer packet) {
        return packet instanceof FlvFrameDepacketizer;
    }
}
