/*
 * Protects and unprotects SRTP and SRTCP packets. The constructor builds one Keys object per
 * direction and packet kind. SrtpPackets uses the RTP-labelled keys and SrtcpPackets the
 * RTCP-labelled ones; in each, the out keys serve transform and the in keys serve
 * reverseTransform. Keys derives a session encryption key, authentication key and salt from the
 * master key and salt, then provides the keystream XOR and the tag computation. SrtpPackets keeps
 * a rollover counter and highest sequence number per SSRC for each direction, and SrtcpPackets
 * keeps a send index per SSRC. Both guard that state by making every transform call synchronized.
 */
package com.norvanix.srtp.transform;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;
import ch.imvs.sdes4j.srtp.SrtpCryptoSuite;

import com.norvanix.dtls.SrtpCryptoOffer;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.MuxParams;
import com.norvanix.srtp.RawPacket;
import com.norvanix.srtp.crypto.aes.CryptoProvider;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP and SRTCP (RFC 3711) with AES counter mode and HMAC-SHA1 (the AES_CM_*_HMAC_SHA1_* suites):
 * packets going out are protected with the out crypto attribute's master key and salt, packets
 * coming in are checked and decrypted with the in attribute's. Session keys are derived with key
 * derivation rate 0; the rollover counter of each SSRC is tracked. The AES ciphers come from the
 * provider the settings name when the transformer is created.
 */
public class SrtpTransformer implements MuxParams {

    /**
     * Key derivation labels start here: Keys adds 1 for the authentication key and 2 for the salt,
     * giving labels 0-2 for SRTP and 3-5 for SRTCP.
     */
    private static final int LABEL_RTP = 0;
    private static final int LABEL_RTCP = 3;

    private final MediaTransformer rtpTransformer;
    private final MediaTransformer rtcpTransformer;

    /**
     * The offer's in attribute keys the unprotection of received packets; its out attribute keys
     * the protection of sent ones.
     */
    public SrtpTransformer(SrtpCryptoOffer offer) {
        this(offer.getInCrypto(), offer.getOutCrypto());
    }

    public SrtpTransformer(SrtpCryptoAttribute inCrypto, SrtpCryptoAttribute outCrypto) {
        // Each transformer pairs out keys, used by transform, with in keys, used by
        // reverseTransform.
        rtpTransformer = new SrtpPackets(new Keys(outCrypto, LABEL_RTP), new Keys(inCrypto, LABEL_RTP));
        rtcpTransformer = new SrtcpPackets(new Keys(outCrypto, LABEL_RTCP), new Keys(inCrypto, LABEL_RTCP));
    }

    @Override
    public MediaTransformer getRtpTransformer() {
        return rtpTransformer;
    }

    @Override
    public MediaTransformer getRtcpTransformer() {
        return rtcpTransformer;
    }

    /**
     * Returns the same object as getRtpTransformer.
     */
    public MediaTransformer createTransformer() {
        return rtpTransformer;
    }

    /**
     * Session keys of one direction, for RTP (labels 0-2) or RTCP (labels 3-5).
     */
    private static final class Keys {
        /**
         * Keyed with the session encryption key; keystream builds counter mode on it by encrypting
         * one counter block at a time.
         */
        final Cipher aes;
        final Mac mac;
        /**
         * Session salt, as long as the master salt, placed at the start of each packet IV.
         */
        final byte[] salt;
        /**
         * Bytes of the authentication tag appended to each packet, taken from the suite's SRTP or
         * SRTCP tag length.
         */
        final int tagLength;

