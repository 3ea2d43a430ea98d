/*
 * Video message on the video channel; as with audio, the constructors give an empty message for
 * decoding, a time-stamped copy of a byte prefix, or a body joined from parts.
 */
package com.norvanix.server.rtmp.rtmp.message;

import com.norvanix.server.rtmp.rtmp.MessageType;

/**
 * Video message.
 */
public class VideoPacket extends MediaMessage {

    public VideoPacket() {
        super(MessageType.VIDEO, CHANNEL_VIDEO);
    }

    public VideoPacket(int time, byte[] data, int length) {
        super(MessageType.VIDEO, CHANNEL_VIDEO, time, data, length);
    }

    public VideoPacket(byte[][] parts) {
        super(MessageType.VIDEO, CHANNEL_VIDEO, parts);
    }
}
