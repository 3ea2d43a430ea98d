/*
 * Builds SDP text for the mixer's outgoing media: a fixed session header and per-codec media
 * sections, every line ending in CRLF. videoSdp describes H.264 at a 90 kHz clock with
 * packetization mode 1 and a caller-given profile-level-id. audioSdp describes any codec by name,
 * clock rate and channel count. Both sections use port 0 and end with a direction attribute built
 * from SdpDirection.sendonly.
 */
package com.norvanix.media.mixerimpl;

import com.norvanix.media.sdp.SdpDirection;

public class SdpBuilder {

    private static final String EQUALS = "=";
    private static final String SPACE = " ";
    private static final String COLON = ":";
    private static final String SEMICOLON = ";";
    private static final String CRLF = "\r\n";
    private static final String VERSION_LINE = "v=";
    private static final String ORIGIN_PREFIX = "o=";
    private static final String CONNECTION_PREFIX = "c=";
    private static final String TIME_PREFIX = "t=";
    private static final String MEDIA_PREFIX = "m=";
    private static final String ATTRIBUTE_PREFIX = "a=";
    private static final String SLASH = "/";
    private static final String ORIGIN_VALUE = "- 1988962254 1988962254 IN IP4 0.0.0.0";
    private static final String CONNECTION_VALUE = "IN IP4 0.0.0.0";
    private static final String TIME_VALUE = "0 0";
    private static final String H264_RTPMAP_NAME = "H264/90000";
    private static final String PACKETIZATION_MODE_FMTP = "packetization-mode=1";
    private static final String ZERO = "0";
    private static final String VIDEO_MEDIA_LINE = "m=video 0 RTP/AVP ";
    private static final String AUDIO_MEDIA_LINE = "m=audio 0 RTP/AVP ";

    /**
     * Session-level v=, o=, c= and t= lines, with the connection set to the unspecified address
     * 0.0.0.0. The builders below emit only m= sections, and SDP requires these session lines to
     * come before them.
     */
    protected static final String SESSION_TEMPLATE = "v=0\r\n" +
            "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "t=0 0\r\n";

    /**
     * Example: payloadType 101 and level 42e01f produce m=video 0 RTP/AVP 101, then a=rtpmap:101
     * H264/90000, then a=fmtp:101 profile-level-id=42e01f; packetization-mode=1, then the
     * direction line. level is inserted verbatim, so a null level becomes the text null.
     */
    public static String videoSdp(int payloadType, String level) {
        StringBuilder sb = new StringBuilder();
        sb.append(VIDEO_MEDIA_LINE).append(payloadType)
                .append(CRLF)
                //a=rtpmap:101 H264/90000
                .append(ATTRIBUTE_PREFIX).append("rtpmap")
                .append(COLON).append(payloadType).append(SPACE)
                .append(H264_RTPMAP_NAME)
                .append(CRLF)
                .append(ATTRIBUTE_PREFIX).append("fmtp")
                //a=fmtp:101 profile-level-id=42e01f; packetization-mode=1
                .append(COLON).append(payloadType).append(SPACE)
                .append("profile-level-id")
                .append(EQUALS).append(level)
                .append(SEMICOLON)
                .append(SPACE)
                .append(PACKETIZATION_MODE_FMTP)
                .append(CRLF)
                .append(ATTRIBUTE_PREFIX).append(SdpDirection.sendonly.toString().toLowerCase())
                .append(CRLF);
        return sb.toString();
    }

    /**
     * Channels are always written and no fmtp line is produced. For example, payloadType 96, codec
     * L16, clockRate 16000 and channels 1 give a=rtpmap:96 L16/16000/1.
     */
    public static String audioSdp(int payloadType, String codec, int clockRate, int channels) {
        StringBuilder sb = new StringBuilder();
        sb.append(AUDIO_MEDIA_LINE).append(payloadType)
                .append(CRLF)
                //a=rtpmap:101 codec/clockRate/channels
                .append(ATTRIBUTE_PREFIX).append("rtpmap")
                .append(COLON).append(payloadType).append(SPACE)
                .append(codec)
                .append(SLASH).append(clockRate)
                .append(SLASH).append(channels)
                .append(CRLF)
                .append(ATTRIBUTE_PREFIX).append(SdpDirection.sendonly.toString().toLowerCase())
                .append(CRLF);
        return sb.toString();
    }
    
}
