/*
 * Gathers the fixed reason phrases reported when a connection ends, as public String constants.
 * The class has no instance state and only groups these values.
 */
package com.norvanix.server.commons.rmi.data.impl;

/**
 * List of possible reason phrase values on connection disconnect
 */
public class DisconnectReasonPhrase {

    /**
     * NORMAL and ERROR are the general cases; each of the others names one specific trigger, such
     * as keep-alive, a closed channel, a REST call, a hangup or server shutdown.
     */
    public static final String NORMAL = "Normal disconnect"; //general normal disconnect
    public static final String KEEP_ALIVE = "Disconnected by keep alive";
    public static final String CHANNEL_CLOSED = "Disconnected by closed channel";
    public static final String REST_API_TERMINATE = "Disconnected by rest /terminate";
    public static final String ERROR = "Disconnected by error"; //general error
    public static final String REST_METHOD_CONNECT_ERROR = "Disconnected by error on REST method /connect";
    public static final String REST_API_CALL_ERROR = "Disconnected by error on REST API /call";
    public static final String REST_API_CALL_HANGUP = "Disconnected by hangup";
    public static final String SERVER_SHUTDOWN = "Disconnected by server shutdown";

}
