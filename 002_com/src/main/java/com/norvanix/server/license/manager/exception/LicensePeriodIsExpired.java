/*
 * License-check exception that adds no fields or logic. Its five constructors pass their arguments
 * straight to LicenseCheckException, so it differs from its parent only by type, which lets
 * callers catch this case separately.
 */
package com.norvanix.server.license.manager.exception;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

public class LicensePeriodIsExpired extends LicenseCheckException {
    public LicensePeriodIsExpired() {
        super();
    }

    public LicensePeriodIsExpired(String message) {
        super(message);
    }

    public LicensePeriodIsExpired(String message, Throwable cause) {
        super(message, cause);
    }

    public LicensePeriodIsExpired(Throwable cause) {
        super(cause);
    }

    public LicensePeriodIsExpired(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
