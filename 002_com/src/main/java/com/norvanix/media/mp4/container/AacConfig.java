/*
 * Read-only view of an AAC track's sampling rate, channel configuration and raw config bytes.
 */
package com.norvanix.media.mp4.container;

public interface AacConfig {
    int getSamplingFrequency();

    int getChannelCount();

    byte[] getConfigBytes();
}
