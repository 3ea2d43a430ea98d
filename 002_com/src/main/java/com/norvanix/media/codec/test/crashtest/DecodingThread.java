/*
 * Decode worker that reuses EncodingThread's fields and jitter pause. It feeds each pre-encoded
 * frame to the shared codec's decode and ends at the end of the list or at the first
 * CodecException.
 */
package com.norvanix.media.codec.test.crashtest;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs test on decoding ( encoded(data) -> data )
 */
class DecodingThread extends EncodingThread {
    private static Logger log = LoggerFactory.getLogger(DecodingThread.class);

    public DecodingThread(Codec codec, List<byte[]> data) {
        super(codec, data);
    }

    // decode the encoded vector with random jitter, stop on error
    @Override
    public void run() {
        log.info("decoding from " + codec.getName() + " " + data.size());
        for (byte[] b : data) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("decode " + codec.getName() + " " + b.length);
                }
                // The decoded PCM is discarded; only whether the call completes or throws matters.
                codec.decode(b);
                addJitter();
            } catch (CodecException e) {
                e.printStackTrace();
                break;
            }
        }
    }
}
