package com.norvanix.server.rtmfp.encoder;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.crypto.RtmfpCipher;
import com.norvanix.server.rtmfp.handshake.response.ResponseMessage;
import com.norvanix.server.rtmfp.message.InSessionRequest;
import com.norvanix.server.rtmfp.message.RequestList;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.session.SessionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an outgoing packet into a datagram. A handshake response brings its packet (header,
 * padding and checksum written by itself) and goes out under the handshake key; in-session
 * messages are packed here: marker (with 0x04 added when an echo time follows), time, echo time,
 * then each message as a chunk whose length is that of its body, 0xFF padding and the checksum,
 * under the session's key. The part after the first word is encrypted, and the first word is the
 * receiver's session id XOR the next two words.
 */
public class RtmfpEncoder extends OneToOneEncoder {

    private static final Logger log = LoggerFactory.getLogger("RTMFPEncoder");

    /**
     * Four bytes of scrambled id plus the 2-byte checksum, so the marker sits at offset 6.
     */
    private static final int HEADER_SIZE = 6;
    private static final byte PADDING = (byte) 0xFF;

    private final RtmfpCipher handshakeCipher = new RtmfpCipher(HandshakeCrypto.HANDSHAKE_KEY, RtmfpCipher.CipherMode.ENCRYPT);

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof ResponseMessage) {
            return encodeHandshake((ResponseMessage) msg);
        }
        if (msg instanceof InSessionRequest) {
            return encodeSession((InSessionRequest) msg);
        }
        return msg;
    }

    /**
     * The response's packet may sit in a longer array: its size is read from the chunk length
     * after the header, with the padding that makes the part after the first word whole blocks.
     */
    private Object encodeHandshake(ResponseMessage response) {
        byte[] bytes = response.encode(true);
        // Header 6, marker 1, time 2, echo time 2 when set, chunk type 1. That puts the length at
        // 10, or at 12 with an echo time.
        int lengthOffset = HEADER_SIZE + 1 + 2 + (response.getEchoTime() != 0 ? 2 : 0) + 1;
        // The length is read big-endian and unsigned. A length of 0x0020 at offset 10 gives a size
        // of 10 + 2 + 32 = 44.
        int size = lengthOffset + 2 + (((bytes[lengthOffset] & 0xFF) << 8) | (bytes[lengthOffset + 1] & 0xFF));
        // For 44 the padding is (4 - 44) & 15 = 8, giving 52. Then 52 - 4 = 48, which is three
        // blocks.
        size += paddingOf(size);
        return finish(Arrays.copyOf(bytes, size), handshakeCipher, response.getFarId());
    }

    private Object encodeSession(InSessionRequest request) {
        Session session = SessionManager.getInstance().getSession(request.getSessionId());
        if (session == null) {
            log.warn("No session " + request.getSessionId() + " to send " + request);
            return null;
        }
        List<InSessionRequest> chunks = request instanceof RequestList
                ? ((RequestList) request).getMessages() : Collections.singletonList(request);
        short echoTime = request.getEchoTime();
        // A list without its own echo time borrows the echo time of its first message.
        if (echoTime == 0 && request instanceof RequestList && !chunks.isEmpty()) {
            echoTime = chunks.get(0).getEchoTime();
        }

        PacketBuffer out = new PacketBuffer(new byte[HandshakeCrypto.MAX_PACKET_SIZE]);
        out.setPosition(HEADER_SIZE);
        // The added 4 is the echo-time bit that the decoder tests with 0x04.
        out.writeByte(request.getMarker() + (echoTime != 0 ? 4 : 0));
        out.writeShort(HandshakeCrypto.currentTimestamp());
        if (echoTime != 0) {
            out.writeShort(echoTime);
        }
        for (InSessionRequest chunk : chunks) {
            byte[] bytes = chunk.encode(false);
            // The chunk length leaves out the 3 bytes of type and length. It is rewritten to match
            // the body actually encoded.
            int length = bytes.length - 3;
            bytes[1] = (byte) (length >> 8);
            bytes[2] = (byte) length;
            out.writeBytes(bytes);
        }
        out.fill(PADDING, paddingOf(out.getLength()));
        request.writeChecksum(out);
        return finish(out.getData(), session.getEncryptCipher(), session.getFarId());
    }

    /**
     * @return the bytes that make the packet after its first word a whole number of blocks
     */
    private static int paddingOf(int size) {
        // This makes size - 4 a multiple of 16. For size 29 it gives (4 - 29) & 15 = 7, and 36 - 4
        // = 32.
        return (4 - size) & 0x0F;
    }

    private Object finish(byte[] packet, RtmfpCipher cipher, int farId) {
        // Runs in this cipher's mode, which is ENCRYPT for both ciphers here. The first word stays
        // in the clear.
        byte[] encrypted = cipher.decrypt(packet, 4, packet.length - 4);
        if (encrypted == null) {
            // Returning null sends nothing for this packet.
            log.error("Packet of " + packet.length + " bytes for " + farId + " not encrypted");
            return null;
        }
        System.arraycopy(encrypted, 0, packet, 4, encrypted.length);
        PacketBuffer words = new PacketBuffer(packet);
        words.setPosition(4);
        // Uses the words after encryption, since the decoder XORs the received ciphertext words.
        int scrambled = farId ^ words.readInt() ^ words.readInt();
        words.setPosition(0);
        words.writeInt(scrambled);
        return ChannelBuffers.wrappedBuffer(packet);
    }
}
