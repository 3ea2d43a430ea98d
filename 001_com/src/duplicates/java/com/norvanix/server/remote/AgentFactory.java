/*
 * Maps a stream URI's scheme to the singleton agent manager for that protocol. It then runs a
 * StreamInitializer against that manager, as a subscriber for openStream and playStream or as a
 * publisher for publishStream. When the URI cannot be parsed or mapped, the listener's
 * onPlayFailed is called before a UrlConflictException is thrown. The exception is an unmappable
 * publish scheme, which only notifies. isRegistered, isSupportedUrl and extractHost answer queries
 * about a URL without starting an initializer.
 */
package com.norvanix.server.remote;

import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.server.remote.agent.AgentRegistry;
import com.norvanix.server.remote.pcap.PcapAgents;
import com.norvanix.server.remote.rtmpagent.RtmpAgentManager;
import com.norvanix.server.remote.rtsp.RtspAgentManager;
import com.norvanix.server.remote.transcoder.TranscoderAgentManager;
import com.norvanix.server.remote.vod.VodAgentManager;
import com.norvanix.server.remote.webrtc.WebRtcAgentManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentFactory {
    private static final Logger logger = LoggerFactory.getLogger("AgentFactory");
    /**
     * Guards the agent lookup in isRegistered. publishStream is synchronized on the class object
     * instead, so the two do not exclude each other.
     */
    protected static final Object lock = new Object();

    public static void playStream(AgentFilter agentFilter, AgentCallbacks listener) throws Exception {
        // Subscribes with no stream profile and no cache id.
        openStream(agentFilter,listener,null, null);
    }

    public static void openStream(AgentFilter agentFilter, AgentCallbacks listener, IStreamProfile profile, String cacheId) throws Exception {
        URI uri = null;
        try {
            uri = new URI(agentFilter.getUri());
        } catch (URISyntaxException e) {
            // The listener hears of the failure before the exception is thrown, so both the
            // callback and the caller see it.
            listener.onPlayFailed("Bad URI");
            throw new UrlConflictException("Bad URI");

        }
        // An unmapped scheme such as http yields null here, which is reported the same way as a
        // bad URI.
        AgentManager storage = storageForUri(uri);
        if(storage==null) {
            listener.onPlayFailed("Failed to get agent storage");
            throw new UrlConflictException("Failed to get agent storage");

        }

        StreamInitializer streamInitializer = new StreamInitializer(storage, agentFilter, listener, profile, AgentContext.SUBSCRIBER, cacheId);
        AddListenerResult result = streamInitializer.initialize();
        logger.info("Provide stream initialization result "+result);
    }

    /**
     * Only rtmp, ws and wss URIs can be published. For other schemes, the listener is told of the
     * failure without any exception.
     */
    public static synchronized void publishStream(AgentFilter agentFilter, AgentCallbacks listener) throws Exception {
        // A malformed URI throws URISyntaxException straight to the caller here, and the listener
        // is not notified, unlike in openStream.
        URI uri = new URI(agentFilter.getUri());
        String scheme = uri.getScheme();
        AgentManager storage = null;
        if ("rtmp".equals(scheme)) {
            storage = RtmpAgentManager.getInstance();
        } else if ("ws".equals(scheme) || "wss".equals(scheme)){
            storage = WebRtcAgentManager.getInstance();
        }
        if (storage == null) {
            listener.onPlayFailed("Failed to get agent storage");
            return;
        }
        if (uri.getHost() == null) {
            listener.onPlayFailed("Bad URI");
            throw new UrlConflictException("Bad URI");
        }

        StreamInitializer streamInitializer = new StreamInitializer(storage, agentFilter, listener, null, AgentContext.PUBLISHER, null);
        AddListenerResult result = streamInitializer.initialize();
        logger.info("Push stream initialization result "+result);
    }

    public static boolean isRegistered(AgentFilter agentFilter) {
        AgentManager storage = null;
        URI uri;

        try {
            uri = new URI(agentFilter.getUri());
        } catch (URISyntaxException e) {
            // Unparseable or unmapped URIs count as not registered instead of raising.
            return false;
        }

        storage = storageForUri(uri);

        if (storage == null) {
            return false;
        }

        synchronized (lock) {
            //try to get agent
            return (null != storage.get(agentFilter));
        }
    }

    public static boolean isSupportedUrl(String url) {
        String host = extractHost(url);
        // A URL is supported exactly when extractHost finds a host or authority for it.
        return host != null ? true : false;
    }

    public static String extractHost(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // This scheme set is not the same as storageForUri's: multi-recorder appears only here
            // and transcoder2 only there.
            if (
                    "rtmp".equals(scheme) ||
                            "rtsp".equals(scheme) ||
                            "ws".equals(scheme) ||
                            "wss".equals(scheme) ||
                            "mixer".equals(scheme) ||
                            "pcap".equals(scheme) ||
                            "transcoder".equals(scheme) ||
                            "vod".equals(scheme) ||
                            "vod-live".equals(scheme) ||
                            "multi-recorder".equals(scheme)) {
                if (uri.getHost() != null) {
                    return uri.getHost();
                } else {
                    if (uri.getAuthority() != null) {
                        return uri.getAuthority();
                    } else {
                        return null;
                    }
                }
            } else {return null;}
        } catch (Exception e) {
            // Any parse problem, including a null url, yields null instead of an exception.
            return null;
        }
    }

    private static AgentManager storageForUri(URI uri) {
        String scheme = uri.getScheme();
        AgentManager storage = null;
        // Each branch returns a process-wide singleton, so every caller for a scheme shares one
        // manager. Unknown or missing schemes fall through to null.
        if ("rtmp".equals(scheme)) {
            storage = RtmpAgentManager.getInstance();
        } else if ("rtsp".equals(scheme)) {
            storage = RtspAgentManager.getInstance();
        } else if ("ws".equals(scheme) || "wss".equals(scheme)) {
            storage = WebRtcAgentManager.getInstance();
        } else if ("mixer".equals(scheme)) {
            storage = AgentRegistry.getInstance();
        } else if ("pcap".equals(scheme)) {
            storage = PcapAgents.getInstance();
        } else if ("transcoder".equals(scheme) || "transcoder2".equals(scheme)) {
            storage = TranscoderAgentManager.getInstance();
        } else if ("vod".equals(scheme) || "vod-live".equals(scheme)) {
            storage = VodAgentManager.getInstance();
        }
        return storage;
    }

}
