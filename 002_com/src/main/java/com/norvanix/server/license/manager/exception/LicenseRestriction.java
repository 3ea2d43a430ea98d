/*
 * Another LicenseCheckException subtype with no state. Each constructor forwards to the matching
 * superclass constructor, and a handler for LicenseCheckException also catches it unless a more
 * specific catch for LicenseRestriction comes first.
 */
package com.norvanix.server.license.manager.exception;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

public class LicenseRestriction extends LicenseCheckException {
    public LicenseRestriction() {
        super();
    }

    public LicenseRestriction(String message) {
        super(message);
    }

    public LicenseRestriction(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseRestriction(Throwable cause) {
        super(cause);
    }

    public LicenseRestriction(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
