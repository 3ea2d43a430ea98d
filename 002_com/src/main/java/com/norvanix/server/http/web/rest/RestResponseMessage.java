/*
 * Holds the fixed texts the REST handlers send as messages; SUCCESS and FAILED also serve as the
 * status values RestResponseFactory sets.
 */
package com.norvanix.server.http.web.rest;

public class RestResponseMessage {
    public static final String PASSWORD_UPDATED = "Password was successfully updated";
    public static final String PASSWORD_UPDATE_FAILED = "Failed to update password";
    public static final String WRONG_USERNAME_OR_PASSWORD = "Wrong username or password";
    public static final String OPERATION_NOT_PERMITTED = "Operation not permitted";
    public static final String CERTIFICATE_RESET_FAILED = "Failed to reset certificates";
    /**
     * Used both as a status and as message text, as in deactivateLicense and activateLicense.
     */
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    public static final String ERROR = "error";
    public static final String FORBIDDEN = "Forbidden";
}
