/*
 * Holds the audio and video mute-state events recorded for one media session, kept in two separate
 * lists that callers read and modify directly through the getters.
 */
package com.norvanix.server.commons.rmi.data.impl;

import java.util.ArrayList;
import java.util.List;

public class MixerEvents {

    private List<StreamEvent> audioStates;
    private List<StreamEvent> videoStates;

    public MixerEvents() {
        audioStates = new ArrayList<>();
        videoStates = new ArrayList<>();
    }


    /**
     * Copies into new lists, so adding or removing entries on the copy leaves the source lists
     * alone. The StreamEvent objects themselves stay shared until they are replaced.
     */
    public MixerEvents(MixerEvents mixerEvents) {
        audioStates = new ArrayList<>(mixerEvents.getAudioStates());
        videoStates = new ArrayList<>(mixerEvents.getVideoStates());
    }

    public List<StreamEvent> getAudioStates() {
        return audioStates;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setAudioStates(List<StreamEvent> audioStates) {
        this.audioStates = audioStates;
    }

    public List<StreamEvent> getVideoStates() {
        return videoStates;
    }

    public void setVideoStates(List<StreamEvent> videoStates) {
        this.videoStates = videoStates;
    }


}
