/*
 * Audio message on the audio channel; the constructors give an empty message for decoding, a
 * time-stamped copy of the first length bytes, or one body joined from parts.
 */
package com.norvanix.server.rtmp.rtmp.message;

import com.norvanix.server.rtmp.rtmp.MessageType;

/**
 * Audio message.
 */
public class AudioPacket extends MediaMessage {

    public AudioPacket() {
        super(MessageType.AUDIO, CHANNEL_AUDIO);
    }

    public AudioPacket(int time, byte[] data, int length) {
        super(MessageType.AUDIO, CHANNEL_AUDIO, time, data, length);
    }

    public AudioPacket(byte[][] parts) {
        super(MessageType.AUDIO, CHANNEL_AUDIO, parts);
    }
}
