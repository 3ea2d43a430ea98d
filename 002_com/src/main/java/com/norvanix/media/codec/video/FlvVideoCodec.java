package com.norvanix.media.codec.video;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec2.FmtpParams;

import java.util.ArrayList;

/**
 * Sorenson Spark (FLV, H.263 based) video of Flash clients.
 * Video frames are passed through; the server does not code them with this class.
 */
public class FlvVideoCodec extends BaseCodec {

    public FlvVideoCodec() {
        super();
        setAvailable(true);
        setType(CodecType.VIDEO);
        setPriority(80);
        // 127 is in the dynamic range 96..127. The clone copies whichever value was negotiated.
        setPt(127);
        setName("FLV");
        // 90000 Hz is the RTP clock rate used for video.
        setSampleRate(90000);
    }

    @Override
    public Codec clone() {
        FlvVideoCodec codec = new FlvVideoCodec();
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
