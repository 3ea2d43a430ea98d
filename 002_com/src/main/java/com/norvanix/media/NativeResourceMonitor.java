/*
 * Keeps a process-wide map from resource id to MediaResource that resources join and leave. It
 * answers diagnostics over that map: one text line per resource and counts per ResourceType. The
 * map is concurrent, so registration and reports may run on different threads, and each report
 * reads the map as it stands during iteration. At trace level, every change also dumps the whole
 * table.
 */
package com.norvanix.media;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton to collect media resources: coders, encoders, transcoders and etc.
 * and allow to run diagnostics over them.
 *
 */
public class NativeResourceMonitor {
    
    private static Logger LOG = LoggerFactory.getLogger("NativeResourceMonitor");
    
    private static NativeResourceMonitor instance;
    
    /**
     * Singleton
     */
    private NativeResourceMonitor() {}
    
    /**
     * Keyed by getId; registering a resource whose id is already present replaces the earlier one.
     */
    private final ConcurrentHashMap<Long, MediaResource> resources = new ConcurrentHashMap();
    
    /**
     * Synchronized so that two first callers cannot build two instances.
     */
    public synchronized static NativeResourceMonitor getInstance() {
        if (instance == null) {
            instance = new NativeResourceMonitor();
        }
        return instance;
    }
    
    /**
     * Registers a resource in the global pool.
     * @param resource media resource to register
     */
    public void registerResource(MediaResource resource) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Add resource " + resource);
        }
        resources.put(resource.getId(), resource);
        
        if (LOG.isTraceEnabled()) {
            traceResources();
        }
        
    }

    public void unregisterResource(MediaResource resource) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Remove resource " + resource);
        }

        // Removes by id, so whichever resource currently holds this id is dropped, even if it is a
        // different object.
        resources.remove(resource.getId());
        
        if (LOG.isTraceEnabled()) {
            traceResources();
        }
    }
    
    /**
     * Walks the whole map, which is why callers run it only when trace logging is on.
     */
    private void traceResources() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nResource ID, Resource name\n");
        for (MediaResource resource : resources.values()) {
            sb.append(resource.getId() + " " + resource.getName() + "\n");
        }
        LOG.trace(sb.toString());
    }    
    
    public List<String> describeResources() {
        List<String> resourceInfo = new ArrayList();
        
        for (MediaResource resource : resources.values()) {
            // One line per resource as "id,name,processedSize", in map order.
            resourceInfo.add(resource.getId() + "," + resource.getName() + "," + resource.getProcessedDataSize());
        }
        
        return resourceInfo;
    }
    
    public int countAudioCodecs() {
        return countResourcesOfType(ResourceType.AUDIO_CODEC);
    }

    public int countAudioResamplers() {
        return countResourcesOfType(ResourceType.AUDIO_RESAMPLER);
    }

    public int countVideoDecoders() {
        return countResourcesOfType(ResourceType.VIDEO_DECODER);
    }

    public int countVideoEncoders() {
        return countResourcesOfType(ResourceType.VIDEO_ENCODER);
    }

    public int countVideoTranscoders() {
        return countResourcesOfType(ResourceType.VIDEO_TRANSCODER);
    }

    public int countWriters() {
        return countResourcesOfType(ResourceType.WRITER);
    }
    
    public List<String> describeResourcesOfType(ResourceType type) {
        List<String> resourceInfo = new ArrayList();
        
        for (MediaResource resource : resources.values()) {
            if (type.equals(resource.getResourceType())) {
                // These lines omit the id: "name,processedSize".
                resourceInfo.add(resource.getName() + "," + resource.getProcessedDataSize());
            }
        }
        
        return resourceInfo;
    }
    
    /**
     * Scans the full map on every call; each counter above maps to one ResourceType.
     */
    private int countResourcesOfType(ResourceType type) {
        int cnt = 0;
        for (MediaResource resource : resources.values()) {
            if (type.equals(resource.getResourceType())) {
                cnt++;
            }
        }
        
        return cnt;
    }

}
