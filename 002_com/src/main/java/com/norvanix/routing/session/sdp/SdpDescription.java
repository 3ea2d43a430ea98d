/*
 * Holds the text of a remote SDP together with the codecs and media session id it was given, and
 * after parse() exposes one SdpMedia per media description. The constructor does no parsing, so
 * until parse() runs getMedia returns an empty list.
 */
package com.norvanix.routing.session.sdp;

import com.norvanix.core.track.sdp.SdpSession;
import com.norvanix.media.codec.Codecs;
import com.norvanix.sdp.datachannel.SdpMedia;

import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

/**
 * A remote SDP of an SFU session, parsed into one SdpMedia per m= block in order. Tracks of the
 * session are made from it.
 */
public class SdpDescription implements SdpSession {
    private final String sdp;
    private final Codecs codecs;
    private final String mediaSessionId;
    private final List<SdpMedia> media = new ArrayList<>();

    public SdpDescription(String sdp, Codecs codecs, String mediaSessionId) {
        this.sdp = sdp;
        this.codecs = codecs;
        this.mediaSessionId = mediaSessionId;
    }

    /**
     * Reads the SDP; call it once.
     */
    public void parse() throws ParseException, SdpException {
        SessionDescription description = new SDPAnnounceParser(sdp).parse();
        // With false the JAIN SDP API does not create a missing list, so an SDP without m= lines
        // gives null here and leaves the media list empty.
        Vector<?> descriptions = description.getMediaDescriptions(false);
        if (descriptions == null) {
            return;
        }
        // Entries are appended to the existing list, so calling parse a second time would add
        // every media description again.
        for (Object item : descriptions) {
            media.add(SdpMedia.create((MediaDescription) item, codecs));
        }
    }

    @Override
    public List<SdpMedia> getMedia() {
        // A read-only view of the live list rather than a copy, so it reflects what parse adds
        // later.
        return Collections.unmodifiableList(media);
    }

    @Override
    public String getMediaSessionId() {
        return mediaSessionId;
    }
}
