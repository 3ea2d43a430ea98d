/*
 * Categories a MediaResource reports; NativeResourceMonitor counts and filters resources by them.
 */
package com.norvanix.media;

public enum ResourceType {
    AUDIO_CODEC,
    AUDIO_RESAMPLER,
    VIDEO_TRANSCODER,
    VIDEO_DECODER,
    VIDEO_ENCODER,
    WRITER
}
