/*
 * Checks that SRTP protection round-trips between two transformers built from mirrored key pairs.
 * Each side restores the other's RTP and RTCP byte for byte, including across the 16-bit sequence
 * number wrap. A packet with one flipped bit, or one fed back to its own sender, comes back as
 * null.
 */
package com.norvanix.srtp.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;
import ch.imvs.sdes4j.srtp.SrtpCryptoSuite;
import ch.imvs.sdes4j.srtp.SrtpKeyParam;

import com.norvanix.dtls.SrtpCryptoOffer;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.RawPacket;

import java.util.Arrays;

import org.junit.Test;

public class SrtpTransformerTest {

    /**
     * Fills the 30-byte inline key with seed, which covers the 16-byte master key and 14-byte salt
     * of this suite, so equal seeds give equal keys.
     */
    private static SrtpCryptoAttribute crypto(int seed) {
        byte[] key = new byte[30];
        Arrays.fill(key, (byte) seed);
        SrtpCryptoSuite suite = new SrtpCryptoSuite(SrtpCryptoSuite.AES_CM_128_HMAC_SHA1_80);
        return new SrtpCryptoAttribute(1, suite, new SrtpKeyParam[]{new SrtpKeyParam("inline", key, 0, 0, 0)}, null);
    }

    /** The two ends of a call: what one sends with its out keys the other reads with its in keys. */
    private final SrtpTransformer alice = new SrtpTransformer(new SrtpCryptoOffer(crypto(2), crypto(1)));
    /**
     * The offer arguments are swapped relative to alice, so each side's sending keys match the
     * other's receiving keys.
     */
    private final SrtpTransformer bob = new SrtpTransformer(new SrtpCryptoOffer(crypto(1), crypto(2)));

    /**
     * Builds a 40-byte RTP packet. 0x80 means version 2 with no CSRCs, so the header is 12 bytes.
     * Bytes 2-3 hold seq big-endian, so 65535 becomes FF FF. Byte 11 sets SSRC 7, and the payload
     * counts up from 12.
     */
    private static byte[] rtp(int seq) {
        byte[] packet = new byte[40];
        packet[0] = (byte) 0x80;
        packet[1] = 96;
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        packet[11] = 7;
        for (int i = 12; i < packet.length; i++) {
            packet[i] = (byte) i;
        }
        return packet;
    }

    @Test
    public void rtpCrossesTheSequenceWrapAndRejectsTampering() {
        MediaTransformer sender = alice.getRtpTransformer();
        MediaTransformer receiver = bob.getRtpTransformer();
        // The receiver has to place 0 and 1 after 65535 for the key stream to line up.
        for (int seq : new int[]{65534, 65535, 0, 1}) {
            byte[] clear = rtp(seq);
            RawPacket sent = sender.transform(new RawPacket(clear));
            // The output's first clear.length bytes must differ from the input, showing the
            // payload was encrypted.
            assertFalse(Arrays.equals(Arrays.copyOf(sent.getData(), clear.length), clear));
            assertArrayEquals(clear, receiver.reverseTransform(sent).getData());
        }
        byte[] tampered = sender.transform(new RawPacket(rtp(2))).getData();
        // One changed payload bit must fail authentication, which reverseTransform reports as
        // null.
        tampered[20] ^= 1;
        assertNull(receiver.reverseTransform(new RawPacket(tampered)));
    }

    @Test
    public void rtcpRoundTrip() {
        // A 28-byte RTCP sender report (type 200) with SSRC 7 and a nonzero body byte.
        byte[] report = new byte[28];
        report[0] = (byte) 0x80;
        report[1] = (byte) 200;
        report[7] = 7;
        report[20] = 42;
        RawPacket sent = alice.getRtcpTransformer().transform(new RawPacket(report));
        assertArrayEquals(report, bob.getRtcpTransformer().reverseTransform(sent).getData());
        // Alice's receiving keys differ from her sending keys, so her own packet must be refused.
        assertNull(alice.getRtcpTransformer().reverseTransform(sent));
    }
}
