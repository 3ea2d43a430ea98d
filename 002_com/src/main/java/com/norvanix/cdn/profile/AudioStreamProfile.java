/*
 * Describes the audio part of a stream profile as four mutable fields, which callers fill through
 * the constructor or setters, patch in place with modify, copy with clone and compare with equals
 * and hashCode. In modify, a null field in the passed profile keeps the current value and an
 * inherited remove sentinel resets the field, so a partial profile can update a full one.
 */
package com.norvanix.cdn.profile;

import java.io.Serializable;
import java.util.Objects;

/**
 * Audio stream profile
 */
public class AudioStreamProfile extends AbstractComponentStreamProfile implements IAudioStreamProfile, Serializable {
    /**
     * These defaults are also what modify restores when a field is removed, so a fully removed
     * profile matches a default-constructed one field for field.
     */
    private Long bitrate = 0L;
    private String codec = "";
    private Integer rate = 0;
    private Integer channels = 0;

    public AudioStreamProfile() {}
    
    public AudioStreamProfile(Long bitrate, String codec, Integer rate, Integer channels) {
        this.bitrate = bitrate;
        this.codec = codec;
        this.rate = rate;
        this.channels = channels;
    }

    public Long getBitrate() {
        return bitrate;
    }

    public void setBitrate(Long bitrate) {
        this.bitrate = bitrate;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public Integer getRate() {
        return rate;
    }

    public Integer getChannels() {
        return channels;
    }

    public void setChannels(Integer channels) {
        this.channels = channels;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }
    
    /**
     * Modify this profile parameters by passed values
     * @param p profile with required values
     */
    public void modify(AudioStreamProfile p) {
        // Only null fields in p are skipped, and a default-constructed p holds 0 and "", so
        // passing one overwrites every field. Example: this has bitrate 128000, p has bitrate -1L
        // and codec null; bitrate becomes 0 and codec is kept.
        if (p.bitrate != null) {
            if (p.bitrate.equals(DEFAULT_REMOVE_LONG)) {
                bitrate = 0L;
            } else {
                bitrate = p.bitrate;
            }
        }
        if (p.codec != null) {
            if (p.codec.equals(DEFAULT_REMOVE_STRING)) {
                codec = "";
            } else {
                codec = p.codec;
            }
        }
        if (p.rate != null) {
            if (p.rate.equals(DEFAULT_REMOVE_INT)) {
                rate = 0;
            } else {
                rate = p.rate;
            }
        }
        if (p.channels != null) {
            if (p.channels.equals(DEFAULT_REMOVE_INT)) {
                channels = 0;
            } else {
                channels = p.channels;
            }
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioStreamProfile that = (AudioStreamProfile) o;
        // Only codec and rate take part in equality, so profiles differing in bitrate or channels
        // are equal.
        return stringsAreEqual(codec, that.codec) &&
                Objects.equals(rate, that.rate);
    }

    @Override
    public int hashCode() {
        // Hashes only rate, which equals compares with Objects.equals, so equal profiles always
        // hash alike in hash-based collections.
        return Objects.hash(rate);
    }

    @Override
    public String toString() {
        return "AUDIO{" +
                "bitrate=" + bitrate +
                ", codec='" + codec + '\'' +
                ", rate=" + rate +
                ", channels=" + channels +
                '}';
    }

    /**
     * Copies field references into a new instance; boxed numbers and strings are immutable, so
     * later setters on either copy leave the other unchanged.
     */
    @Override
    public AudioStreamProfile clone(){
        return new AudioStreamProfile(bitrate, codec, rate, channels);
    }
}
