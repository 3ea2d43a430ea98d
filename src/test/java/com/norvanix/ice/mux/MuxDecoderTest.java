/*
 * Feeds SRTP and SRTCP packets protected by one transformer through a MuxDecoder keyed with the
 * matching reverse transformers. It checks that an RTP packet comes out with its sequence number
 * and payload intact, and that an RTCP packet comes out as a compound of one packet.
 */
package com.norvanix.ice.mux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;
import ch.imvs.sdes4j.srtp.SrtpCryptoSuite;
import ch.imvs.sdes4j.srtp.SrtpKeyParam;

import com.norvanix.dtls.SrtpCryptoOffer;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.RawPacket;
import com.norvanix.srtp.transform.SrtpTransformer;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.Test;

/**
 * The decoder of a media socket reads what a WebRTC peer protects with its SRTP keys: media and
 * control packets come out in the clear once the DTLS keys are set.
 */
public class MuxDecoderTest {

    private static SrtpCryptoAttribute crypto(int seed) {
        // 30 bytes is the 16-byte key plus the 14-byte salt of AES_CM_128_HMAC_SHA1_80; the seed
        // fills every byte.
        byte[] key = new byte[30];
        Arrays.fill(key, (byte) seed);
        return new SrtpCryptoAttribute(1, new SrtpCryptoSuite(SrtpCryptoSuite.AES_CM_128_HMAC_SHA1_80),
                new SrtpKeyParam[] {new SrtpKeyParam("inline", key, 0, 0, 0)}, null);
    }

    @Test
    public void protectedRtpAndRtcpComeOutInTheClear() {
        // Both transformers get the same two keys in swapped order, so what the peer protects the
        // server can reverse.
        SrtpTransformer peer = new SrtpTransformer(new SrtpCryptoOffer(crypto(2), crypto(1)));
        SrtpTransformer server = new SrtpTransformer(new SrtpCryptoOffer(crypto(1), crypto(2)));
        MuxDecoder decoder = new MuxDecoder();
        decoder.setSrtpDecoder(server.getRtpTransformer());
        decoder.setSrtcpDecoder(server.getRtcpTransformer());
        DecoderEmbedder<Object> socket = new DecoderEmbedder<>(decoder);
        socket.offer(new DecoderReadyEvent());

        // A 12-byte RTP header (version 2, no CSRCs, payload type 96, sequence number 9), followed
        // by 48 payload bytes that each equal their own offset.
        byte[] rtp = new byte[60];
        rtp[0] = (byte) 0x80;
        rtp[1] = 96;
        rtp[3] = 9;
        rtp[11] = 7;
        for (int i = 12; i < rtp.length; i++) {
            rtp[i] = (byte) i;
        }
        socket.offer(ChannelBuffers.wrappedBuffer(peer.getRtpTransformer().transform(new RawPacket(rtp)).getData()));
        RtpPacket packet = (RtpPacket) socket.poll();
        assertEquals(9, packet.getSequenceNumber());
        byte[] payload = new byte[packet.getPayload().readableBytes()];
        packet.getPayload().getBytes(packet.getPayload().readerIndex(), payload);
        assertArrayEquals(Arrays.copyOfRange(rtp, 12, rtp.length), payload);

        // a receiver report: header, sender SSRC and one report block
        byte[] rr = new byte[32];
        rr[0] = (byte) 0x81;
        rr[1] = (byte) 201;
        // A length of 7 means (7 + 1) × 4 = 32 bytes, the size of the array.
        rr[3] = 7;
        rr[7] = 5;
        rr[11] = 7;
        socket.offer(ChannelBuffers.wrappedBuffer(peer.getRtcpTransformer().transform(new RawPacket(rr)).getData()));
        RtcpCompound compound = (RtcpCompound) socket.poll();
        assertEquals(1, compound.getPackets().size());
        // Each offered datagram yields exactly one message, so nothing is left over.
        assertNull(socket.poll());
    }
}
