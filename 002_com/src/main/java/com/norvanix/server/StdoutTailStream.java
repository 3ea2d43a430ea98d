/*
 * A PrintStream that forwards everything to System.out and can also keep the last bytes written in
 * a ring buffer. Once setBuffering(true) is called, each written byte is also added to the buffer,
 * and the oldest bytes are dropped when it is full. dumpBufferToFile drains that buffer into a new
 * log file whose name does not yet exist.
 */
package com.norvanix.server;

import com.norvanix.sdk.config.Config;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

public class StdoutTailStream extends PrintStream {
  private PrintStream fileStream;
  private CircularFifoBuffer tailBuffer;
  private final String tailPath = Config.getFullPath("logs/stdout-tail");
  private int rotationIndex = 0;
  private final Object lock = new Object();
  /**
   * Off by default, so nothing is kept until setBuffering(true) is called.
   */
  private boolean buffering = false;

  public StdoutTailStream() {
    super(System.out);
    // The buffer capacity defaults to 1048576 bytes. A non-numeric system property makes
    // Integer.parseInt throw from the constructor.
    String bufferBytes = System.getProperty("signalHandlersLogBufferSize");
    int bufSizeSetting = 1024 * 1024;
    if (!Strings.isNullOrEmpty(bufferBytes)) {
      bufSizeSetting = Integer.parseInt(bufferBytes);
    }
    tailBuffer = new CircularFifoBuffer(bufSizeSetting);
  }

  @Override
  public void write(byte[] buf, int off, int len) {
    // Writing to System.out and appending to the buffer share one lock with dumpBufferToFile, so a
    // dump never sees a half-added write.
    synchronized (lock) {
      super.write(buf, off, len);
      if (!buffering) return;
      for (int i = off; i < off + len; i++) {
        tailBuffer.add(buf[i]);
      }
    }
  }

  @Override
  public void flush() {
    super.flush();
  }

  public void dumpBufferToFile() throws IOException {
    synchronized (lock) {
      fileStream = new PrintStream(uniqueLogPath(tailPath) + ".log");
      // Removing while writing empties the buffer, so a second dump with no new output writes an
      // empty file.
      while (!tailBuffer.isEmpty()) {
        fileStream.write((Byte) tailBuffer.remove());
      }
    }
  }

  /**
   * For example, if "stdout-tail.log" exists, it tries "stdout-tail_1.log", then "_2", and so on.
   * rotationIndex persists, so later calls continue from the last number used.
   */
  public String uniqueLogPath(String suggestedPath) {
    if (Files.exists(Paths.get(suggestedPath + ".log"))) {
      rotationIndex++;
      return uniqueLogPath(tailPath + "_" + rotationIndex);
    } else {
      return suggestedPath;
    }
  }

  public void setBuffering(boolean isBuffering) {
    buffering = isBuffering;
  }

  public boolean isBuffering() {
    return buffering;
  }
}
