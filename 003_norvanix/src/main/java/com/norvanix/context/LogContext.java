/*
 * Keeps per-thread SIP logging context: the current user agent, call and listening port, plus a
 * timestamp. The SIP setters do nothing, and their getters return null, unless the
 * enable_context_logs config property parsed as true when the class loaded. The timestamp is
 * recorded either way. putSipCall also fills the user agent and port from the call, and
 * putSipUserAgent fills the port from the agent, so whichever setter runs last on a thread decides
 * all three values.
 */
package com.norvanix.context;

import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.SipCall;

public class LogContext {
    private static final ThreadLocal<Long> processResponseEventTimestamp = new ThreadLocal<Long>();
    public static final ThreadLocal<SipUserAgent> sipUserAgent = new ThreadLocal<SipUserAgent>();
    public static final ThreadLocal<SipCall> sipCall = new ThreadLocal<SipCall>();
    public static final ThreadLocal<Integer> sipPort = new ThreadLocal<Integer>();
    /**
     * Set once by the static block below. A missing property, a non-"true" value or any exception
     * while reading config leaves it false.
     */
    public static boolean enabled = false;
    static {
        try {
            enabled = Boolean.parseBoolean(Config.getInstance().getProperty("enable_context_logs"));
        } catch (Exception e) {
            enabled = false;
        }
    }

    /**
     * Not gated by enabled, so getProcessResponseEventTimestamp returns the last value stored on
     * this thread, or null if none was stored.
     */
    public static void timestamp() {
        processResponseEventTimestamp.set(System.currentTimeMillis());
    }

    public static void putSipPort(Integer sipPortValue) {
        if (!enabled) return;
        sipPort.set(sipPortValue);
    }

    public static void putSipUserAgent(SipUserAgent userAgent) {
        if (!enabled) return;
        // A null agent leaves the thread's earlier agent and port untouched.
        if (userAgent != null) {
            sipUserAgent.set(userAgent);
            sipPort.set(userAgent.getListeningPort());
        }
    }

    public static void putSipCall(SipCall sipCallValue) {
        if (!enabled) return;
        if (sipCallValue != null) {
            sipCall.set(sipCallValue);
            // A call without a user agent updates only the call, and keeps the agent and port from
            // any earlier put.
            if (sipCallValue.getSipUserAgent() != null) {
                sipUserAgent.set(sipCallValue.getSipUserAgent());
                sipPort.set(sipCallValue.getSipUserAgent().getListeningPort());
            }
        }
    }

    public static Integer getSipPort() {
        if (!enabled) return null;
        return sipPort.get();
    }

    public static SipUserAgent getSipUserAgent() {
        if (!enabled) return null;
        return sipUserAgent.get();
    }

    public static SipCall getSipCall() {
        if (!enabled) return null;
        return sipCall.get();
    }

    public static Long getProcessResponseEventTimestamp() {
        return processResponseEventTimestamp.get();
    }
}
