/*
 * Represents a video m= section: the base class is given the video kind and codec config, then
 * parses the block, letting SdpParseException propagate.
 */
package com.norvanix.sfu.sdp;

import com.norvanix.media.codec.Codecs;
import com.norvanix.sfu.session.MediaType;

import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;

public class VideoDescription extends AbstractMediaSection {

    public VideoDescription(MediaDescription query, Codecs config) throws SdpParseException {
        super(MediaType.VIDEO, config);
        parse(query);
    }

}
