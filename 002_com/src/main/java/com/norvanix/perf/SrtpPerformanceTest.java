/*
 * Compares SRTP encryption speed of two AES providers. One key offer is built, a transformer is
 * created under each provider setting, and each encrypts the same run of packets; the test passes
 * only if the JCE transformer finishes sooner than the Bouncy Castle one.
 */
package com.norvanix.perf;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;
import ch.imvs.sdes4j.srtp.SrtpCryptoSuite;
import ch.imvs.sdes4j.srtp.SrtpKeyParam;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.crypto.aes.CryptoProvider;
import com.norvanix.srtp.transform.SrtpTransformer;
import com.norvanix.dtls.SrtpCryptoOffer;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.sdk.setting.Settings;

import java.util.Arrays;
import java.util.Date;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Assert;
import org.junit.Test;

public class SrtpPerformanceTest {

    @Test
    public void testProviderSpeed() {
        SrtpCryptoSuite crypto = new SrtpCryptoSuite("AES_CM_128_HMAC_SHA1_80");
        // Key and salt lengths come in bits, so their sum is divided by 8 to size the byte arrays.
        int keyLength = crypto.getEncKeyLength() + crypto.getSaltKeyLength();
        keyLength /= 8;
        byte[] data = new byte[keyLength];
        Arrays.fill(data, (byte) 5);
        SrtpKeyParam keyParam = new SrtpKeyParam("inline", data, 0, 0, 0);
        SrtpCryptoAttribute outgoingAttr = new SrtpCryptoAttribute(1, crypto, new SrtpKeyParam[]{keyParam},
                null);

        byte[] data2 = new byte[keyLength];
        SrtpKeyParam keyParam2 = new SrtpKeyParam("inline", data2, 0, 0, 0);

        SrtpCryptoAttribute incomingAttr = new SrtpCryptoAttribute(1, crypto, new SrtpKeyParam[]{keyParam2},
                null);
        SrtpCryptoOffer cryptoOffer = new SrtpCryptoOffer(incomingAttr, outgoingAttr);

        // The provider setting is global and is switched before each transformer is built, so the
        // build order decides which provider each one gets; it is left at JCE afterwards.
        Settings.WEBRTC_AES_CRYPTO_PROVIDER.setValue(CryptoProvider.BC);
        MediaTransformer bc = new SrtpTransformer(cryptoOffer).createTransformer();
        Settings.WEBRTC_AES_CRYPTO_PROVIDER.setValue(CryptoProvider.JCE);
        MediaTransformer jce = new SrtpTransformer(cryptoOffer).createTransformer();

        long bcVal = measureEncryption(bc);
        long jceVal = measureEncryption(jce);
        // Timing is wall clock in milliseconds, so the outcome can vary with machine load.
        Assert.assertTrue(jceVal < bcVal);
    }

    private long measureEncryption(MediaTransformer transformer) {
        long start = new Date().getTime();
        // Each of the 100000 rounds builds a packet with a 1000-byte payload, serializes it into a
        // 1500-byte buffer and transforms it, so allocation and serialization are timed along with
        // encryption.
        for (int i = 0; i < 100000; i++) {
            RtpPacket packet = new RtpPacket();
            ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(new byte[1500]);
            packet.setPayload(new byte[1000]);
            buffer.writerIndex(0);
            buffer.writeBytes(packet.serialize());
            // The raw packet covers only the bytes written, from 0 up to the writer index.
            transformer.transform(new com.norvanix.srtp.RawPacket(buffer.array(), 0, buffer.writerIndex()));
        }
        long time = new Date().getTime() - start;
        return time;
    }
}
