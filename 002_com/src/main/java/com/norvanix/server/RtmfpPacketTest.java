/*
 * A TestNG test that decrypts one fixed captured RTMFP packet and prints its header and first
 * chunk to standard output. runPacketTest hex-decodes the packet and passes everything after the
 * first four bytes to decryptPacket. It then derives the session id from the raw bytes and parses
 * the decrypted body: the checksum, the flag byte via parseFlags, the optional timestamps, the
 * chunk type named by packetTypeName, and the chunk fields via logChunk. Nothing is asserted; a
 * failed decryption or a checksum mismatch is only printed.
 */
package com.norvanix.server;

import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.io.ByteReader;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.BitSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.testng.annotations.Test;

public class RtmfpPacketTest {

    @Test
    public void runPacketTest() {
        // Only the first 16 bytes of this string's encoding are used, as the AES-128 key in
        // decryptPacket.
        String key = "Adobe Systems 02";
        System.out.println(key);
        String packet = "c96d305bbd4f00df7422308411525ee0a33f39c3d322f752383c1ff47fb7df126de55e7e1546e16f2402e73fda1cbf7c712845d6e9b08a4ed60de1d8ed8be91a13a5e48585aa1916428aaa50dddfe5b67148e525b2c302a82f5d682c646d58486b8df0d30834209c06a33c816f7625abb52748e047bccac7cdff918f361fdba79b268cb93ff4a7ba34c5218df98cae9a81efa8c679235c2c0a61fafc755e4836f937246811134e802e803f6b8497395a9a9f1838";
        byte[] packetHex = HexUtil.hexToBytes(packet);

        // The first four bytes stay out of decryption; they are used only in clear, as the first
        // of the three words XORed into the session id.
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(packetHex, 4, packetHex.length), key);

