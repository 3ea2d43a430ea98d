/*
 * Keeps one master-playlist Manifest per base stream name, created on demand, plus a background
 * thread that drops manifests with no variants. The singleton is built by the first getInstance
 * call, which also starts that thread.
 */
package com.norvanix.server.hls;

import com.norvanix.cdn.config.ProfilesConfig;
import com.norvanix.media.output.hls.playlist.Manifest;
import com.norvanix.util.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ManifestManager extends Thread{
    private static final Logger logger = LoggerFactory.getLogger( "HLSManifestManager");
    private final Map<String, Manifest> manifests = new ConcurrentHashMap<String, Manifest>();
    private static ManifestManager instance;

    private ManifestManager() {
        Utils.setThreadName("HLSManifestManagerThread", this);
        start();
    }

    /**
     * Every ten seconds it scans the manifests and removes those whose variant list is empty,
     * using each manifest's own name as the key; an interrupt is logged and the loop carries on.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(10000);
                manifests.values().forEach(manifest -> {
                    if (manifest.getVariants().isEmpty()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Remove manifest for stream " + manifest.getName() + ", manifests size " + manifests.size());
                        }
                        removeManifest(manifest.getName());
                    }
                });
            } catch (InterruptedException e) {
                logger.error("HLSManifestManagerKeepaliveThread interrupted");
            }
        }
    }

    public synchronized static ManifestManager getInstance() {
        if (instance == null) {
            instance = new ManifestManager();
        }
        return instance;
    }

    /**
     * Strips the first configured profile name found as a suffix, so cam1720p with profile 720p
     * becomes cam1, then returns the cached manifest or creates one. When creation returns null,
     * nothing is cached and null is returned.
     */
    public synchronized Manifest getManifest(String name) {
        String streamName = name;
        for(String profileName : ProfilesConfig.getInstance().getProfilesNames()) {
            if (streamName.endsWith(profileName)) {
                streamName = streamName.substring(0, streamName.indexOf(profileName));
                break;
            }
        }
        if (!manifests.containsKey(streamName)) {
            Manifest manifest = Manifest.createMasterPlaylist(streamName);
            if (manifest == null) {
                return null;
            }
            manifests.put(streamName, manifest);
        }
        return manifests.get(streamName);
    }

    public void removeManifest(String name) {
        manifests.remove(name);
    }

}
