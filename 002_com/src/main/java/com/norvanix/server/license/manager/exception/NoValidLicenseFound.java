/*
 * LicenseCheckException subtype with no state of its own. Its constructors forward their arguments
 * unchanged, including the four-argument form that controls suppression and whether the stack
 * trace is writable.
 */
package com.norvanix.server.license.manager.exception;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

public class NoValidLicenseFound extends LicenseCheckException {
    public NoValidLicenseFound() {
        super();
    }

    public NoValidLicenseFound(String message) {
        super(message);
    }

    public NoValidLicenseFound(String message, Throwable cause) {
        super(message, cause);
    }

    public NoValidLicenseFound(Throwable cause) {
        super(cause);
    }

    public NoValidLicenseFound(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
