/*
 * Holds the output buffers together with a timestamp, flags and a sync time that defaults to -1.
 */
package com.norvanix.media.transcoder;

public class TranscoderResult {
    public byte[][] data;
    public long timestamp;
    public long syncTime = -1;
    public int flags;
}