        Keys(SrtpCryptoAttribute crypto, int labelBase) {
            SrtpCryptoSuite suite = crypto.getCryptoSuite();
            // The code reads the first key parameter as the master key followed directly by the
            // master salt; with AES_CM_128_HMAC_SHA1_80 that is 16 key bytes, then 14 salt bytes.
            byte[] master = crypto.getKeyParams()[0].getKey();
            int keyLength = suite.getEncKeyLength() / 8;
            byte[] masterKey = Arrays.copyOf(master, keyLength);
            byte[] masterSalt = Arrays.copyOfRange(master, keyLength, keyLength + suite.getSaltKeyLength() / 8);
            try {
                // The provider is read from the settings whenever Keys is built, so a changed
                // setting applies to transformers created afterwards.
                CryptoProvider provider = Settings.WEBRTC_AES_CRYPTO_PROVIDER.getValue();
                Cipher kdf = provider.getCipher("AES/ECB/NoPadding");
                kdf.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"));
                byte[] encKey = derive(kdf, masterSalt, labelBase, keyLength);
                // A suite can give SRTP and SRTCP different lengths, so the label decides which
                // one is read; with AES_CM_128_HMAC_SHA1_80 both are 160 bits, which gives a
                // 20-byte key.
                int authKeyLength = (labelBase == LABEL_RTP ? suite.getSrtpAuthKeyLength() : suite.getSrtcpAuthKeyLength()) / 8;
                byte[] authKey = derive(kdf, masterSalt, labelBase + 1, authKeyLength);
                salt = derive(kdf, masterSalt, labelBase + 2, masterSalt.length);
                // This cipher is separate from kdf because it is keyed with the derived session
                // key rather than the master key.
                aes = provider.getCipher("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"));
                mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(authKey, "HmacSHA1"));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("SRTP keys can not be set up", e);
            }
            // Example: AES_CM_128_HMAC_SHA1_32 gives 4 tag bytes for SRTP but 10 for SRTCP.
            tagLength = (labelBase == LABEL_RTP ? suite.getSrtpAuthTagLength() : suite.getSrtcpAuthTagLength()) / 8;
        }

        /**
         * With key derivation rate 0, the IV is the master salt with only the label mixed in and
         * no packet index.
         */
        private static byte[] derive(Cipher kdf, byte[] masterSalt, int label, int length) throws GeneralSecurityException {
            byte[] iv = new byte[16];
            // A 14-byte salt fills bytes 0-13, and bytes 14-15 stay zero for the block counter.
            System.arraycopy(masterSalt, 0, iv, 0, masterSalt.length);
            // Byte 7 is where the label lands when the 7-byte key id is XORed right-aligned into a
            // 14-byte salt; label 4, for example, XORs 4 into that byte.
            iv[7] ^= (byte) label;
            byte[] out = new byte[length];
            keystream(kdf, iv, out, 0, length);
            return out;
        }

        /**
         * XORs the AES counter mode keystream of the IV over length bytes of data.
         */
        static void keystream(Cipher aes, byte[] iv, byte[] data, int offset, int length) throws GeneralSecurityException {
            // The IV is copied, so the counter bytes written below never reach the caller's array.
            byte[] block = iv.clone();
            for (int done = 0, counter = 0; done < length; done += 16, counter++) {
                // The block counter overwrites the last two IV bytes: block 0 uses counter 0,
                // block 1 uses counter 1, and so on.
                block[14] = (byte) (counter >> 8);
                block[15] = (byte) counter;
                byte[] stream = aes.doFinal(block);
                // The last block is used only in part: 20 bytes of data take 16 bytes from block 0
                // and 4 bytes from block 1.
                for (int i = 0; i < 16 && done + i < length; i++) {
                    data[offset + done + i] ^= stream[i];
                }
            }
        }

        /**
         * Encrypts or decrypts in place, because the counter-mode XOR is its own inverse; index is
         * the 48-bit SRTP packet index or the 31-bit SRTCP index.
         */
        void crypt(byte[] data, int offset, int length, int ssrc, long index) {
            byte[] iv = new byte[16];
            System.arraycopy(salt, 0, iv, 0, salt.length);
            for (int i = 0; i < 4; i++) {
                // The SSRC is XORed big-endian into bytes 4-7.
                iv[4 + i] ^= (byte) (ssrc >> (24 - 8 * i));
            }
            for (int i = 0; i < 6; i++) {
                // The low 48 bits of the index go big-endian into bytes 8-13; for example, ROC 1
                // and sequence 5 give index 0x10005, so byte 11 gets 0x01 and byte 13 gets 0x05.
                iv[8 + i] ^= (byte) (index >> (40 - 8 * i));
            }
            try {
                keystream(aes, iv, data, offset, length);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * HMAC-SHA1 runs over the first length bytes and the 4-byte big-endian trailer (the SRTP
         * ROC, or the SRTCP E flag and index), and the result is cut to tagLength; doFinal resets
         * the Mac, so successive calls stay separate.
         */
        byte[] tag(byte[] data, int length, int trailer) {
            mac.update(data, 0, length);
            mac.update(new byte[]{(byte) (trailer >> 24), (byte) (trailer >> 16), (byte) (trailer >> 8), (byte) trailer});
            return Arrays.copyOf(mac.doFinal(), tagLength);
        }
    }

    /**
     * Big-endian 32-bit read; masking each byte avoids sign extension, so an SSRC with the top bit
     * set comes out negative but with exact bits.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * SRTP: the payload after the header (CSRCs and extension included) is encrypted, the tag
     * covers the packet and the rollover counter.
     */
    private static final class SrtpPackets implements MediaTransformer {
        private final Keys out;
        private final Keys in;
        /** per SSRC: rollover counter and highest sequence number */
        private final Map<Integer, int[]> sent = new HashMap<>();
        /**
         * Same layout as sent, but for incoming packets, and updated only after the tag checks.
         */
        private final Map<Integer, int[]> received = new HashMap<>();

        SrtpPackets(Keys out, Keys in) {
            this.out = out;
            this.in = in;
        }

        /**
         * Example: a first byte of 0x92 (CC 2, X set) gives 12 + 8 = 20, and an extension length
         * field of 3 then adds 4 + 12 for 36.
         */
        private static int headerLength(byte[] data, int length) {
            int header = 12 + 4 * (data[0] & 0x0F);
            // The extension is counted only when its 4-byte header fits inside the packet;
            // otherwise it is treated as absent.
            if ((data[0] & 0x10) != 0 && header + 4 <= length) {
                header += 4 + 4 * (((data[header + 2] & 0xFF) << 8) | (data[header + 3] & 0xFF));
            }
            return header;
        }

        @Override
        public synchronized RawPacket transform(RawPacket packet) {
            byte[] data = packet.getData();
            int length = data.length;
            // A packet too short for an RTP header yields null and changes no counter.
            if (length < 12) {
                return null;
            }
            int seq = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            int ssrc = readInt(data, 8);
            int[] state = sent.get(ssrc);
            if (state == null) {
                // The first packet of an SSRC starts ROC 0 at its own sequence number.
                state = new int[]{0, seq};
                sent.put(ssrc, state);
            } else if (seq < state[1] && state[1] - seq > 0x8000) {
                state[0]++;
                state[1] = seq;
            } else if (seq > state[1]) {
                state[1] = seq;
            }
            int roc = state[0];
            int header = headerLength(data, length);
            // The copy has room for the tag; the header stays clear, and only the payload after it
            // is encrypted.
            byte[] result = Arrays.copyOf(data, length + out.tagLength);
            out.crypt(result, header, length - header, ssrc, ((long) roc << 16) | seq);
            // The tag covers the encrypted packet and the ROC, and is appended after the packet.
            System.arraycopy(out.tag(result, length, roc), 0, result, length, out.tagLength);
            return new RawPacket(result);
        }

        @Override
        public synchronized RawPacket reverseTransform(RawPacket packet) {
            byte[] data = packet.getData();
            // The last tagLength bytes are the tag, and what remains must still hold a 12-byte
            // header.
            int length = data.length - in.tagLength;
            if (length < 12) {
                return null;
            }
            int seq = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            int ssrc = readInt(data, 8);
            int[] state = received.get(ssrc);
            // The ROC is guessed from the stored highest sequence number; an unknown SSRC is
            // assumed to have ROC 0.
            int roc = 0;
            if (state != null) {
                roc = state[0];
                // Example: highest 100 and seq 65500 differ by more than 0x8000, so the packet
                // predates the last wrap and takes ROC minus one; highest 65500 and seq 100 lie
                // below 65500 - 0x8000, so the packet follows a wrap and takes ROC plus one.
                if (state[1] < 0x8000) {
                    if (seq - state[1] > 0x8000) {
                        roc--;
                    }
                } else if (state[1] - 0x8000 > seq) {
                    roc++;
                }
            }
            // The tag is checked before any state changes, so a packet that fails cannot move the
            // ROC or the highest sequence.
            byte[] tag = in.tag(data, length, roc);
            // A mismatch, including one caused by a wrong ROC guess, drops the packet as null.
            if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(data, length, data.length))) {
                return null;
            }
            if (state == null) {
                received.put(ssrc, new int[]{roc, seq});
            } else if (roc > state[0] || (roc == state[0] && seq > state[1])) {
                state[0] = roc;
                state[1] = seq;
            }
            // The tag is removed, the header length is read from the copy, and the payload is then
            // decrypted in place.
            byte[] result = Arrays.copyOf(data, length);
            int header = headerLength(result, length);
            in.crypt(result, header, length - header, ssrc, ((long) roc << 16) | seq);
            return new RawPacket(result);
        }
    }

    /**
     * SRTCP: everything after the first 8 bytes is encrypted; the E flag with the 31-bit index
     * follows, then the tag.
     */
    private static final class SrtcpPackets implements MediaTransformer {
        private final Keys out;
        private final Keys in;
        /**
         * Next SRTCP index per SSRC for sent packets; received packets carry their own index in
         * the trailer.
         */
        private final Map<Integer, Integer> indexes = new HashMap<>();

        SrtcpPackets(Keys out, Keys in) {
            this.out = out;
            this.in = in;
        }

        @Override
        public synchronized RawPacket transform(RawPacket packet) {
            byte[] data = packet.getData();
            int length = data.length;
            // Shorter than the RTCP header plus sender SSRC, so the result is null.
            if (length < 8) {
                return null;
            }
            int ssrc = readInt(data, 4);
            int index = indexes.getOrDefault(ssrc, 0);
            // The index is 31 bits wide and wraps from 0x7FFFFFFF back to 0.
            indexes.put(ssrc, (index + 1) & 0x7FFFFFFF);
            // Room for the 4-byte E flag and index, then the tag.
            byte[] result = Arrays.copyOf(data, length + 4 + out.tagLength);
            // The first 8 bytes, the header and the sender SSRC, stay clear.
            out.crypt(result, 8, length - 8, ssrc, index);
            // transform always sets the E flag; index 5, for example, gives trailer 0x80000005.
            int trailer = 0x80000000 | index;
            for (int i = 0; i < 4; i++) {
                result[length + i] = (byte) (trailer >> (24 - 8 * i));
            }
            // The tag covers the encrypted packet and the trailer, and is placed after the
            // trailer.
            System.arraycopy(out.tag(result, length, trailer), 0, result, length + 4, out.tagLength);
            return new RawPacket(result);
        }

        @Override
        public synchronized RawPacket reverseTransform(RawPacket packet) {
            byte[] data = packet.getData();
            // The 4-byte trailer sits between the packet and the tag.
            int length = data.length - in.tagLength - 4;
            if (length < 8) {
                return null;
            }
            int trailer = readInt(data, length);
            byte[] tag = in.tag(data, length, trailer);
            if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(data, length + 4, data.length))) {
                return null;
            }
            byte[] result = Arrays.copyOf(data, length);
            // When the E flag is clear, the payload was sent unencrypted and is returned as is
            // after authentication.
            if ((trailer & 0x80000000) != 0) {
                in.crypt(result, 8, length - 8, readInt(data, 4), trailer & 0x7FFFFFFF);
            }
            return new RawPacket(result);
        }
    }
}
