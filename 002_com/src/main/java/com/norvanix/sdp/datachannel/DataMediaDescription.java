package com.norvanix.sdp.datachannel;

import com.norvanix.routing.session.MediaType;
import com.norvanix.media.codec.Codecs;

import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;

/**
 * The DataMediaDescription for MediaType.DATA
 *
 */
public class DataMediaDescription extends MediaDescriptionBase {

    /**
     * Instantiates a new data media description.
     * 
     * @param md the md
     * @param codecs the codecs
     * @throws SdpParseException
     */
    public DataMediaDescription(MediaDescription md, Codecs codecs) throws SdpParseException {
        super(MediaType.DATA, codecs);
        // Parsing runs after the base constructor, so the media type and codecs are already set
        // when the description is read.
        parseDescription(md);
    }
}
