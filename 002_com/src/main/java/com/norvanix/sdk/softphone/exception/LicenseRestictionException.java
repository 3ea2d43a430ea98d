/*
 * Checked exception directly under Exception, outside the SoftphoneException family, whose four
 * constructors only forward an optional message and cause.
 */
package com.norvanix.sdk.softphone.exception;

public class LicenseRestictionException extends Exception {
    
    public LicenseRestictionException() {
        super();
    }
    
    public LicenseRestictionException(String msg) {
        super(msg);
    }
    
    public LicenseRestictionException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    public LicenseRestictionException(Throwable cause) {
        super(cause);
    }
}
