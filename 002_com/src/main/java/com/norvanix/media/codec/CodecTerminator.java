package com.norvanix.media.codec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that terminates a closed codec once no encode or decode call has been seen for a full
 * poll period, so that a call still running inside native code can finish before its state is
 * freed.
 */
public class CodecTerminator extends Thread {

    private static Logger log = LoggerFactory.getLogger("CodecTerminator");

    public static final long DELAY = 1000;

    private final Terminatable codec;

    public CodecTerminator(Terminatable codec) {
        this.codec = codec;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        // The first check has no sleep before it, so a codec that has been idle since the last
        // reset is terminated at once. If calls keep coming every 500 ms, termination waits until
        // they stop, and then it follows within about one to two DELAY periods.
        while (codec.gotNewPacketFlag()) {
            codec.resetGotNewPacketFlag();
            try {
                Thread.sleep(DELAY);
            } catch (InterruptedException e) {
                // The interrupt status is restored, and the codec is terminated without waiting
                // any longer.
                Thread.currentThread().interrupt();
                break;
            }
        }
        codec.terminate();
        if (log.isDebugEnabled()) {
            log.debug(getName() + " terminated " + codec.getId() + " in " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
