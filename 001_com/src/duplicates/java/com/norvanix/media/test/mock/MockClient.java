/*
 * Base for mock clients that builds a fixed SDP description with one audio and one video media
 * section. Codecs come from protected fields that subclasses may set, falling back to shared
 * static defaults. Subclasses supply the stream status and may set timeStarted, which
 * getTimeStarted reports.
 */
package com.norvanix.media.test.mock;

import com.norvanix.media.direction.MediaDirection;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.video.FmtpParameter;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

public abstract class MockClient {
    /**
     * Shared by every subclass instance; a codec field left null is replaced by one of these on
     * the first SDP build.
     */
    public static final AudioCodec defaultVideoCodec = new VideoCodec();
    public static final AudioCodec defaulAudioCodec = new G711Alaw();

    protected AudioCodec audioCodec;
    protected AudioCodec videoCodec;
    protected long timeStarted = 0L;


    protected String createDefaultSdp(MediaDirection direction) {
        // Fills unset codecs in place, so later calls and subclasses see the default rather than
        // null.
        if (audioCodec == null) audioCodec = defaulAudioCodec;
        if (videoCodec == null) videoCodec = defaultVideoCodec;

        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n");
        sb.append("c=IN IP4 0.0.0.0\r\n");
        sb.append("t=0 0\r\n");
        sb.append("a=sdplang:en\r\n");
        sb.append("m=audio 1 RTP/AVP " + audioCodec.getPt() + "\r\n");
        sb.append("a=rtpmap:" + audioCodec.getPt() + " " + audioCodec.getName() + "/" + audioCodec.getSampleRate() + "\r\n");
        sb.append("a=" + direction + "\r\n");
        sb.append("m=video 2 RTP/AVP " + videoCodec.getPt() + "\r\n");
        sb.append("a=rtpmap:" + videoCodec.getPt() + " " + videoCodec.getName() + "/" + videoCodec.getSampleRate() + "\r\n");

        // Skipped when the video codec has no formats. Otherwise each parameter's key-value text
        // is followed by a semicolon, the last one included, so two parameters give the payload
        // type, a space, then "first;second;".
        if (!videoCodec.getFormats().isEmpty()) {
            StringBuilder formats = new StringBuilder();
            formats.append("a=fmtp:" + videoCodec.getPt() + " ");
            for (FmtpParameter fmtpParameter : videoCodec.getFormats()) {
                formats.append(fmtpParameter.toKeyValue()).append(";");
            }
            formats.append("\r\n");
            sb.append(formats.toString());
        }
        sb.append("a=" + direction + "\r\n");
        return sb.toString();
    }

    public long getTimeStarted() {
        return timeStarted;
    }

    /**
     * Each concrete mock decides what status it reports.
     */
    abstract public StreamStatus getStreamStatus();

}
