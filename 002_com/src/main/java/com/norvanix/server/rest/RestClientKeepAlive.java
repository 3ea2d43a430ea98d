/*
 * Tracks REST-started calls by call id in a lazily created singleton thread and releases their
 * clients once the call is over. startCall builds a RestClient and asks its handler to place the
 * call. Only if that succeeds is the client stored under the call id; otherwise it is
 * disconnected. Every 5 seconds run scans the map and removes clients with no current call or a
 * null, FINISH, FAILED or BUSY state. It disconnects them after leaving the lock. The scan and
 * both startCall methods synchronize on this instance, so the map is only read or changed under
 * that monitor.
 */
package com.norvanix.server.rest;

import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.CallConnection;
import com.norvanix.server.commons.rmi.data.impl.CallStartup;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.sip.call.SipCall;
import com.norvanix.util.Utils;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClientKeepAlive extends Thread {

    private static final Logger log = LoggerFactory.getLogger("RestCalls");

    private static RestClientKeepAlive instance;

    /**
     * Keyed by call id; putting a call id that is already present replaces the earlier entry.
     */
    private final Map<String, RestClient> clients;

    private RestClientKeepAlive() {
        clients = new HashMap<>();

        Utils.setThreadName("RestClientKeepaliveThread", this);

        // Starting in the constructor means the first getInstance call also starts the polling
        // loop.
        this.start();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and therefore only one
     * polling thread.
     */
    public static synchronized RestClientKeepAlive getInstance() {
        if (instance == null) {
            instance = new RestClientKeepAlive();
        }
        return instance;
    }

    @Override
    public void run() {
        long interval = 5000;
        // Reused across passes and cleared after each disconnect loop.
        List<RestClient> toRelease = new ArrayList<>();

        while (true) {
            try {
                // Sleeping before the scan gives a client added by startCall at least one interval
                // before it is first checked.
                sleep(interval);

                // Same monitor as the synchronized startCall methods, so no client is added while
                // the map is being iterated.
                synchronized (this) {
                    Iterator<RestClient> i = clients.values().iterator();
                    while (i.hasNext()) {
                        RestClient restClient = i.next();
                        SipCall call = restClient.getWcsHandler().getCurrentCall(restClient);
                        if (call != null) {
                            SoftphoneCallState status = call.getState();
                            // A null state counts as finished, so a call that never got a state is
                            // released just like FINISH, FAILED or BUSY.
                            if (status == null || status.equals(SoftphoneCallState.FINISH) || status.equals(SoftphoneCallState.FAILED) || status.equals(SoftphoneCallState.BUSY)) {
                                if (log.isDebugEnabled()) {
                                    log.debug("release restClient. call status: " + status + " " + restClient.getClientId());
                                }
                                // Removing through the iterator is what allows removal during the
                                // scan without a ConcurrentModificationException.
                                i.remove();
                                toRelease.add(restClient);
                            }
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("restClient does not have a call. release it " + restClient.getClientId());
                            }
                            i.remove();
                            toRelease.add(restClient);
                        }
                    }
                }

                // Disconnects run outside the lock so a slow disconnect does not block startCall.
                // Each has its own try so one failure does not skip the rest.
                for (RestClient restClient : toRelease) {
                    try {
                        restClient.getWcsHandler().disconnect(restClient, "Normal disconnect");
                    } catch (Exception t) {
                        log.warn("Failed to disconnect rest client with exception", t);
                    }
                }
                // If the scan throws, this line is skipped and the clients already collected stay
                // in the list, so they are disconnected on the next pass.
                toRelease.clear();

            } catch (Exception e) {
                log.error("Exception: " + e);
                log.error("{}", e.getStackTrace());
                e.printStackTrace();
            }
        }
    }


    /**
     * Copies call id, callee, media flags, visible name and stream name into a new Call with
     * provider "Flash" and places it through the client's handler. On any exception it tries to
     * disconnect the client and rethrows the original exception.
     */
    public synchronized void startCall(CallStartup callStartup) throws UrlConflictException {
        if (log.isDebugEnabled()) {
            log.debug("newRestCall: " + callStartup);
        }

        RestClient restClient = null;

        try {
            restClient = new RestClient(callStartup);

            Call call = new Call();
            call.setCallId(callStartup.getCallId());
            call.setCallee(callStartup.getCallee());

            // The RTMP source is copied only when toStream is null or empty; otherwise the call is
            // tied to the stream named by toStream, which is set unconditionally below.
            if (Strings.isNullOrEmpty(callStartup.getToStream())) {
                call.setRtmpUrl(callStartup.getRtmpUrl());
                call.setRtmpStream(callStartup.getRtmpStream());
            }

            call.setHasAudio(callStartup.getHasAudio());
            call.setHasVideo(callStartup.getHasVideo());
            call.setVisibleName(callStartup.getVisibleName());
            call.setStreamName(callStartup.getToStream());
            call.setMediaProvider("Flash");

            restClient.getWcsHandler().call(restClient, call);

            // Stored only after the handler call returns, so a failed call never enters the map
            // the polling thread scans.
            clients.put(callStartup.getCallId(), restClient);

        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
            // A failure while disconnecting is swallowed so the caller sees the exception from the
            // call itself.
            try {
                if (restClient != null) {
                    restClient.getWcsHandler().disconnect(restClient, "Disconnected by error on REST API /call");
                }
            } catch (Exception ignore) {
                //ignore
            }
            throw e;
        }
    }

    /**
     * Takes a CallConnection and passes it straight to the handler. Unlike the other overload it
     * swallows the call exception instead of rethrowing it, and a failing cleanup disconnect
     * propagates to the caller.
     */
    @Deprecated
    public synchronized void startCall(CallConnection callConnection) {


        if (log.isDebugEnabled()) {
            log.debug("newRestCall: " + callConnection);
        }

        RestClient restClient = null;

        try {
            restClient = new RestClient(callConnection.getConnection());
            restClient.getWcsHandler().call(restClient, callConnection);

            clients.put(callConnection.getCallId(), restClient);

        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
            if (restClient != null) {
                restClient.getWcsHandler().disconnect(restClient, "Disconnected by error on REST API /call");
            }
        }
    }
}
