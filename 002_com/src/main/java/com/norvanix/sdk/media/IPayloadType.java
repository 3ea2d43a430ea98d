/*
 * RTP payload type numbers for audio, video and telephone events, grouped into fixed profile
 * numbers and the dynamic numbers this code assigns.
 */
package com.norvanix.sdk.media;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface IPayloadType {

    static final int PCMU = 0;
    static final int PCMA = 8;
    static final int G722 = 9;
    static final int G729 = 18;
    static final int MPV = 32;
    static final int H263 = 34;
    static final int SPEEX_8000 = 98;
    static final int SPEEX_16000 = 100;
    static final int TELEPHONE_EVENT = 101;
    static final int AAC = 102;
    static final int OPUS = 111;
    static final int H264 = 119;
    static final int VP8 = 120;
    static final int H263P = 126;
    static final int SPARK = 127;

    /**
     * 9999 lies outside the 0 to 127 range of the 7-bit RTP payload type field, so it cannot
     * collide with a real type.
     */
    static final int LOST = 9999;

    static final int[] STATIC_RTP_PAYLOAD_TYPES = {PCMU, PCMA, G729, G722, H263};

    /**
     * Read-only list; each entry falls inside 96 to 127.
     */
    static final List<Integer> ASSIGNED_DYNAMIC_TYPES = Collections.unmodifiableList(Arrays.asList(
            SPEEX_8000,
            SPEEX_16000,
            TELEPHONE_EVENT,
            AAC,
            OPUS,
            H264,
            VP8,
            H263P,
            SPARK));

    static final int DYNAMIC_PT_START = 96;
    static final int DYNAMIC_PT_STOP = 127;
}
