/*
 * Checked exception thrown by NAL parsing helpers; its callers here catch it and log the message.
 */
package com.norvanix.media.frame.video.nal;

public class NalParseException extends Exception {
  public NalParseException() {
  }

  public NalParseException(String message) {
    super(message);
  }

  public NalParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
