/*
 * Checked exception signalling that the native output writer could not be opened or initialized.
 */
package com.norvanix.media.output.ffmpeg;

public class FFInitException extends Exception {
    public FFInitException() {
    }

    public FFInitException(String message) {
        super(message);
    }

    public FFInitException(Throwable e) {
        super(e);
    }
}
