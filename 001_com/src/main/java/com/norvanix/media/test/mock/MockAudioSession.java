/*
 * Audio session for tests that reports a fixed AAC codec and a sendrecv SDP direction in place of
 * negotiated values.
 */
package com.norvanix.media.test.mock;

import com.norvanix.media.session.AudioSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;

public class MockAudioSession extends AudioSession {

    public MockAudioSession(MediaSession mediaSession) throws Exception {
        // Passes an rtpTmestampRate of zero, local and rtcpEnabled as false, and null
        // predefinedCodecs to the full constructor.
        this(mediaSession, 0, false, false, null);
    }

    public MockAudioSession(MediaSession mediaSession, int rtpTmestampRate, boolean local, boolean rtcpEnabled, Codecs predefinedCodecs) throws Exception {
        super(mediaSession, rtpTmestampRate, local, rtcpEnabled, predefinedCodecs);
    }

    @Override
    public Codec getCurrentCodec() {
        // Calls the factory again on each call, always with the same fixed settings.
        return AACFactory.create(new AudioSettings(44100, 2, 128000));
    }

    @Override
    public SdpDirection getSdpState() {
        return SdpDirection.sendrecv;
    }
}
