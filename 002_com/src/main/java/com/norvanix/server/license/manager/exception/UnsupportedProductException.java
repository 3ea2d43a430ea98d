/*
 * Checked exception extending Exception, outside the LicenseCheckException family, so it must be
 * declared or caught wherever it is thrown. Its five constructors only forward the message, the
 * cause, and the suppression and stack-trace flags.
 */
package com.norvanix.server.license.manager.exception;

public class UnsupportedProductException extends Exception {
    public UnsupportedProductException() {
        super();
    }

    public UnsupportedProductException(String message) {
        super(message);
    }

    public UnsupportedProductException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedProductException(Throwable cause) {
        super(cause);
    }

    public UnsupportedProductException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
