/*
 * LicenseCheckException subtype without fields, whose constructors forward unchanged. Because it
 * shares a parent with the other subscription exceptions, one catch of LicenseCheckException
 * handles all of them, while separate catch blocks can react to each.
 */
package com.norvanix.server.license.manager.exception;

import com.norvanix.server.commons.api.license.exception.LicenseCheckException;

public class SubscriptionLicenseSuspended extends LicenseCheckException {
    public SubscriptionLicenseSuspended() {
        super();
    }

    public SubscriptionLicenseSuspended(String message) {
        super(message);
    }

    public SubscriptionLicenseSuspended(String message, Throwable cause) {
        super(message, cause);
    }

    public SubscriptionLicenseSuspended(Throwable cause) {
        super(cause);
    }

    public SubscriptionLicenseSuspended(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
