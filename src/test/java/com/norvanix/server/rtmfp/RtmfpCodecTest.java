package com.norvanix.server.rtmfp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.amf.AMFReader;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.command.Amf0Command;
import com.norvanix.server.rtmfp.command.Message;
import com.norvanix.server.rtmfp.crypto.RtmfpCipher;
import com.norvanix.server.rtmfp.decoder.RtmfpDecoder;
import com.norvanix.server.rtmfp.encoder.RtmfpEncoder;
import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.flow.ReaderVisitor;
import com.norvanix.server.rtmfp.flow.RtmfpFlow;
import com.norvanix.server.rtmfp.handler.RtmfpHandler;
import com.norvanix.server.rtmfp.handshake.CookieHolder;
import com.norvanix.server.rtmfp.handshake.response.CertificateResponse;
import com.norvanix.server.rtmfp.message.AckLostRange;
import com.norvanix.server.rtmfp.message.AckMessage;
import com.norvanix.server.rtmfp.message.RequestList;
import com.norvanix.server.rtmfp.message.RequestNormal;
import com.norvanix.server.rtmfp.message.TypeOneMessage;
import com.norvanix.server.rtmfp.messages.RtmfpFrameDecoder;
import com.norvanix.server.rtmfp.messages.RtmfpMessage;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.session.SessionManager;
import com.norvanix.server.rtmfp.streams.AudioStream;
import com.norvanix.server.rtmfp.streams.Publication;
import com.norvanix.server.rtmfp.streams.QualityOfService;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.norvanix.server.rtmfp.streams.TriState;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.After;
import org.junit.Test;

/**
 * The RTMFP packet layer as the server pipeline joins it: datagrams in through the decoder,
 * answers out through the encoder.
 */
public class RtmfpCodecTest {

    /** A captured connect packet of session 1 and the session's key. */
    private static final String CONNECT = "a829eb42d8d9868a70f06dc976f12e1f847aac0670b781c58aa514e09243ea9e6bc04f5f3cb13d4f6fa3b6f220f941cdddabfb56ee8b8dc79a0b11d56f84a6dac6b6ccb264cbc55897648fc5e1d4e32efa54f4409d1128bbc4be29f76e140f3140eaf36b0b7f182e008804262bb54a50fea389cfd113a015496a7614f766d66b3e9dbd6c507d2e1e4430618f72295ff573fafd699cf4a4080fd057a1b5dd0c12a313bd401a97d1947d7766418bb5bc5839edefa4a09122bf9c38214b7c6c3b1398e246da3b0af7b6580520f499500872cc2be76f53daa734981d8dc4350c0ad01ef5e00384795a53a5e70e0f43460a38e62cb6d509264146c31d2dc0e4d525b8a330d081d67a80202406580bb6c4b15f77c28474";
    private static final byte[] KEY = HexUtil.fromHex("0d6ec55798f835062aa294583683a68fab5e3e8ba29c9e8fbfb7fc523aa132b1");

    @After
    public void forgetSessions() {
        SessionManager.getInstance().getSessions().clear();
    }

    @Test
    public void capturedConnectDecodesToConnectionFlowCommand() throws Exception {
        SessionManager.getInstance().getSessions().put(1, new Session(1, 2, KEY, KEY));

        RequestList list = (RequestList) new RtmfpDecoder().decode(null, null, ChannelBuffers.wrappedBuffer(HexUtil.fromHex(CONNECT)));

        assertEquals(1, list.getSessionId());
        assertEquals((byte) 0x89, list.getMarker());
        assertEquals(1, list.getMessages().size());
        RequestNormal request = (RequestNormal) list.getMessages().get(0);
        assertEquals(2, request.getFlowId());
        assertEquals(1, request.getSequenceNumber());
        assertEquals((byte) 0x80, request.getFlags());
        assertArrayEquals(ReaderVisitor.READER_SIGNATURE, request.getExtraData());
        Amf0Command connect = (Amf0Command) Message.parse(new PacketBuffer(request.getFragment()));
        assertEquals("connect", connect.getName());
        assertEquals(1.0, connect.getTransactionId(), 0);
    }

