/*
 * Tests the same captured packet, connect packet and key as an RTMFP codec test: a packet check, a
 * raw decrypt, and a full decode. The only difference is that the constructor runs
 * RtmfpSetup.init() first, so the decode path sees any setup it needs.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.crypto.RtmfpCipher;
import com.norvanix.server.rtmfp.protocol.session.RtmfpSession;
import com.norvanix.server.rtmfp.setup.RtmfpSetup;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.Test;

public class RtmfpDecryptTest {
    private final byte[] payload;
    private final byte[] connectPacket;
    private final byte[] cipherKey;

    public RtmfpDecryptTest() {
        String hex = "a829eb42d8d9868a70f06dc976f12e1f847aac0670b781c58aa514e09243ea9e6bc04f5f3cb13d4f6fa3b6f220f941cdddabfb56ee8b8dc79a0b11d56f84a6dac6b6ccb264cbc55897648fc5e1d4e32efa54f4409d1128bbc4be29f76e140f3140eaf36b0b7f182e008804262bb54a50fea389cfd113a015496a7614f766d66b3e9dbd6c507d2e1e4430618f72295ff573fafd699cf4a4080fd057a1b5dd0c12a313bd401a97d1947d7766418bb5bc5839edefa4a09122bf9c38214b7c6c3b1398e246da3b0af7b6580520f499500872cc2be76f53daa734981d8dc4350c0ad01ef5e00384795a53a5e70e0f43460a38e62cb6d509264146c31d2dc0e4d525b8a330d081d67a80202406580bb6c4b15f77c28474";
        byte[] packet = HexUtil.fromHex(hex);
        // The payload skips the first four bytes of the captured packet, and decryption works on
        // the rest.
        payload = Arrays.copyOfRange(packet, 4, packet.length);

        // Setup runs in the constructor, so it is already done before any test method uses the
        // cipher or Limits.
        RtmfpSetup.init();

        String key = "0d6ec55798f835062aa294583683a68fab5e3e8ba29c9e8fbfb7fc523aa132b1";
        cipherKey = HexUtil.fromHex(key);

        String connect = "325b89ede51000fc80020101050054430400001400000001020007636f6e6e656374003ff00000000000000300036170700200000008666c61736856657202001057494e2031312c332c3330302c323635000673776655726c060005746355726c02001772746d66703a2f2f6c6f63616c686f73743a313933352f0004667061640100000c6361706162696c697469657300406d600000000000000b617564696f436f646563730040abee0000000000000b766964656f436f6465637300406f800000000000000d766964656f46756e6374696f6e003ff000000000000000077061676555726c06000e6f626a656374456e636f64696e67004008000000000000000009ffffffffffffffffffffffff";
        connectPacket = HexUtil.fromHex(connect);
    }

    @Test
    public void testConnectPacket() {
        // A connect packet that is not encrypted must pass Limits.checkPacket over its full
        // length.
        Assert.assertTrue(Limits.checkPacket(new PacketBuffer(connectPacket, connectPacket.length)));
    }

    @Test
    public void testPayloadDecrypt() {
        RtmfpCipher cipher = new RtmfpCipher(cipherKey, RtmfpCipher.CipherMode.DECRYPT);
        // The payload has to fill whole 16-byte blocks, and the decrypt call must return something
        // other than null.
        Assert.assertEquals(payload.length % 16, 0);
        Assert.assertNotNull(cipher.decrypt(payload, 0, payload.length));
    }

    @Test
    public void testDecodeRoundTrip() {
        RtmfpCipher cipher = new RtmfpCipher(cipherKey, RtmfpCipher.CipherMode.DECRYPT);
        // Source and decoded hex are printed around Limits.decode, which must report success for
        // this payload.
        PacketBuffer packet = new PacketBuffer(payload, payload.length);
        System.out.println("source: " + HexUtil.toHex(packet.data));
        boolean decoded = Limits.decode(cipher, packet);
        System.out.println("decoded: " + HexUtil.toHex(packet.data));
        Assert.assertTrue(decoded);
    }

    @Test
    public void testPlaceholder() {
    }

    private RtmfpSession newCodecSession() {
        int sessionId = 1;
        int peerId = 1;
        byte[] rxKey = new byte[16];
        RtmfpSession session = new RtmfpSession(sessionId, peerId, cipherKey, rxKey);
        session.setCipher(new RtmfpCipher(cipherKey, RtmfpCipher.CipherMode.DECRYPT));
        return session;
    }
}
