/*
 * Keeps, for each media session id, the latest audio-mute and latest video-mute event for each
 * stream name. One shared instance is reached through getInstance. process records events,
 * removeEvents drops one stream's events, getEvents returns a snapshot, and copyEvents seeds a new
 * session from an old one. Each public method is synchronized on the instance, so these calls
 * never overlap on eventsMap.
 */
package com.norvanix.server.commons.rmi.data.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MixerEventsProcessor {

    private static MixerEventsProcessor instance;

    private HashMap<String, MixerEvents> eventsMap;
    private Object lock;

    private MixerEventsProcessor() {
        eventsMap = new HashMap<>();
        lock = new Object();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized MixerEventsProcessor getInstance() {
        if (instance == null) instance = new MixerEventsProcessor();
        return instance;
    }

    /**
     * Creates the session entry even when the event is neither audioMute nor videoMute, which are
     * the only categories stored. For a given stream name, an older event of the same category is
     * removed first. For example, two audio events for cam1 leave only the second. A clone is
     * stored with the session id set on the clone, not on the caller's event.
     */
    public synchronized void process(String mediaSessionId, StreamEvent streamEvent) {
        if (!eventsMap.containsKey(mediaSessionId)) eventsMap.put(mediaSessionId, new MixerEvents());
        MixerEvents mixerEvents = eventsMap.get(mediaSessionId);
        StreamEventType streamEventType = streamEvent.getType();
        if (StreamEventCategory.audioMute.equals(streamEventType.getCategory())) {
            mixerEvents.getAudioStates().removeIf(oldEvent -> oldEvent.getPayload().get("streamName").equals(streamEvent.getPayload().get("streamName")));
            StreamEvent clonedAudioEvent = streamEvent.clone();
            clonedAudioEvent.setMediaSessionId(mediaSessionId);
            mixerEvents.getAudioStates().add(clonedAudioEvent);

        }
        if (StreamEventCategory.videoMute.equals(streamEventType.getCategory())) {
            mixerEvents.getVideoStates().removeIf(oldEvent -> oldEvent.getPayload().get("streamName").equals(streamEvent.getPayload().get("streamName")));
            StreamEvent clonedVideoEvent = streamEvent.clone();
            clonedVideoEvent.setMediaSessionId(mediaSessionId);
            mixerEvents.getVideoStates().add(clonedVideoEvent);

        }
    }


    public synchronized void removeEvents(String mediaSessionId, String streamName) {
        if (!eventsMap.containsKey(mediaSessionId)) return;
        MixerEvents mixerEvents = eventsMap.get(mediaSessionId);
        mixerEvents.getAudioStates().removeIf(event -> event.getPayload().get("streamName").equals(streamName));
        mixerEvents.getVideoStates().removeIf(event -> event.getPayload().get("streamName").equals(streamName));
    }

    /**
     * Returns a new list, video events first and then audio, or an empty list for an unknown
     * session. Editing it does not change stored state, but its event objects are the stored ones.
     */
    public synchronized List<StreamEvent> getEvents(String mediaSessionId) {
        if (!eventsMap.containsKey(mediaSessionId)) return Collections.emptyList();
        MixerEvents mixerEvents = eventsMap.get(mediaSessionId);
        List<StreamEvent> mixerEventsList = new ArrayList<>();
        mixerEventsList.addAll(mixerEvents.getVideoStates());
        mixerEventsList.addAll(mixerEvents.getAudioStates());
        return mixerEventsList;
    }

    /**
     * Does nothing if the old session is unknown or the new one already has events, so existing
     * state is never overwritten. The old session's events stay untouched because clones are
     * tagged instead.
     */
    public synchronized void copyEvents(String oldMediaSessionId, String newMediaSessionId) {
        if (!eventsMap.containsKey(oldMediaSessionId)) return;
        if (eventsMap.containsKey(newMediaSessionId)) return;
        MixerEvents oldMixerEvents = eventsMap.get(oldMediaSessionId);
        eventsMap.put(newMediaSessionId, new MixerEvents(oldMixerEvents));
        MixerEvents newMixerEvents = eventsMap.get(newMediaSessionId);
        // Replaces each copied event with a clone that carries the new session id.
        newMixerEvents.getAudioStates().replaceAll(event -> cloneWithSessionId(event, newMediaSessionId));
        newMixerEvents.getVideoStates().replaceAll(event -> cloneWithSessionId(event, newMediaSessionId));
    }

    private static StreamEvent cloneWithSessionId(StreamEvent event, String mediaSessionId) {
        StreamEvent clonedEvent = event.clone();
        clonedEvent.setMediaSessionId(mediaSessionId);
        return clonedEvent;
    }

}
