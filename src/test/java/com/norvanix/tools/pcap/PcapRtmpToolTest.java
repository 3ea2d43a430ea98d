/*
 * Builds a pcap of a client publishing RTMP on port 1935 and runs ParsingThread over it. The test
 * then checks which RTMP messages the parser queued on the context. The capture holds the
 * handshake both ways, one segment with a video and an audio message, and a last repeated video
 * segment. Only the two media messages may come out, in order and with unchanged bodies.
 */
package com.norvanix.tools.pcap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpDecoder;
import com.norvanix.server.rtmp.rtmp.RtmpEncoder;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.message.AudioPacket;
import com.norvanix.server.rtmp.rtmp.message.MediaMessage;
import com.norvanix.server.rtmp.rtmp.message.VideoPacket;
import com.norvanix.tools.TestCaptures;
import com.norvanix.tools.pcap.config.PcapConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pcap RTMP tool's parsing of a captured publish: the publisher's media messages are queued
 * for the republisher; its handshake, the server's answers and the last, unconfirmed segment are not.
 */
public class PcapRtmpToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void capturedPublishGivesThePublishersMediaMessages() throws Exception {
        // AVC video and AAC audio bodies; they only need to come back byte for byte.
        byte[] video = {0x17, 0x01, 0, 0, 0, 0x65, 0x11, 0x22};
        byte[] audio = {(byte) 0xAF, 0x01, 0x21, 0x42};
        RtmpEncoder encoder = new RtmpEncoder();
        // Video on chunk stream 6 and audio on 4 go into one TCP segment.
        byte[] chunks = concat(bytes(encoder.encode(media(new VideoPacket(new byte[][]{video}), 6))),
                bytes(encoder.encode(media(new AudioPacket(new byte[][]{audio}), 4))));
        // C0 plus C1: 1 + 1536 bytes.
        byte[] c0c1 = new byte[1537];
        Arrays.fill(c0c1, (byte) 3);
        // Client sequence numbers follow the byte counts: C0C1 at 100 gives 1637, and C2 at 1637
        // gives 3173. The media segment starts at 3173, and the final segment follows at 3173 +
        // chunks.length. The server's 3073 bytes are S0, S1 and S2 going the other way.
        File capture = new TestCaptures()
                .tcp(1_000_000, 40000, 1935, 100, c0c1)
                .tcp(1_000_500, 1935, 40000, 900, new byte[3073])
                .tcp(1_001_000, 40000, 1935, 1637, new byte[1536])
                .tcp(1_002_000, 40000, 1935, 3173, chunks)
                .tcp(1_003_000, 40000, 1935, 3173 + chunks.length, bytes(encoder.encode(media(new VideoPacket(new byte[][]{video}), 6))))
                .write(folder.newFile("publish.pcap"));

        PcapConfig config = new PcapConfig();
        config.setFileName(capture.getName());
        Logger logger = new Logger();
        ChannelHandlerContextImpl ctx = new ChannelHandlerContextImpl(
                new DefaultLocalClientChannelFactory().newChannel(Channels.pipeline()), logger);
        ParsingThread parser = new ParsingThread(ctx, new RtmpDecoder(), logger, config);
        parser.setFileName(capture.getPath());
        // Calling run directly parses on this thread, so every message is queued before the
        // assertions.
        parser.run();

        List<RtmpMessage> messages = new ArrayList<>(ctx.getAllPackets());
        assertEquals(2, messages.size());
        assertEquals(MessageType.VIDEO, messages.get(0).getHeader().getType());
        assertArrayEquals(video, ((MediaMessage) messages.get(0)).getData());
        assertEquals(MessageType.AUDIO, messages.get(1).getHeader().getType());
        assertArrayEquals(audio, ((MediaMessage) messages.get(1)).getData());
    }

    /**
     * Sets message stream 1 and the chunk stream before encoding.
     */
    private static RtmpMessage media(RtmpMessage message, int channel) {
        message.getHeader().setStreamId(1);
        message.getHeader().setChannelId(channel);
        return message;
    }

    /**
     * Drains the readable bytes, advancing the buffer's reader index.
     */
    private static byte[] bytes(ChannelBuffer buffer) {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
