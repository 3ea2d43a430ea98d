/*
 * Contract for timed mixer payloads, with the tag defaulting to null.
 */
package com.norvanix.media.mixer.stream;

public interface MixFrame <T> {
    T getData();

    void setSyncTime(long syncTime);

    long getSyncTime();

    String getStreamId();

    default String getTag() {
        return  null;
    }
}
