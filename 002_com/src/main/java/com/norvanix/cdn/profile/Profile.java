/*
 * Pairs an optional audio and an optional video component profile, either of which may be null.
 * clone copies each present component through its own clone. equals and hashCode defer to the
 * components, so two Profiles match whenever their components match under the components' own
 * looser rules, e.g. audio profiles that differ only in bitrate.
 */
package com.norvanix.cdn.profile;

import java.util.Objects;

/**
 * Represents stream profile as set of audio and/or video profiles
 */
public class Profile implements IStreamProfile {
    private AudioStreamProfile audio;
    private VideoStreamProfile video;

    @Override
    public AudioStreamProfile getAudio() {
        return audio;
    }

    public void setAudio(AudioStreamProfile audio) {
        this.audio = audio;
    }

    @Override
    public VideoStreamProfile getVideo() {
        return video;
    }

    public void setVideo(VideoStreamProfile video) {
        this.video = video;
    }

    @Override
    public Profile clone() {
        Profile cloned = new Profile();
        if (audio != null) {
            cloned.setAudio(audio.clone());
        }
        if (video != null) {
            cloned.setVideo(video.clone());
        }
        return cloned;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Profile profile = (Profile) o;
        // Objects.equals treats two null components as equal, so two empty Profiles are equal and
        // hash alike.
        return Objects.equals(audio, profile.audio) &&
                Objects.equals(video, profile.video);
    }

    @Override
    public int hashCode() {
        return Objects.hash(audio, video);
    }

    @Override
    public String toString() {
        return "Profile{" +
                "audio=" + audio +
                ", video=" + video +
                '}';
    }
}
