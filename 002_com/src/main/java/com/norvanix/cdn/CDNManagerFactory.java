/*
 * Builds CDN managers through static overloads. The first checks that config, stream storage and
 * state provider are present and returns either a full CDNManager or an inert fallback manager
 * that routes nothing and changes nothing. The other two overloads pass their arguments straight
 * to load and test manager classes with no checks.
 */
package com.norvanix.cdn;

import com.norvanix.cdn.config.CDNConfig;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.node.ICDNNodeStateProvider;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.routing.IRoute;
import com.norvanix.cdn.security.ICDNSecurityListener;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.cdn.stream.IStreamStorage;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates new CDN manager instance
 *
 */
public class CDNManagerFactory {

    public static ICDNManager createManager(CDNConfig cdnConfig,
                                            IStreamStorage streamStorage,
                                            ICDNNodeStateProvider stateProvider,
                                            ICDNSecurityListener securityCallback,
                                            ICDNStreamsListener streamsListener
    ) {
        // The security and stream listeners are not checked, so they reach CDNManager even when
        // null.
        if (validateConfig(cdnConfig, streamStorage, stateProvider)) {
            return new CDNManager(cdnConfig, streamStorage, stateProvider, securityCallback, streamsListener);
        } else {
            return createFakeManager();
        }
    }

    private static boolean validateConfig(CDNConfig cdnConfig,
                                          IStreamStorage streamStorage,
                                          ICDNNodeStateProvider stateProvider) {
        return cdnConfig != null &&
                streamStorage != null &&
                stateProvider != null;
    }

    /**
     * The fallback reports an empty node from getRoute, routes each name to itself with an empty
     * node and no profile, and always allows playback.
     */
    private static ICDNManager createFakeManager() {
        return new ICDNManager() {
            @Override
            public String getRoute(String streamName) {
                return "";
            }

            @Override
            public IRoute calculateRoute(String streamName, VideoStreamProfileList videoStreamProfileList, boolean originTranscodingProhibited)
                    throws TranscoderUnavailableException {
                return IRoute.createRoute(streamName, streamName, "", null);
            }

            @Override
            public void onStreamAvailable(IStream stream) {
            }

            @Override
            public void onStreamUnavailable(IStream stream) {
            }
            
            @Override
            public void onProfileAvailable(IStream stream, IComponentStreamProfile profile) {
            }

            @Override
            public void onProfileUnavailable(IStream stream, IComponentStreamProfile profile) {
            }

            // Collection queries return empty collections, while getAclEntries, getAclNodeId,
            // getProfiles and getStreamProfile return null, so callers must handle both.
            @Override
            public List<ICDNNodeInfo> getNodes() {
                return Collections.emptyList();
            }

            // Event callbacks and mutations do nothing; removeNode here never throws, even for
            // unknown names, unlike CDNManager.
            @Override
            public void removeNode(String name) throws NodeNotFoundException {
            }

            @Override
            public Map<String, String> getRoutes() {
                return Collections.emptyMap();
            }

            @Override
            public Map<String, String> getRedundantTranscodings() {
                return Collections.emptyMap();
            }

            @Override
            public Map<String, List<String>> getStreamRoutes(String streamName) {
                return Collections.emptyMap();
            }

            @Override
            public Set<String> getAclEntries(String streamName) {
                return null;
            }

            @Override
            public boolean allowedToPlay(String streamName, String domainAndLogin) {
                return true;
            }

            // All ACL edits report failure, matching CDNManager's answer when external changes are
            // not allowed.
            @Override
            public boolean addACLEntries(String name, Set<String> entries) {
                return false;
            }

            @Override
            public boolean removeACLEntries(String name, Set<String> entries) {
                return false;
            }

            @Override
            public boolean removeACL(String name) {
                return false;
            }

            @Override
            public String getAclNodeId() {
                return null;
            }

            @Override
            public Map<String, IStreamProfile> getProfiles() {
                return null;
            }

            // Profile edits are ignored and leave the ProfilesConfig singleton untouched.
            @Override
            public void addProfile(String name, IStreamProfile profile) throws ProfileAlreadyExistException {

            }

            @Override
            public void removeProfile(String name) throws ProfileDoesNotExistException {

            }

            @Override
            public void modifyProfile(String name, IStreamProfile profile) throws ProfileDoesNotExistException {

            }

            @Override
            public IStreamProfile getStreamProfile(String name) {
                return null;
            }

            @Override
            public void resetInboundConnection(String id) throws NodeNotFoundException {

            }

            @Override
            public void resetOutboundConnection(String id) throws NodeNotFoundException {

            }
        };
    }
    
    /**
     * Creates CDN load manager
     */
    public static ICDNManager createManager(CDNConfig cdnConfig, IStreamStorage streamStorage,
    		long interval, int value, int value1, String text, boolean flag, boolean flag1, boolean flag2,
    		int value2, int value3, int value4, ICDNNodeStateProvider stateProvider,
    		ICDNSecurityListener securityCallback, ICDNStreamsListener streamsListener) {
    	// No dependency check is made for this overload; every argument is passed to
    	// CDNLoadManager unchanged and in the same order.
    	return new CDNLoadManager(cdnConfig, streamStorage, interval, value, value1, text, flag,
    			flag1, flag2, value2, value3, value4, stateProvider, securityCallback, streamsListener);
    }
    
    /**
     * Creates CDN test manager
     */
    public static ICDNManager createManager(CDNConfig cdnConfig, IStreamStorage streamStorage,
    		long interval, int maxStreams, int maxProfiles, int maxWatchers,
    		ICDNNodeStateProvider stateProvider, ICDNSecurityListener securityCallback, ICDNStreamsListener streamsListener) {
    	// Also unchecked: builds a CDNTestManager with the given interval and the stream, profile
    	// and watcher limits as passed.
    	return new CDNTestManager(cdnConfig, streamStorage, interval, maxStreams, maxProfiles, maxWatchers, stateProvider,
    			securityCallback, streamsListener);
    }
    
}