    @Test
    public void messageSplitInFragmentsReachesTheFlowOnce() throws Exception {
        Session session = new Session(1, 2, KEY, KEY);
        SessionManager.getInstance().getSessions().put(1, session);
        RequestList list = (RequestList) new RtmfpDecoder().decode(null, null, ChannelBuffers.wrappedBuffer(HexUtil.fromHex(CONNECT)));
        byte[] message = ((RequestNormal) list.getMessages().get(0)).getFragment();
        final List<String> commands = new ArrayList<String>();
        RtmfpFlow flow = new RtmfpFlow(2, ReaderVisitor.READER_SIGNATURE, ReaderVisitor.READER_NAME, session.getClient(), session) {
            @Override
            public void onReader(String name, AMFReader reader) {
                commands.add(name + ":" + reader.readSimpleObject().getString("tcUrl"));
            }
        };

        int half = message.length / 2;
        // first part with more to come, then the part with an earlier one
        flow.handleFragment(1, 1, new PacketBuffer(Arrays.copyOf(message, half)), (byte) (RtmfpFlow.FLAG_128 | RtmfpFlow.FLAG_HAS_NEXT_FRAGMENT));
        assertTrue(commands.isEmpty());
        flow.handleFragment(2, 2, new PacketBuffer(Arrays.copyOfRange(message, half, message.length)), RtmfpFlow.FLAG_HAS_PREVIOUS_FRAGMENT.byteValue());

        assertEquals(Collections.singletonList("connect:rtmfp://localhost:1935/"), commands);
    }

    @Test
    public void publishedVideoReachesTheClientWithoutTypeAndTime() throws Exception {
        final List<byte[]> frames = new ArrayList<byte[]>();
        RtmfpClient client = new RtmfpClient() {
            @Override
            public void onVideoPacket(StreamDescriptor publication, int timestamp, byte[] data) {
                frames.add(data);
            }
        };
        byte[] body = {0x17, 0x01, 0, 0, 0, 0x65};
        PacketBuffer message = new PacketBuffer(new byte[]{0x09, 0, 0, 0, 40, 0x17, 0x01, 0, 0, 0, 0x65});
        client.onVideoPacket(null, Message.parse(message).getTime(), message);
        assertArrayEquals(body, frames.get(0));
    }

    @Test
    public void videoAfterLostStagesInUdpVideoModeReachesTheFlowWhole() throws Exception {
        Session session = new Session(1, 2, KEY, KEY);
        final List<Integer> times = new ArrayList<Integer>();
        RtmfpFlow flow = new RtmfpFlow(5, ReaderVisitor.READER_SIGNATURE, ReaderVisitor.READER_NAME, session.getClient(), session) {
            @Override
            public void onMessageFragment(int time, PacketBuffer data) {
                times.add(time);
            }
        };
        Settings.VIDEO_STREAM_MODE_UDP.setValue(true);
        try {
            flow.handleFragment(1, 1, new PacketBuffer(new byte[]{0x09, 0, 0, 0, 0, 0x17, 0, 0, 0, 0}), (byte) 0);
            // the sender gives up stages 2 to 9
            flow.handleFragment(10, 0, new PacketBuffer(new byte[]{0x09, 0, 0, 1, 0x2C, 0x27, 1, 0, 0, 0, 0x41}), (byte) 0);
        } finally {
            Settings.VIDEO_STREAM_MODE_UDP.resetValue();
        }
        assertEquals(Arrays.asList(0, 300), times);
    }

    @Test
    public void playerTimesGoOnWhenTheStreamIsPublishedAgain() throws Exception {
        final List<Integer> times = new ArrayList<Integer>();
        FlowWriter player = new FlowWriter(new byte[]{0x00, 0x54, 0x43, 0x04, 0x01}, new Session(1, 2, KEY, KEY), 3, TriState.on) {
            @Override
            public AudioStream audioStream() {
                return new AudioStream(getData(), getSession(), 3) {
                    @Override
                    public void write2(int time, PacketBuffer data) {
                        times.add(time);
                    }
                };
            }
        };
        Publication publication = new Publication("s");
        publication.addListener(null, 7, player);
        publication.start(null, 1, null);
        for (int t = 0; t <= 200; t += 20) {
            publication.pushAudioPacket(t, new PacketBuffer(new byte[]{(byte) 0xAF, 1}));
        }
        publication.stop();
        // the new stream's times start anew, below the last ones
        publication.start(null, 2, null);
        for (int t = 100; t <= 140; t += 20) {
            publication.pushAudioPacket(t, new PacketBuffer(new byte[]{(byte) 0xAF, 1}));
        }
        assertEquals(Arrays.asList(199, 219, 239), times.subList(11, 14));
    }

