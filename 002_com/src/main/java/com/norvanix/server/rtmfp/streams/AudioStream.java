/*
 * Defines the audio variant of StreamWriter, tagged with media type 0x08, whose reliability and
 * messages per packet come from audio settings.
 */
package com.norvanix.server.rtmfp.streams;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.session.Session;

public class AudioStream extends StreamWriter {
    public AudioStream(byte[] rawId, Session session, int flowWriterId) {
        super((byte) 0x08, rawId, session, flowWriterId, Settings.AUDIO_RELIABLE.getValue());
        setMessagesPerPacket(Settings.AUDIO_FRAMES_PER_PACKET.getValue());
    }

}
