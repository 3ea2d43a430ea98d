/*
 * Extends Stream with a metrics map so a stream can be returned together with its numbers. wrap
 * builds one from a plain Stream by copying the listed properties through setters and then calling
 * override with the source, leaving metrics for the caller to set.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.Map;

public class StreamObject extends Stream {

    /**
     * wrap never fills this, so it stays null until setMetrics is called.
     */
    private Map<String, Number> metrics;

    public Map<String, Number> getMetrics() {
        return metrics;
    }

    public void setMetrics(Map<String, Number> metrics) {
        this.metrics = metrics;
    }

    /**
     * Each field must be copied by name; a property added to Stream but not listed here is not
     * carried over by these setters.
     */
    public static StreamObject wrap(Stream stream) {
        StreamObject streamObject = new StreamObject();
        streamObject.setLastStatus(stream.getLastStatus());
        streamObject.setMediaSessionId(stream.getMediaSessionId());
        streamObject.setName(stream.getName());
        streamObject.setPublished(stream.isPublished());
        streamObject.setHasVideo(stream.isHasVideo());
        streamObject.setHasAudio(stream.isHasAudio());
        streamObject.setStatus(stream.getStatus());
        streamObject.setMediaProvider(stream.getMediaProvider());
        streamObject.setMediaType(stream.getMediaType());
        streamObject.setSdp(stream.getSdp());
        streamObject.setAudioCodec(stream.getAudioCodec());
        streamObject.setVideoCodec(stream.getVideoCodec());
        streamObject.setGop(stream.getGop());
        streamObject.setInfo(stream.getInfo());
        streamObject.setRecord(stream.getRecord());
        streamObject.setRecordName(stream.getRecordName());
        streamObject.setWidth(stream.getWidth());
        streamObject.setHeight(stream.getHeight());
        streamObject.setBitrate(stream.getBitrate());
        streamObject.setQuality(stream.getQuality());
        streamObject.setRtmpUrl(stream.getRtmpUrl());
        streamObject.setCreateDate(stream.getCreateDate());
        streamObject.setEndDate(stream.getEndDate());
        streamObject.setTimeShift(stream.getTimeShift());
        streamObject.setTransport(stream.getTransport());
        streamObject.setProfile(stream.getProfile());
        streamObject.setLevel(stream.getLevel());
        streamObject.setPreset(stream.getPreset());
        // Runs after all the setter calls, so any value it sets replaces the one copied above.
        streamObject.override(stream);
        return streamObject;
    }
}
