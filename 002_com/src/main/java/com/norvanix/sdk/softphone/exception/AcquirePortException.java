/*
 * Checked exception, marked deprecated, whose four constructors only pass an optional message and
 * cause to the matching Exception constructor.
 */
package com.norvanix.sdk.softphone.exception;

@Deprecated
public class AcquirePortException extends Exception {

    public AcquirePortException() {
        super();
    }

    public AcquirePortException(String msg) {
        super(msg);
    }

    public AcquirePortException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public AcquirePortException(Throwable cause) {
        super(cause);
    }
}
