package com.norvanix.media.codec.video;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec2.FmtpParams;

import java.util.ArrayList;

/**
 * H.264 video (RFC 6184), by default packetization mode 1 and profile-level-id 42e01f.
 * Video frames are passed through; the server does not code them with this class.
 */
public class VideoCodec extends BaseCodec {

    /** Largest RTP payload of an H.264 packet; bigger NAL units are sent as FU-A fragments. */
    public static final int MAX_PAYLOAD_SIZE = 1200;

    public VideoCodec() {
        super();
        setAvailable(true);
        setType(CodecType.VIDEO);
        setPriority(100);
        // 119 is in the dynamic range 96..127. The clone copies whichever value was negotiated.
        setPt(119);
        setName("H264");
        setSampleRate(90000);
        formats = new ArrayList<FmtpParams>();
        // Mode 1 allows FU-A fragments, which NAL units larger than MAX_PAYLOAD_SIZE need.
        formats.add(new FmtpParams("packetization-mode", "1"));
        // 42e01f is Constrained Baseline profile, level 3.1.
        formats.add(new FmtpParams("profile-level-id", "42e01f"));
    }

    @Override
    public Codec clone() {
        VideoCodec codec = new VideoCodec();
        codec.setPt(getPt());
        codec.setPriority(getPriority());
        codec.setName(getName());
        codec.setSampleRate(getSampleRate());
        codec.setBitrate(getBitrate());
        // If the original has no formats, the clone keeps the two defaults from its constructor
        // instead of ending up with none.
        if (getFormats() != null) {
            codec.setFormats(new ArrayList<FmtpParams>(getFormats()));
        }
        return codec;
    }
}
