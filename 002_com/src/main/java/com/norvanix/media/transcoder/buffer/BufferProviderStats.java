/*
 * Carries an array of per-pool YUV statistics in one public field.
 */
package com.norvanix.media.transcoder.buffer;

public class BufferProviderStats {
    public YUVPoolStats[] stats;
}
