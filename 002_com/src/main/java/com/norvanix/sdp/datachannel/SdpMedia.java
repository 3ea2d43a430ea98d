package com.norvanix.sdp.datachannel;

import com.norvanix.media.codec.Codecs;
import com.norvanix.routing.session.MediaType;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.util.List;

import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;

/**
 * One media section (m= block) of a parsed SDP, as tracks are made from it.
 */
public interface SdpMedia {

    /**
     * Parses an audio, video or application (data channel) section.
     *
     * @throws SdpParseException for another media type or an unreadable section
     */
    static SdpMedia create(MediaDescription md, Codecs codecs) throws SdpParseException {
        // The media name of the m= line, e.g. "audio" in "m=audio 9 UDP/TLS/RTP/SAVPF 111".
        String type = md.getMedia().getMediaType();
        switch (type) {
            case "audio":
                return new MediaDescriptionBase(MediaType.AUDIO, codecs, md);
            case "video":
                return new MediaDescriptionBase(MediaType.VIDEO, codecs, md);
            case "application":
                return new DataMediaDescription(md, codecs);
            default:
                // Line and character 0: the error carries no position.
                throw new SdpParseException(0, 0, "Unsupported media type " + type);
        }
    }

    MediaType getMediaType();

    /**
     * Null when the section has no a=mid, or has one without a value.
     */
    String getMid();

    /** The direction attribute as written (sendrecv when the section has none). */
    String getDirection();

    /** Ids of the a=rid lines, in order. */
    List<String> getRids();

    /** The media SSRCs of the a=ssrc lines in order; retransmission (FID) SSRCs are left out. */
    List<Long> getSsrcs();

    /** The first media SSRC, or null when the section names none. */
    String getSsrc();

    /** The stream id of the msid attribute, or null. */
    String getStreamId();

    /** SSRC and CNAME of the first media source; SSRC 0 when the section names none. */
    RtpSsrcInfo getSsrcInfo();

    /** The attribute lines without "a=", e.g. "rtcp-mux" or "mid:0". */
    List<String> getAttributes();

    /** The value of the first attribute of that name, or null. */
    String getAttribute(String name);

    /** The ICE username fragment of the section. */
    String getUfrag();
}
