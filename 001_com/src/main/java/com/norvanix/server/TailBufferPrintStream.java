/*
 * Print stream that forwards all output to System.out as it was at construction. While capturing
 * is on, it also copies each written byte into a bounded FIFO buffer that keeps only the newest
 * bytes. flushTailToFile drains that buffer into a new file under logs/stdout-tail and picks a
 * name that does not yet exist. One lock serializes writing and draining.
 */
package com.norvanix.server;

import com.norvanix.sdk.config.Config;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

public class TailBufferPrintStream extends PrintStream {

    private PrintStream fileStream;
    private CircularFifoBuffer tailBuffer;
    private final String logPath = Config.getFullPath("logs/stdout-tail");
    private int rotationCount = 0;
    private final Object lock = new Object();
    private boolean capturing = false;


    public TailBufferPrintStream() {
        super(System.out);
        // The buffer size comes from the system property signalHandlersLogBufferSize and defaults
        // to 1024*1024 bytes; a non-numeric value makes the constructor throw
        // NumberFormatException.
        String logBufferSizeSt = System.getProperty("signalHandlersLogBufferSize");
        int logBufferSize = 1024 * 1024;
        if (!Strings.isNullOrEmpty(logBufferSizeSt)) {
            logBufferSize = Integer.parseInt(logBufferSizeSt);
        }
        // When full, the circular buffer drops its oldest element, so it keeps the last
        // logBufferSize bytes, each stored as a boxed Byte.
        tailBuffer = new CircularFifoBuffer(logBufferSize);

    }

    @Override
    public void write(byte[] bytes, int pos, int len) {
        // Shares the lock with flushTailToFile, so bytes are not appended while the buffer is
        // being drained.
        synchronized (lock) {
            super.write(bytes, pos, len);
            // Output is still forwarded while capturing is off, but those bytes are never kept in
            // the tail.
            if (!capturing) {
                return;
            }
            for (int i = pos; i < pos + len; i++) {
                tailBuffer.add(bytes[i]);
            }
        }
    }

    @Override
    public void flush() {
        super.flush();
    }

    public void flushTailToFile() throws IOException {
        synchronized (lock) {
            // Drained bytes are removed from the buffer, so a second call writes only what was
            // captured after the first.
            fileStream = new PrintStream(nextFreeLogName(logPath) + ".log");
            while (!tailBuffer.isEmpty()) {
                Object o = tailBuffer.remove();
                byte b = ((Byte) o).byteValue();
                fileStream.write(b);
            }
        }
    }

    /**
     * Example: if stdout-tail.log exists, rotationCount becomes 1 and stdout-tail_1.log is tried
     * next. rotationCount persists across calls, so later files continue the numbering.
     */
    public String nextFreeLogName(String name) {
        if (Files.exists(Paths.get(name + ".log"))) {
            rotationCount++;
            return nextFreeLogName(logPath + "_" + rotationCount);
        } else {
            return name;
        }
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    public boolean isCapturing() {
        return capturing;
    }

}
