/*
 * Callback CodecPacketSink calls per frame: remove on key frames, add otherwise.
 */
package com.norvanix.track.sink;

public interface ReceiverListener {

    void removeReceiver(PacketSink sink);

    void addReceiver(PacketSink sink);

}
