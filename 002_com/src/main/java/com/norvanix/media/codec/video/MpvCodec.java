package com.norvanix.media.codec.video;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec2.FmtpParams;

import java.util.ArrayList;

/**
 * MPEG-1/2 video (MPV, RFC 2250), static payload type 32.
 * Video frames are passed through; the server does not code them with this class.
 */
public class MpvCodec extends BaseCodec {

    public MpvCodec() {
        super();
        setAvailable(true);
        setType(CodecType.VIDEO);
        setPriority(70);
        // 32 is the static payload type of MPV. The clone still copies whatever getPt() holds.
        setPt(32);
        setName("MPV");
        // 90000 Hz is the RTP clock rate used for video.
        setSampleRate(90000);
    }

    @Override
    public Codec clone() {
        MpvCodec codec = new MpvCodec();
        codec.setPt(getPt());
        codec.setPriority(getPriority());
        codec.setName(getName());
        codec.setSampleRate(getSampleRate());
        codec.setBitrate(getBitrate());
        // With no formats, the clone keeps the constructor's state; otherwise it gets a new list
        // built from the original's.
        if (getFormats() != null) {
            codec.setFormats(new ArrayList<FmtpParams>(getFormats()));
        }
        return codec;
    }
}
