/*
 * Callback receiving decoded PCM audio with call identifier, channels, sample rate and timestamp.
 */
package com.norvanix.sdk.media;

public interface IDecodedPcmInterceptor {

    void pcmDecoded(String callId, byte[] pcmFrame, int channels, int sampleRate, long timestamp);
}
