package com.norvanix.server.commons.rmi.data.impl;

/**
 * List of error statuses on event
 */
public class ErrorStatus {

    public static final String REST_AUTHORIZATION_FAIL = "REST_AUTHORIZATION_FAIL";
    public static final String REST_FAIL = "REST_FAIL";

}