    @Test
    public void unknownSessionAndWrongKeyAreDropped() throws Exception {
        RtmfpDecoder decoder = new RtmfpDecoder();
        assertNull(decoder.decode(null, null, ChannelBuffers.wrappedBuffer(HexUtil.fromHex(CONNECT))));
        byte[] otherKey = KEY.clone();
        otherKey[0]++;
        SessionManager.getInstance().getSessions().put(1, new Session(1, 2, otherKey, otherKey));
        assertNull(decoder.decode(null, null, ChannelBuffers.wrappedBuffer(HexUtil.fromHex(CONNECT))));
    }

    @Test
    public void sessionMessagesSurviveEncoderAndDecoder() throws Exception {
        // the session sends to its own id, so what is encoded for it decodes for it
        SessionManager.getInstance().getSessions().put(7, new Session(7, 7, KEY, KEY));
        AckMessage ack = new AckMessage();
        ack.setFlowId(3);
        ack.setBufferSize(16383);
        ack.setSequenceNumberConfirmedByAck(200);
        ack.getLostRanges().add(new AckLostRange(1, 2));
        RequestList list = new RequestList();
        list.setSessionId(7);
        list.addMessage(ack);
        list.addMessage(new TypeOneMessage());

        EncoderEmbedder<ChannelBuffer> wire = new EncoderEmbedder<ChannelBuffer>(new RtmfpEncoder());
        wire.offer(list);
        ChannelBuffer datagram = wire.poll();
        assertEquals(0, (datagram.readableBytes() - 4) % 16);

        RequestList decoded = (RequestList) new RtmfpDecoder().decode(null, null, datagram);
        assertEquals(2, decoded.getMessages().size());
        AckMessage received = (AckMessage) decoded.getMessages().get(0);
        assertEquals(3, received.getFlowId());
        assertEquals(16383, received.getBufferSize());
        assertEquals(200, received.getSequenceNumberConfirmedByAck());
        assertEquals(1, received.getLostRanges().size());
        assertEquals(2, received.getLostRanges().get(0).getOffset());
        assertTrue(decoded.getMessages().get(1) instanceof TypeOneMessage);
    }

    @Test
    public void handshakeAnswersHelloThenOpensSessionForKeying() throws Exception {
        byte[] tag = new byte[16];
        Arrays.fill(tag, (byte) 0x5A);
        // hello chunk: length, endpoint size, endpoint length + 1, type 0x0A, endpoint, tag
        byte[] endpoint = "rtmfp://localhost/".getBytes("US-ASCII");
        PacketBuffer hello = new PacketBuffer(new byte[64]);
        hello.writeByte(0x30);
        hello.writeShort(3 + endpoint.length + 16);
        hello.writeByte(endpoint.length + 2);
        hello.writeByte(endpoint.length + 1);
        hello.writeByte(0x0A);
        hello.writeBytes(endpoint);
        hello.writeBytes(tag);

        DecoderEmbedder<Object> server = new DecoderEmbedder<Object>(new RtmfpDecoder(), new RtmfpHandler());
        EncoderEmbedder<ChannelBuffer> wire = new EncoderEmbedder<ChannelBuffer>(new RtmfpEncoder());
        server.offer(ChannelBuffers.wrappedBuffer(handshakePacket(hello.getData())));
        wire.offer(server.poll());
        PacketBuffer certificate = new PacketBuffer(clearHandshake(wire.poll()));
        certificate.setPosition(4);
        assertTrue(HandshakeCrypto.verify(certificate));
        certificate.skip(2);
        assertEquals((byte) 0x0F, certificate.readByte());
        certificate.skip(4);
        assertEquals(new CertificateResponse().getId(), certificate.readByte());
        certificate.skip(2);
        assertEquals(16, certificate.readVarInt());
        assertArrayEquals(tag, certificate.readBytes(16));
        byte[] cookie = certificate.readBytes(certificate.readByte());

        // keying: initiator session id, the cookie, a certificate holding the public key, a nonce
        PacketBuffer keying = new PacketBuffer(new byte[512]);
        keying.writeByte(0x38);
        keying.writeShort(0);
        keying.writeInt(0x11223344);
        keying.writeArray(cookie);
        PacketBuffer key = new PacketBuffer(new byte[140]);
        key.writeVarInt(HandshakeCrypto.PUBLIC_KEY_SIZE + 2);
        key.writeShort(0x1D02);
        key.writeBytes(HandshakeCrypto.generateKeys().getPublicKey());
        keying.writeArray(key.getData());
        keying.writeArray(new byte[64]);
        byte[] chunk = keying.getData();
        chunk[2] = (byte) (chunk.length - 3);
        chunk[1] = (byte) ((chunk.length - 3) >> 8);
        server.offer(ChannelBuffers.wrappedBuffer(handshakePacket(chunk)));
        wire.offer(server.poll());
        ChannelBuffer answer = wire.poll();

        assertEquals(1, SessionManager.getInstance().getSessions().size());
        Session session = SessionManager.getInstance().getSessions().values().iterator().next();
        assertEquals(0x11223344, session.getFarId());
        // the answer goes to the initiator's session id and names the new session
        PacketBuffer keyring = new PacketBuffer(clearHandshake(answer.duplicate()));
        assertEquals(0x11223344, answer.getInt(0) ^ answer.getInt(4) ^ answer.getInt(8));
        keyring.setPosition(6 + 1 + 4 + 1 + 2);
        assertEquals(session.getSessionId(), keyring.readInt());
    }

