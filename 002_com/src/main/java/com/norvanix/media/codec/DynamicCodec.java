package com.norvanix.media.codec;

import com.norvanix.media.codec2.FmtpParams;

import java.util.ArrayList;

/**
 * A codec that only the remote SDP describes (rtpmap name, payload type, clock rate, channels):
 * it is kept for negotiation and passed through, never coded here.
 */
public class DynamicCodec extends BaseCodec {

    public DynamicCodec() {
        super();
        // Marked unavailable because this codec is only negotiated and passed through, never coded
        // here.
        setAvailable(false);
    }

    @Override
    public Codec clone() {
        DynamicCodec codec = new DynamicCodec();
        codec.setName(getName());
        codec.setPt(getPt());
        codec.setSampleRate(getSampleRate());
        codec.setChannels(getChannels());
        codec.setPriority(getPriority());
        codec.setBitrate(getBitrate());
        codec.setType(getType());
        if (getFormats() != null) {
            // A new list is built from the original's formats, so adding to or removing from one
            // list leaves the other unchanged. A null list stays null.
            codec.setFormats(new ArrayList<FmtpParams>(getFormats()));
        }
        return codec;
    }
}
