/*
 * Thin LicenseCheckException subtype: every constructor delegates to the superclass constructor
 * with the same signature. Message, cause, suppression and stack-trace behavior therefore all come
 * from LicenseCheckException, and code can tell this case apart only by its type.
 */
package com.norvanix.server.license.manager.exception;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

public class SubscriptionLicenseCanceled extends LicenseCheckException {
    public SubscriptionLicenseCanceled() {
        super();
    }

    public SubscriptionLicenseCanceled(String message) {
        super(message);
    }

    public SubscriptionLicenseCanceled(String message, Throwable cause) {
        super(message, cause);
    }

    public SubscriptionLicenseCanceled(Throwable cause) {
        super(cause);
    }

    public SubscriptionLicenseCanceled(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
