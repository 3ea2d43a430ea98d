package com.norvanix.cdn.profile;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * One component (audio or video) of a stream profile. CDN messages carry it under this type, so the
 * "profileType" property tells which component class to read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "profileType")
@JsonSubTypes({
        // The names AUDIO and VIDEO are written into each message; renaming one stops messages
        // carrying the old name from being read back.
        @JsonSubTypes.Type(value = AudioStreamProfile.class, name = "AUDIO"),
        @JsonSubTypes.Type(value = VideoStreamProfile.class, name = "VIDEO")
})
public interface IComponentStreamProfile {
}
