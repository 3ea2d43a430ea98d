/*
 * Handles named OS signals by saving buffered console output and then exiting. Creating the lazily
 * built singleton replaces System.out with a TailBufferPrintStream. handleSignal registers the
 * singleton for one signal name and turns capturing on. When a registered signal arrives, handle
 * logs it, writes the buffered tail to a file if capturing is on, and exits with status 1. A flush
 * failure is logged and does not stop the exit.
 */
package com.norvanix.server;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class ShutdownSignalHandler implements SignalHandler {

    private static ShutdownSignalHandler instance;

    private static Logger log = LoggerFactory.getLogger("WcsSignalHandler");

    private TailBufferPrintStream flushingStream;

    public static synchronized ShutdownSignalHandler getInstance() {
        if (null == instance) {
            instance = new ShutdownSignalHandler();
        }
        return instance;
    }

    private ShutdownSignalHandler() {
        flushingStream = new TailBufferPrintStream();
        System.setOut(flushingStream);
    }

    public void handleSignal(String signalName) {
        Signal.handle(new Signal(signalName), instance);
        flushingStream.setCapturing(true);
    }

    @Override
    public void handle(Signal signal) {
        log.info("Called signal: " + signal);
        if (null != flushingStream && flushingStream.isCapturing()) {
            try {
                flushingStream.flushTailToFile();
            } catch (IOException e) {
                log.error("Can't flush to file", e);
            }
        }
        System.exit(1);
    }
}
