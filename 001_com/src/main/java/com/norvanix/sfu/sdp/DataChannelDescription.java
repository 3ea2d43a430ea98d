package com.norvanix.sfu.sdp;

import com.norvanix.media.codec.Codecs;
import com.norvanix.sfu.session.MediaType;

import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;

/**
 * Media section of kind APPLICATION (data channel), filled from the given SDP media block; it
 * offers no codecs.
 */
public class DataChannelDescription extends AbstractMediaSection {

    public DataChannelDescription(MediaDescription query, Codecs config) throws SdpParseException {
        super(MediaType.APPLICATION, config);
        // Runs after super, so the type and codec config are already set when the SDP block is
        // read.
        parse(query);
    }

}
