/*
 * Per-media-session statistics: named numeric samples and a gathering time.
 */
package com.norvanix.server.commons.rmi.data;

import com.norvanix.server.commons.rmi.data.impl.MediaStatParams;

import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Jackson 1.x builds a MediaStatParams whenever it deserializes a value declared as this
 * interface.
 */
@JsonDeserialize(as = MediaStatParams.class)
public interface IMediaStatParams extends IContext {

    public String getMediaSessionId();
    public void setMediaSessionId(String mediaSessionId);

    /**
     * Sample values are Numbers, so integer and floating-point metrics share one map.
     */
    public Map<String, Number> getSamples();
    public void setSamples(Map<String, Number> samples);

    /*
     * Stats gathering time since epoch (ms)
     */
    public long getTime();
}
