package com.norvanix.server.rtmfp.decoder;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.crypto.RtmfpCipher;
import com.norvanix.server.rtmfp.exception.SessionException;
import com.norvanix.server.rtmfp.handshake.HandshakeMessage;
import com.norvanix.server.rtmfp.message.InSessionRequest;
import com.norvanix.server.rtmfp.message.RequestList;
import com.norvanix.server.rtmfp.packet.PacketFactory;
import com.norvanix.server.rtmfp.packet.RtmfpPacket;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.session.SessionManager;
import com.norvanix.server.rtmfp.util.HexUtil;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns one RTMFP datagram into a packet. The session id is the XOR of the first three words;
 * the rest is decrypted with the handshake key for session 0, else with the session's key, and
 * must carry a valid checksum. After the checksum come the marker, the time when the marker has
 * 0x08, the echoed time when it has 0x04, then chunks (type, 16-bit length, body) up to the end
 * or the 0xFF padding. Session 0 gives the handshake request of its first chunk; any other
 * session a {@link RequestList} of its chunks. Packets that can not be read are dropped.
 */
public class RtmfpDecoder extends OneToOneDecoder {

    private static final Logger log = LoggerFactory.getLogger("RTMFPDecoder");

    /**
     * Four bytes of scrambled session id plus at least one 16-byte cipher block.
     */
    private static final int MIN_PACKET_SIZE = 4 + 16;
    private static final byte MARKER_TIME = 0x08;
    private static final byte MARKER_ECHO_TIME = 0x04;
    private static final byte PADDING = (byte) 0xFF;

    private final PacketFactory packetFactory = new PacketFactory();
    private final RtmfpCipher handshakeCipher = new RtmfpCipher(HandshakeCrypto.HANDSHAKE_KEY, RtmfpCipher.CipherMode.DECRYPT);

    @Override
    public Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (!(msg instanceof ChannelBuffer)) {
            return msg;
        }
        ChannelBuffer buffer = (ChannelBuffer) msg;
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        if (bytes.length < MIN_PACKET_SIZE) {
            log.warn("Packet of " + bytes.length + " bytes is too short");
            // Returning null from decode passes nothing up the pipeline, which is how every drop
            // here works.
            return null;
        }
        PacketBuffer packet = new PacketBuffer(bytes);
        // The first word XOR the next two words gives the session id. For example, 0x00000005,
        // 0x11111111 and 0x11111111 give session 5.
        int sessionId = packet.readInt() ^ packet.readInt() ^ packet.readInt();
        // Moves back to just after the first word, because the two words just read are ciphertext
        // that gets decrypted next.
        packet.setPosition(4);

        RtmfpCipher cipher = handshakeCipher;
        if (sessionId != 0) {
            Session session = SessionManager.getInstance().getSession(sessionId);
            if (session == null) {
                log.warn("Packet for unknown session " + sessionId);
                return null;
            }
            cipher = session.getDecryptCipher();
        }
        if (!HandshakeCrypto.decrypt(cipher, packet)) {
            log.warn("Packet of session " + sessionId + " does not decrypt to a valid checksum");
            return null;
        }
        long received = System.currentTimeMillis();
        try {
            // Skips the 2-byte checksum; the marker follows it.
            packet.skip(2);
            byte marker = packet.readByte();
            // Time and echo time are read only when their marker bit is set, and are 0 otherwise.
            // Time always comes before echo time.
            short time = (marker & MARKER_TIME) != 0 ? packet.readShort() : 0;
            short echoTime = (marker & MARKER_ECHO_TIME) != 0 ? packet.readShort() : 0;

            RtmfpPacket decoded = sessionId == 0 ? readHandshake(packet) : readRequests(packet, sessionId);
            if (decoded != null) {
                decoded.setSessionId(sessionId);
                decoded.setMarker(marker);
                decoded.setTime(time);
                decoded.setEchoTime(echoTime);
                decoded.setTimestamp(received);
            }
            return decoded;
        } catch (RuntimeException e) {
            log.warn("Broken packet of session " + sessionId + ": " + e + " " + HexUtil.toHex(packet.getData(), 64));
            return null;
        }
    }

    /**
     * The handshake request reads its chunk from the length field on.
     */
    private RtmfpPacket readHandshake(PacketBuffer packet) {
        byte type = packet.readByte();
        // Masked to read the length unsigned, so 0xFFFF means 65535, not -1.
        int size = packet.readShort() & 0xFFFF;
        // Steps back so that raw starts at the 2-byte length. A length of 0x0010 gives 18 raw
        // bytes.
        packet.retreat(2);
        byte[] raw = packet.readBytes(2 + size);
        RtmfpPacket request;
        try {
            request = packetFactory.create(type);
        } catch (SessionException e) {
            log.warn("Unknown handshake type " + HexUtil.formatByte(type));
            return null;
        }
        if (!(request instanceof HandshakeMessage)) {
            log.warn("Chunk " + HexUtil.formatByte(type) + " is no handshake request");
            return null;
        }
        request.write(raw);
        return request;
    }

    /**
     * In-session chunks read their body; unknown chunk types are skipped.
     */
    private RequestList readRequests(PacketBuffer packet, int sessionId) {
        RequestList list = new RequestList();
        // Stops at the first 0xFF padding byte, or when fewer than 3 bytes remain, which is too
        // few for a type and a length.
        while (packet.remaining() >= 3 && packet.peekByte() != PADDING) {
            byte type = packet.readByte();
            int size = packet.readShort() & 0xFFFF;
            byte[] body = packet.readBytes(size);
            RtmfpPacket request;
            try {
                request = packetFactory.create(type);
            } catch (SessionException e) {
                log.warn("Unknown chunk type " + HexUtil.formatByte(type) + " on session " + sessionId);
                // The body is already consumed, so continue moves on to the next chunk in place.
                continue;
            }
            if (!(request instanceof InSessionRequest)) {
                log.warn("Chunk " + HexUtil.formatByte(type) + " out of the handshake on session " + sessionId);
                continue;
            }
            request.write(body);
            request.setSessionId(sessionId);
            ((InSessionRequest) request).setSize(size);
            list.addMessage((InSessionRequest) request);
        }
        return list;
    }
}
