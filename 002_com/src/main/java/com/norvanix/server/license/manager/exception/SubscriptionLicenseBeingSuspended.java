/*
 * LicenseCheckException subtype that carries only a message and a cause. It is a separate type
 * from SubscriptionLicenseSuspended, and neither extends the other, so a catch for one does not
 * catch the other.
 */
package com.norvanix.server.license.manager.exception;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

public class SubscriptionLicenseBeingSuspended extends LicenseCheckException {
    public SubscriptionLicenseBeingSuspended() {
        super();
    }

    public SubscriptionLicenseBeingSuspended(String message) {
        super(message);
    }

    public SubscriptionLicenseBeingSuspended(String message, Throwable cause) {
        super(message, cause);
    }

    public SubscriptionLicenseBeingSuspended(Throwable cause) {
        super(cause);
    }

    public SubscriptionLicenseBeingSuspended(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
