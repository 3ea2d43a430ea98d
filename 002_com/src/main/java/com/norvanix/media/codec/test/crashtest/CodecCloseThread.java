/*
 * Timer thread for one test run. It sleeps for the given timeout in milliseconds and closes the
 * codec while workers may still be calling it. It then calls nextTest on its own thread, which
 * drives the next run.
 */
package com.norvanix.media.codec.test.crashtest;

import com.norvanix.media.codec.Codec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes the codec in another thread after a timeout and starts the next test
 */
class CodecCloseThread extends Thread {
    private static Logger log = LoggerFactory.getLogger(CodecCloseThread.class);
    Codec codec;
    /**
     * The constructor replaces this 5000 default with its own value.
     */
    long timeout = 5000;
    private AudioCodecsCrashTest test;

    public CodecCloseThread(Codec codec, long timeout, AudioCodecsCrashTest test) {
        this.codec = codec;
        this.timeout = timeout;
        this.test = test;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Codec getCodec() {
        return codec;
    }

    public void setCodec(Codec codec) {
        this.codec = codec;
    }

    @Override
    public void run() {
        log.info("Shutting down the codec " + codec.getName() + " timeout: " + timeout);
        try {
            sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        codec.close();
        test.nextTest();
    }
}