    @Test
    public void framedPacketDescribesItsSessionId() throws Exception {
        DecoderEmbedder<RtmfpMessage> frames = new DecoderEmbedder<RtmfpMessage>(new RtmfpFrameDecoder());
        frames.offer(ChannelBuffers.wrappedBuffer(HexUtil.fromHex(CONNECT)));
        assertTrue(frames.poll().toString().contains("Unscrambled session id (1)"));
    }

    @Test
    public void newCookieHolderIsNotExpired() {
        assertFalse(new CookieHolder().isExpired());
    }

    /** Timestamps 10 ms apart on packets that arrive together: a steady jitter of about 10 ms. */
    @Test
    public void steadyJitterUnder16msIsReported() {
        new QualityOfService().recordPacket(0, 1, 100); // reads the thresholds from the settings first
        QualityOfService qos = new QualityOfService();
        for (int i = 0; i < 20; i++) {
            qos.recordPacket(i * 10, 1, 100);
        }
        assertTrue(String.valueOf(qos.getMaxJitter()), qos.getMaxJitter() > 5);
    }

    /**
     * A session 0 packet as a client sends it: marker 0x0B, time, the chunk, padding, checksum,
     * under the handshake key.
     */
    private static byte[] handshakePacket(byte[] chunk) {
        PacketBuffer packet = new PacketBuffer(new byte[256]);
        packet.setPosition(6);
        packet.writeByte(0x0B);
        packet.writeShort(HandshakeCrypto.currentTime());
        packet.writeBytes(chunk);
        packet.fill((byte) 0xFF, (4 - packet.getLength()) & 0x0F);
        byte[] bytes = packet.getData();
        PacketBuffer sum = new PacketBuffer(bytes);
        sum.setPosition(6);
        short checksum = HandshakeCrypto.computeChecksum(sum);
        bytes[4] = (byte) (checksum >> 8);
        bytes[5] = (byte) checksum;
        byte[] encrypted = new RtmfpCipher(HandshakeCrypto.HANDSHAKE_KEY, RtmfpCipher.CipherMode.ENCRYPT).decrypt(bytes, 4, bytes.length - 4);
        System.arraycopy(encrypted, 0, bytes, 4, encrypted.length);
        // session id 0: the first word is the XOR of the next two
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (bytes[4 + i] ^ bytes[8 + i]);
        }
        return bytes;
    }

    private static byte[] clearHandshake(ChannelBuffer datagram) {
        byte[] bytes = new byte[datagram.readableBytes()];
        datagram.readBytes(bytes);
        byte[] clear = new RtmfpCipher(HandshakeCrypto.HANDSHAKE_KEY, RtmfpCipher.CipherMode.DECRYPT).decrypt(bytes, 4, bytes.length - 4);
        System.arraycopy(clear, 0, bytes, 4, clear.length);
        return bytes;
    }
}
