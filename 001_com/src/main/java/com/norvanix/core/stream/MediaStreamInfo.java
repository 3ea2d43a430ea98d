package com.norvanix.core.stream;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * RTP source of a media stream as an SDP "a=ssrc" line names it: the SSRC and its CNAME. A new
 * instance stands for a local source, with a random SSRC and CNAME.
 */
public class MediaStreamInfo {
    private long ssrc;
    private String cname;

    public MediaStreamInfo() {
        // The upper bound is exclusive, so the SSRC falls in 1 to 0xFFFFFFFF: it fits the 32-bit
        // RTP field and is never zero.
        this(ThreadLocalRandom.current().nextLong(1L, 0x100000000L));
    }

    public MediaStreamInfo(long ssrc) {
        this.ssrc = ssrc;
        // The CNAME is the first 16 of the 32 hex characters of a random UUID with its dashes
        // removed.
        this.cname = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    @Override
    public String toString() {
        return "MediaStreamInfo{" +
                "ssrc=" + ssrc +
                ", cname='" + cname + '\'' +
                '}';
    }
}
