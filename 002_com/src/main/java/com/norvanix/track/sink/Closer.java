/*
 * Single-method close hook; CodecPacketSink calls a track's Closer on packet loss.
 */
package com.norvanix.track.sink;

public interface Closer {
    void close();
}
