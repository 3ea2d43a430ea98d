/*
 * Encode worker for the crash test: it passes each PCM frame of a shared list to the shared
 * codec's encode, pausing a random few milliseconds between calls. It stops at the end of the
 * list, on shutdown or at the first CodecException. DecodingThread extends it.
 */
package com.norvanix.media.codec.test.crashtest;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;

import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs test on encoding ( data -> encoded(data) )
 */
class EncodingThread extends Thread {
    private static Logger log = LoggerFactory.getLogger(EncodingThread.class);

    protected Codec codec;
    protected List<byte[]> data;
    /**
     * Volatile so that a shutdown called from the thread running nextTest is seen by this worker
     * at its next per-frame check.
     */
    protected volatile boolean stop = false;

    public void shutdown() {
        stop = true;
    }

    public EncodingThread(Codec codec, List<byte[]> data) {
        this.codec = codec;
        this.data = data;
    }

    // encode PCM vector with random jitter, stop on error or shutdown
    @Override
    public void run() {
        log.info("encoding to " + codec.getName() + " " + data.size());
        for (byte[] b : data) {
            if (stop) break;
            try {
                if (log.isTraceEnabled()) {
                    log.trace("encode " + codec.getName() + " " + b.length);
                }
                codec.encode(b);
                addJitter();
            } catch (CodecException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    protected void addJitter() {
        try {
            // nextInt(25) gives a pause of 0 to 24 ms. An interrupt just ends the pause early
            // after printing the trace.
            sleep((new Random()).nextInt(25));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
