package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.server.Server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shutdown hook
 * <p>
 * Releases the native codec libraries and stops the router
 */
public class NativeShutdownHook
        extends Thread {

    private static final Logger LOGGER = LoggerFactory.getLogger("NativeShutdownHandler");

    /**
     * Runs the shutdown hook
     * <p>
     * Destroys the native decoder and encoder, then stops the router
     */
    @Override
    public void run() {
        LOGGER.info("Shutting down native libs");
        // Decoders are destroyed first, then encoders, and the router is stopped last.
        FFDecoder.destroy();
        FFEncoder.destroy();
        Server.stopRouter();
        LOGGER.info("Done");
    }
}
