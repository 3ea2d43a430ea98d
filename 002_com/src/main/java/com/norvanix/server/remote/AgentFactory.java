/*
 * Routes a remote stream request to an agent storage singleton chosen by the URI scheme, then
 * connects through AgentConnector. play and startPlay resolve storage with getStorage and connect
 * as SUBSCRIBER. push accepts only rtmp, ws and wss and connects as PUBLISHER. A bad URI or an
 * unknown scheme is reported to the listener's onPlayFailed before UrlConflictException is thrown;
 * the one exception is push with an unknown scheme, which only notifies the listener and returns.
 * isRegistered looks for an existing agent while holding the shared LOCK.
 */
package com.norvanix.server.remote;

import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.server.remote.rtmp.RtmpAgentRegistry;
import com.norvanix.server.remote.rtsp.RtspAgentRegistry;
import com.norvanix.server.remote.transcoder.TranscoderAgentRegistry;
import com.norvanix.server.remote.mixer.WebRtcAgentManager;
import com.norvanix.server.remote.vod.VodAgentManager;
import com.norvanix.server.remote.webrtc.WebRTCAgentStorage;
import com.norvanix.server.remote.pcap.PcapAgents;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentFactory {

    private static final Logger LOG = LoggerFactory.getLogger("AgentFactory");

    /**
     * Shared monitor for storage lookups. isRegistered reads under it, and being protected it is
     * also reachable from the same package and from subclasses.
     */
    protected static final Object LOCK = new Object();

    /**
     * Delegates with no CDN profile and no key request data.
     */
    public static void play(AgentFilter request, AgentListener listener) throws Exception {
        startPlay(request, listener, null, null);
    }

    public static void startPlay(AgentFilter request, AgentListener listener, IStreamProfile cdnProfile, String keyRequestData) throws Exception {
        URI uri;
        try {
            uri = new URI(request.getUri());
        } catch (URISyntaxException e) {
            listener.onPlayFailed("Bad URI");
            throw new UrlConflictException("Bad URI");
        }

        AgentStorage storage = getStorage(uri);
        if (storage == null) {
            listener.onPlayFailed("Failed to get agent storage");
            throw new UrlConflictException("Failed to get agent storage");
        }

        AgentConnector connection = new AgentConnector(storage, request, listener, cdnProfile, AgentRole.SUBSCRIBER, keyRequestData);
        // The connect result is only logged and is not returned to the caller.
        AddListenerResult addListenerResult = connection.connect();
        LOG.info("Provide stream initialization result " + addListenerResult);
    }

    /**
     * Static synchronized, so concurrent pushes are serialized on the class object rather than on
     * LOCK. Unlike startPlay, a URISyntaxException from parsing propagates without notifying the
     * listener.
     */
    public synchronized static void push(AgentFilter request, AgentListener listener) throws Exception {
        URI uri = new URI(request.getUri());
        String scheme = uri.getScheme();
        AgentStorage storage = null;

        if ("rtmp".equals(scheme)) {
            storage = RtmpAgentRegistry.getInstance();
        } else if ("ws".equals(scheme) || "wss".equals(scheme)) {
            storage = WebRTCAgentStorage.getInstance();
        }

        // An unsupported scheme notifies the listener but throws nothing.
        if (storage == null) {
            listener.onPlayFailed("Failed to get agent storage");
            return;
        }

        // The host is checked only after storage is found. An opaque URI such as "rtmp:stream" has
        // a null host and is rejected.
        if (uri.getHost() == null) {
            listener.onPlayFailed("Bad URI");
            throw new UrlConflictException("Bad URI");
        }

        AgentConnector connection = new AgentConnector(storage, request, listener, null, AgentRole.PUBLISHER, null);
        AddListenerResult addListenerResult = connection.connect();
        LOG.info("Push stream initialization result " + addListenerResult);
    }
    
    /**
     * A malformed URI or an unknown scheme yields false instead of an exception.
     */
    public static boolean isRegistered(AgentFilter request) {
        AgentStorage storage;
        try {
            storage = getStorage(new URI(request.getUri()));
        } catch (URISyntaxException e) {
            return false;
        }
        if (storage == null) {
            return false;
        }

        synchronized (LOCK) {
            return storage.get(request) != null;
        }
    }

    /**
     * Any exception, including the one new URI throws for a null string, yields false.
     */
    public static boolean isSupportedUrl(String url) {
        URI uri;
        try {
            uri = new URI(url);
            String scheme = uri.getScheme();
            if ("rtmp".equals(scheme)) return true;
            if ("rtsp".equals(scheme)) return true;
            if ("ws".equals(scheme)) return true;
            if ("wss".equals(scheme)) return true;
            if ("mixer".equals(scheme)) return true;
            if ("pcap".equals(scheme)) return true;
            if ("transcoder".equals(scheme)) return true;
            if ("vod".equals(scheme) || "vod-live".equals(scheme)) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null for a missing or unrecognized scheme. Both vod and vod-live map to the same
     * VodAgentManager.
     */
    private static AgentStorage getStorage(URI uri) {
        String scheme = uri.getScheme();
        AgentStorage storage = null;

        if ("rtmp".equals(scheme)) {
            storage = RtmpAgentRegistry.getInstance();
        } else if ("rtsp".equals(scheme)) {
            storage = RtspAgentRegistry.getInstance();
        } else if ("ws".equals(scheme) || "wss".equals(scheme)) {
            storage = WebRTCAgentStorage.getInstance();
        } else if ("mixer".equals(scheme)) {
            storage = WebRtcAgentManager.getInstance();
        } else if ("pcap".equals(scheme)) {
            storage = PcapAgents.getInstance();
        } else if ("transcoder".equals(scheme) || "transcoder2".equals(scheme)) {
        	storage = TranscoderAgentRegistry.getInstance();
        } else if ("vod".equals(scheme) || "vod-live".equals(scheme)) {
            storage = VodAgentManager.getInstance();
        }

        return storage;
    }


}
