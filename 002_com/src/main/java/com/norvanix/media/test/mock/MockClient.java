/*
 * Builds a fixed SDP text with one audio and one video media section for subclasses, substituting
 * the static default codecs when a subclass has not set its own. Subclasses supply their stream
 * status and may set timeStarted.
 */
package com.norvanix.media.test.mock;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.AudioCodecSetting;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

/**
 * Base class for mock clients
 */
public abstract class MockClient {
    public static final Codec defaultVideoCodec = new AudioCodecSetting();
    public static final Codec defaulAudioCodec = new G711Alaw();
    protected Codec audioCodec;
    protected Codec videoCodec;
    protected long timeStarted = 0;

    protected String createDefaultSdp(SdpDirection direction) {
        // The defaults are written into the fields themselves, so after the first call they stay
        // set for later calls and for any subclass that reads audioCodec or videoCodec.
        if (audioCodec == null) audioCodec = defaulAudioCodec;
        if (videoCodec == null) videoCodec = defaultVideoCodec;
        StringBuilder builder = new StringBuilder();
        builder.append("v=0\r\n");
        // Origin and connection lines are constant, so two calls with the same codecs and
        // direction yield identical text.
        builder.append("o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n");
        builder.append("c=IN IP4 0.0.0.0\r\n");
        builder.append("t=0 0\r\n");
        builder.append("a=sdplang:en\r\n");

        //Audio section
        builder.append("m=audio 1 RTP/AVP ").append(audioCodec.getPt()).append("\r\n");
        // Each rtpmap line pairs the payload type with name/sampleRate, giving for example
        // "a=rtpmap:8 PCMA/8000" if the codec reports those values.
        builder.append("a=rtpmap:").append(audioCodec.getPt()).append(" ")
                .append(audioCodec.getName()).append("/").append(audioCodec.getSampleRate()).append("\r\n");
        // Written using SdpDirection's string form, once under each media section, so both
        // sections always carry the same direction.
        builder.append("a=").append(direction).append("\r\n");

        //Video section
        builder.append("m=video 2 RTP/AVP ").append(videoCodec.getPt()).append("\r\n");
        builder.append("a=rtpmap:").append(videoCodec.getPt()).append(" ")
                .append(videoCodec.getName()).append("/").append(videoCodec.getSampleRate()).append("\r\n");
        // Only the video section gets an fmtp line; each toKeyValue result is followed by a
        // semicolon, so two params give "a=fmtp:<pt> a;b;" with a trailing semicolon.
        if (!videoCodec.getFormats().isEmpty()) {
            StringBuilder fmtpBuilder = new StringBuilder();
            fmtpBuilder.append("a=fmtp:").append(videoCodec.getPt()).append(" ");
                for (FmtpParams params : videoCodec.getFormats()) {
                    fmtpBuilder.append(params.toKeyValue()).append(";");
                }
            fmtpBuilder.append("\r\n");
            builder.append(fmtpBuilder.toString());
        }
        builder.append("a=").append(direction).append("\r\n");
        return builder.toString();
    }

    /**
     * Stays 0 unless a subclass assigns timeStarted.
     */
    public long getTimeStarted() {
        return timeStarted;
    }

    public abstract StreamStatus getStreamStatus();
}
