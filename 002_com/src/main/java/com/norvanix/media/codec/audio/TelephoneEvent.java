package com.norvanix.media.codec.audio;

import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec2.FmtpParams;

import java.util.ArrayList;

/**
 * RFC 4733 telephone-event (DTMF) payload: negotiated like a codec, its packets are passed on as
 * they are and never decoded to audio.
 */
public class TelephoneEvent extends BaseCodec {

    public TelephoneEvent() {
        super();
        setAvailable(true);
        setType(CodecType.AUDIO);
        setPriority(45);
        // 101 is in the dynamic range 96..127. The clone copies whichever value was negotiated.
        setPt(101);
        setName("telephone-event");
        setSampleRate(8000);
        formats = new ArrayList<FmtpParams>();
        // DTMF events 0-9, *, #, A-D
        formats.add(new FmtpParams("0-15"));
    }

    @Override
    public Codec clone() {
        // The constructor rebuilds the default "0-15" fmtp entry, so formats changed on the
        // original are not carried into the clone.
        TelephoneEvent codec = new TelephoneEvent();
        codec.setPriority(getPriority());
        codec.setPt(getPt());
        codec.setSampleRate(getSampleRate());
        return codec;
    }
}
