/*
 * Exception (it extends Exception, so it is checked) for failures while building a hardware id;
 * generate() throws it, wrapping the cause, when hashing fails, and every constructor just
 * forwards to Exception's.
 */
package com.norvanix.server.license.hardwareid.errors;

public class HardwareIdException extends Exception {

    public HardwareIdException() {
    }

    public HardwareIdException(String message) {
        super(message);
    }

    public HardwareIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public HardwareIdException(Throwable cause) {
        super(cause);
    }

    public HardwareIdException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