        if (decryptedData == null) {
            System.out.println("Error occurred while decrypting packet");
        } else {
            System.out.println("Packet was decrypted successfully");
            ByteReader packetReader = new ByteReader(packetHex, packetHex.length);
            int l1 = packetReader.readInt();
            int l2 = packetReader.readInt();
            int l3 = packetReader.readInt();
            // All three words come from the raw packet, so the second and third are
            // still-encrypted body bytes. For example, 0x0F, 0xF0 and 0xFF give 0x0F^0xF0=0xFF,
            // then 0xFF^0xFF=0, which takes the handshake branch.
            int sessionId = l1 ^ l2 ^ l3;

            System.out.println("sessionId is: " + sessionId);

            if(sessionId == 0) {//the first phase of the session is performed
                ByteReader reader = new ByteReader(decryptedData, decryptedData.length);
                // Java evaluates the left operand first, so the stored two-byte checksum is
                // consumed before the reader is handed to computeChecksum. A mismatch is only
                // printed, and parsing goes on.
                if(reader.readShort() != HandshakeCrypto.computeChecksum(reader))
                    System.out.println("Wrong check sum!");
                byte flagByte = reader.readByte();
                reader.readShort();//timestamp here
                BitSet flags = parseFlags(flagByte);
                // Here the timestamp was read unconditionally just above, so only the echo depends
                // on a flag, bit 2.
                if(flags.get(2))
                    reader.readShort();

                byte packetType = reader.readByte();
                System.out.println("Packet type byte: " + HexUtil.byteToHex(packetType));
                System.out.println("Packet type: " + packetTypeName(packetType));
                logChunk(packetTypeName(packetType), reader);
            } else {//the second phase has begun
                ByteReader reader = new ByteReader(decryptedData, decryptedData.length);
                if(reader.readShort() != HandshakeCrypto.computeChecksum(reader))
                    System.out.println("Wrong check sum!");
                // In this phase both fields are optional and are read in this order: bit 3 for the
                // timestamp, then bit 2 for its echo.
                BitSet flags = parseFlags(reader.readByte());
                //Read timestamp
                if(flags.get(3))
                    reader.readShort();
                //Read timestamp echo
                if(flags.get(2))
                    reader.readShort();

                byte packetType = reader.readByte();
                System.out.println("Packet type byte: " + HexUtil.byteToHex(packetType));
                System.out.println("Packet type: " + packetTypeName(packetType));
                logChunk(packetTypeName(packetType), reader);
            }
        }
    }

    @Test
    private byte[] decryptPacket(byte[] packetBody, String key) {
        byte[] byteKey = key.getBytes();
        SecretKeySpec in = new SecretKeySpec(byteKey, 0, 16, "AES");
        try {

            byte[] initVector = new byte[16];
            IvParameterSpec IVspec = new IvParameterSpec(initVector);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/NoPadding");
            aesCipher.init(Cipher.DECRYPT_MODE, in, IVspec);
            return aesCipher.doFinal(packetBody, 0, packetBody.length);
        } catch (NoSuchAlgorithmException e) {
            System.out.println(e.getMessage());
        } catch (NoSuchPaddingException e) {
            System.out.println(e.getMessage());
        } catch (InvalidKeyException e) {
            System.out.println(e.getMessage());
        } catch (BadPaddingException e) {
            System.out.println(e.getMessage());
        } catch (IllegalBlockSizeException e) {
            System.out.println(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            System.out.println(e.getMessage());
        } catch(IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    @Test
    private String packetTypeName(byte packetType) {
        // Any value not listed falls to UNKNOWN_MESSAGE; logChunk has no branch for that name and
        // prints nothing.
        switch (packetType) {
            case (byte) 0x0c:
                return "SESSION_FAILED";
            case (byte) 0x4c:
                return "SESSION_DIED";
            case (byte) 0x5e:
                return "FLOW_ERROR";
            case (byte) 0x30:
                return "IHELLO";
            case (byte) 0x70:
                return "RHELLO";
            case (byte) 0x38:
                return "IIKeying";
            case (byte) 0x78:
                return "RIKeying";
            case (byte) 0x10:
                return "NORMAL_REQUEST";
            case (byte) 0x11:
                return "SPECIAL_REQUEST";
            case (byte) 0x01:
                return "KEEP_ALIVE";
            case (byte) 0x41:
                return "RESET_TIMES_KEEP_ALIVE";
            case (byte) 0x51:
                return "ACKNOWLEDGMENT";
            case (byte) 0x18:
                return "NEGATIVE_ACK";
            default:
                return "UNKNOWN_MESSAGE";
        }
    }

    //Reading bits in the flags field. The bits numbered from least to highest
    private BitSet parseFlags(byte flagByte) {
        // For flag byte 0x8B (binary 10001011), bits 0, 1, 3 and 7 are set. Sign extension to int
        // does no harm because each mask keeps a single bit below 8, so bit 7 yields 128, which is
        // greater than 0.
        BitSet flags = new BitSet(8);
        for(int i = 0; i < 8; i ++) {
            if ((flagByte & (1 << i)) > 0)
                flags.set(i);
        }
        // Mode comes from the two low bits: both set gives 3, only bit 1 gives 1, only bit 0 gives
        // 2, and neither leaves 0. For 0x8B this prints Mode 3, TSE false, TS true, TCR false, TC
        // true.
        int mode = 0;
        if(flags.get(0) && flags.get(1))
            mode = 3;
        else if(!flags.get(0) && flags.get(1))
            mode = 1;
        else if(flags.get(0) && !flags.get(1))
            mode = 2;
        System.out.println("Mode: " + mode);
        System.out.println("TSE: " + flags.get(2));
        System.out.println("TS: " + flags.get(3));
        System.out.println("TCR: " + flags.get(6));
        System.out.println("TC: " + flags.get(7));
        return flags;
    }

    /**
     * Reads from the reader's current position, just after the type byte. Each branch starts with
     * the two-byte chunk length, which is printed only; field sizes come from the length bytes or
     * varints inside the chunk and from fixed widths.
     */
    private void logChunk(String chunkName, ByteReader packet) {
        if (chunkName == "IHELLO") {
            short chunkLength = packet.readShort();
            System.out.println("Chunk length: " + chunkLength);
            // One byte between the chunk length and the discriminator length is skipped without
            // printing.
            packet.readByte();
            byte endpointDiscriminatorLength = packet.readByte();
            String endpointDiscriminator = new String(packet.readBytes(endpointDiscriminatorLength));
            byte[] tag = packet.readBytes(16);
            System.out.println("endpointDiscriminator: " + endpointDiscriminator);
            System.out.println("tag: " + HexUtil.bytesToHex(tag));
        }
        if (chunkName == "RHELLO") {
            short chunkLength = packet.readShort();
            System.out.println("Chunk length: " + chunkLength);
            byte tagLength = packet.readByte();
            System.out.println("tagLength: " + tagLength);
            byte[] tagEcho = packet.readBytes(tagLength);
            System.out.println("tagEcho: " + HexUtil.bytesToHex(tagEcho));
            byte cookieLength = packet.readByte();
            System.out.println("cookieLength: " + cookieLength);
            byte[] cookie = packet.readBytes(cookieLength);
            System.out.println("cookie: " + HexUtil.bytesToHex(cookie));
            // Four bytes before the 64-byte certificate and nine after it are skipped without
            // printing.
            packet.readBytes(4);
            byte[] certificate = packet.readBytes(64);
            System.out.println("Certificate: " + HexUtil.bytesToHex(certificate));
            packet.readBytes(9);
        }
        if (chunkName == "IIKeying") {
            short chunkLength = packet.readShort();
            System.out.println("Chunk length: " + chunkLength);
            int initiatorSessionId = packet.readInt();
            System.out.println("initiatorSessionID: " + initiatorSessionId);
            // The keying chunks carry their lengths as variable-length integers via readVarInt,
            // unlike the single length bytes of the hello chunks.
            int cookieEchoLength = packet.readVarInt();
            System.out.println("cookieEchoLength: " + cookieEchoLength);
            byte[] cookieEcho = packet.readBytes(cookieEchoLength);
            System.out.println("\tcookieEcho: " + HexUtil.bytesToHex(cookieEcho));
            int certLength = packet.readVarInt();
            System.out.println("certLength: " + certLength);
            byte[] initiatorCertificate = packet.readBytes(certLength);
            System.out.println("\tinitiatorCertificate: " + HexUtil.bytesToHex(initiatorCertificate));
            int skicLength = packet.readVarInt();
            System.out.println("skicLength: " + skicLength);
            byte[] sessionKeyInitiatorComponent = packet.readBytes(skicLength);
            System.out.println("\tsessionKeyInitiatorComponent: " + HexUtil.bytesToHex(sessionKeyInitiatorComponent));
            // One byte is skipped before the 32-byte signature; the RIKeying branch reads its
            // signature with no such skip.
            packet.readBytes(1);
            byte[] signature = packet.readBytes(32);
            System.out.println("signature: " + HexUtil.bytesToHex(signature));
        }
        if (chunkName == "RIKeying") {
            short chunkLength = packet.readShort();
            System.out.println("Chunk length: " + chunkLength);
            int responderSessionId = packet.readInt();
            System.out.println("responderSessionID: " + responderSessionId);
            int skrcLength = packet.readVarInt();
            System.out.println("skrcLength: " + skrcLength);
            byte[] sessionKeyResponderComponent = packet.readBytes(skrcLength);
            System.out.println("\tsessionKeyResponderComponent: " + HexUtil.bytesToHex(sessionKeyResponderComponent));
            byte[] signature = packet.readBytes(32);
            System.out.println("signature: " + HexUtil.bytesToHex(signature));
        }
    }
}
