/*
 * Stats for a composite video track: its id and a map from child key to child stats. The composite
 * flag starts true, and the map starts as an empty HashMap, so callers can put into getTracks()
 * without setting it first; setTracks replaces it.
 */
package com.norvanix.sfu.stats;

import java.util.HashMap;
import java.util.Map;

public class VideoCompositeTrackStats implements ITrackStats
{
    private String id;
    private boolean composite = true;
    private Map<String, ITrackStats> tracks = new HashMap<>();

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public boolean isComposite()
    {
        return composite;
    }

    public void setComposite(boolean composite)
    {
        this.composite = composite;
    }

    public Map<String, ITrackStats> getTracks()
    {
        return tracks;
    }

    public void setTracks(Map<String, ITrackStats> tracks)
    {
        this.tracks = tracks;
    }
}
