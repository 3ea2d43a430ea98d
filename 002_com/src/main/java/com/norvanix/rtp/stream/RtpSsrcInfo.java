package com.norvanix.rtp.stream;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Identity of an RTP source: its SSRC and the SDES items (RFC 3550, 6.5) sent for it.
 */
public class RtpSsrcInfo {

    /**
     * A single generator shared by all instances.
     */
    private static final Random RANDOM = new SecureRandom();

    private long ssrc;
    private String cname;
    private String name;
    private String email;
    private String phone;
    private String location;
    private String note;
    private String participantId;

    /**
     * A new local source with a random SSRC.
     */
    public RtpSsrcInfo() {
        this(generateSsrc());
    }

    public RtpSsrcInfo(long ssrc) {
        setSsrc(ssrc);
    }

    /**
     * @return a random, non-zero 32-bit SSRC (RFC 3550, 8.1).
     */
    public static long generateSsrc() {
        long ssrc;
        do {
            // The mask maps the signed int into 0..4294967295, so -1 becomes 4294967295.
            ssrc = RANDOM.nextInt() & 0xffffffffL;
        } while (ssrc == 0);
        return ssrc;
    }

    /**
     * @return a 32-bit value taken from the high resolution clock, different from call to call.
     */
    public static long currentClockBase() {
        // Microseconds from nanoTime. Its origin is arbitrary, so this is not wall time, and the
        // 32-bit value wraps every 2^32 us, about 71.6 minutes.
        return (System.nanoTime() / 1000) & 0xffffffffL;
    }

    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        // Masked to 32 bits. Unlike generateSsrc, 0 is accepted here.
        this.ssrc = ssrc & 0xffffffffL;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getLocation() {
        return location;
    }

    public String getNote() {
        return note;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    @Override
    public String toString() {
        return "RtpSsrcInfo{ssrc=" + ssrc + ", cname=" + cname + "}";
    }
}
