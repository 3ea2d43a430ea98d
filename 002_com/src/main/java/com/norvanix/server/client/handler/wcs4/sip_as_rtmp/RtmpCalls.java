package com.norvanix.server.client.handler.wcs4.sip_as_rtmp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SIP calls that are republished to an RTMP server, by media session id, with the RTMP url and
 * stream ("url/stream") each one uses; a second call may not use the same one.
 */
public class RtmpCalls {

    /**
     * One registry for the whole server, built eagerly; the private constructor leaves getInstance
     * as the only way to reach it.
     */
    private static final RtmpCalls INSTANCE = new RtmpCalls();

    private final Map<String, String> calls = new ConcurrentHashMap<>();

    public static RtmpCalls getInstance() {
        return INSTANCE;
    }

    private RtmpCalls() {
    }

    public void addCall(String sessionId, String rtmpKey) {
        // A session id already present gets its url/stream replaced, not a second entry.
        calls.put(sessionId, rtmpKey);
    }

    public void removeCall(String sessionId) {
        calls.remove(sessionId);
    }

    /**
     * @return whether a call already uses this "url/stream"
     */
    public boolean hasCall(String rtmpKey) {
        // containsValue walks every entry, so this check takes time in proportion to the number of
        // calls.
        return calls.containsValue(rtmpKey);
    }
}
