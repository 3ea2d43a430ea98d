/*
 * Drives the native video codecs the way the server makes them through FFCodecFactory. Generated
 * I420 frames are encoded and decoded back, with checks on size, picture type, timing, luma error
 * and when key frames come. Several tests switch on the decoder binary log through Settings and
 * read the .pak file back by offset. Those tests reset the settings, delete the files and close
 * the codecs in finally, because Settings values are shared. A queue decoder is tested against a
 * ZeroMQ ROUTER standing in for the decoder process, and the FLV packetizer against a hand-made
 * transcoder result.
 */
package com.norvanix.media.transcoder.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvanix.media.codec.video.Vp8Settings;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.packetizer.RtpPacketizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.utils.AVRational;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * The native video codecs as the server makes them (FFCodecFactory, JNI mode): generated I420
 * frames through the encoder and back through the decoder.
 */
public class FFCodecTest {

    private static final int W = 320, H = 240;

    /** A diagonal luma ramp that moves with n, grey chroma. */
    static DecoderResult frame(int n) {
        // The I420 layout puts W*H luma bytes first, then W*H/2 chroma bytes: 76800 + 38400 =
        // 115200 for 320x240.
        ByteBuffer data = ByteBuffer.allocateDirect(W * H * 3 / 2);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Pixel (10, 5) of frame 2 gets 10 + 5 + 16 = 31, and the & 0xff wraps the ramp
                // past 255.
                data.put(y * W + x, (byte) ((x + y + 8 * n) & 0xff));
            }
        }
        for (int i = W * H; i < W * H * 3 / 2; i++) {
            data.put(i, (byte) 128);
        }
        return new DecoderResult(data, 3000L * n, 33L * n, 2, W, H);
    }

    @Test
    public void vp8FramesDecodeBackToTheSameSize() throws Exception {
        EncoderConfig config = new EncoderConfig("VP8", TranscoderConfig.SAMPLE_AV_RATIONAL, W, H, false, true);
        // as VideoPacketStreamEncoder sets it for VP8
        config.setSliceSize(Vp8Settings.VP8_SLICE_SIZE);
        FFEncoder encoder = FFCodecFactory.createEncoder(config);
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("VP8", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        for (int n = 0; n < 5; n++) {
            DecoderResult in = frame(n);
            TranscoderResult coded = encoder.encode(in);
            assertNotNull("frame " + n + " coded", coded);
            // The coded timestamp is derived from the sync time, not from the 3000-per-frame
            // value: frame 2 gives 90*33*2 = 5940.
            assertEquals("the sync time on the 90 kHz clock", 90 * 33L * n, coded.timestamp);
            int size = 0;
            for (byte[] chunk : coded.data) {
                // one RTP payload each
                assertTrue(chunk.length <= Vp8Settings.VP8_SLICE_SIZE);
                size += chunk.length;
            }
            // The chunks are joined in order into one buffer, because the decoder takes a whole
            // frame.
            byte[] whole = new byte[size];
            int pos = 0;
            for (byte[] chunk : coded.data) {
                System.arraycopy(chunk, 0, whole, pos, chunk.length);
                pos += chunk.length;
            }
            DecoderResult out = decoder.decode(whole, coded.timestamp, 33L * n, 0, 0, FrameType.videoFrameDelta);
            assertNotNull("frame " + n + " decoded", out);
            assertEquals(W, out.getWidth());
            assertEquals(H, out.getHeight());
            assertEquals(n == 0 ? 1 : 2, out.getPic_type());
            assertEquals(33L * n, out.getSyncTime());
            long diff = 0;
            for (int i = 0; i < W * H; i++) {
                diff += Math.abs((in.getData().get(i) & 0xff) - (out.getData().get(i) & 0xff));
            }
            // This is integer division, so the mean absolute luma error over 76800 pixels must be
            // 5 or less.
            assertTrue("luma kept, mean error " + diff / (W * H), diff / (W * H) < 6);
            // Each decoded picture is released before the next frame.
            out.decrementRef();
        }
        encoder.close();
        decoder.close();
    }

    @Test
    public void requestedH264FrameIsAKeyFrameWithItsParameterSets() throws Exception {
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, W, H, false, true));
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        assertEquals(FrameType.videoFrameKey, NalUtils.determineFrameType(NalUtils.fromNalus(encoder.encode(frame(0)).data, false)));
        TranscoderResult delta = encoder.encode(frame(1));
        assertEquals(FrameType.videoFrameDelta, NalUtils.determineFrameType(NalUtils.fromNalus(delta.data, false)));
        // Without this request frame 2 would follow the delta pattern of frame 1. With it, frame 2
        // is coded as a key frame.
        encoder.requestIFrame();
        TranscoderResult key = encoder.encode(frame(2));
        assertEquals(FrameType.videoFrameKey, NalUtils.determineFrameType(NalUtils.fromNalus(key.data, false)));
        // a decoder that joins at the requested frame decodes it
        DecoderResult out = decoder.decode(key.data[0], key.timestamp, 66, 0, 0, FrameType.videoFrameKey);
        assertNotNull(out);
        assertEquals(W, out.getWidth());
        out.decrementRef();
        encoder.close();
        decoder.close();
    }

    /** The decoder's binary log (decoder_binary_log_enable): the record of each decoder goes to the file named after its id. */
    @Test
    public void eachDecoderLogsToItsOwnFile() throws Exception {
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, W, H, false, true));
        byte[] key = encoder.encode(frame(0)).data[0];
        // Logging is switched on only after the encoder is made and before the decoders are, so
        // each decoder starts with its log enabled.
        Settings.DECODER_BINARY_LOG_SIZE.setValue(1);
        Settings.DECODER_BINARY_LOG_ENABLE.setValue(true);
        FFDecoder first = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        FFDecoder second = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        try {
            first.decode(key, 0, 0, 0, 0, FrameType.videoFrameKey);
            second.decode(key, 0, 0, 0, 0, FrameType.videoFrameKey);
            for (FFDecoder decoder : new FFDecoder[]{first, second}) {
                try (RandomAccessFile log = new RandomAccessFile(decoder.getId() + ".pak", "r")) {
                    // The record starts after the file's first 8 bytes: the magic, then a long
                    // that is 1 for the first record.
                    log.seek(8);
                    assertEquals(AbstractFFDecoder.MAGIC, log.readLong());
                    assertEquals("records in the file of decoder " + decoder.getId(), 1, log.readLong());
                }
            }
        } finally {
            // These settings are shared, so they are reset whatever the outcome to keep other
            // tests from logging.
            Settings.DECODER_BINARY_LOG_ENABLE.resetValue();
            Settings.DECODER_BINARY_LOG_SIZE.resetValue();
            new File(first.getId() + ".pak").delete();
            new File(second.getId() + ".pak").delete();
            first.close();
            second.close();
            encoder.close();
        }
    }

    /** Each frame's record follows the one before it in the binary log. */
    @Test
    public void binaryLogKeepsEveryRecord() throws Exception {
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, W, H, false, true));
        byte[] key = encoder.encode(frame(0)).data[0];
        byte[] delta = encoder.encode(frame(1)).data[0];
        Settings.DECODER_BINARY_LOG_SIZE.setValue(1);
        Settings.DECODER_BINARY_LOG_ENABLE.setValue(true);
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        try {
            decoder.decode(key, 0, 0, 0, 0, FrameType.videoFrameKey);
            decoder.decode(delta, 3000, 33, 0, 0, FrameType.videoFrameDelta);
            try (RandomAccessFile log = new RandomAccessFile(decoder.getId() + ".pak", "r")) {
                assertEquals("oldest record", 0, log.readLong());
                // Each record takes 40 bytes plus its frame, so the second record starts at 8 + 40
                // + key.length and holds the magic, the number 2 and the 3000 timestamp passed to
                // decode.
                log.seek(8 + 40 + key.length);
                assertEquals(AbstractFFDecoder.MAGIC, log.readLong());
                assertEquals(2, log.readLong());
                assertEquals(3000, log.readLong());
            }
        } finally {
            Settings.DECODER_BINARY_LOG_ENABLE.resetValue();
            Settings.DECODER_BINARY_LOG_SIZE.resetValue();
            new File(decoder.getId() + ".pak").delete();
            decoder.close();
            encoder.close();
        }
    }

    /** Closing a decoder releases the file of its binary log. */
    @Test
    public void closedDecoderReleasesItsBinaryLog() throws Exception {
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, W, H, false, true));
        byte[] key = encoder.encode(frame(0)).data[0];
        Settings.DECODER_BINARY_LOG_SIZE.setValue(1);
        Settings.DECODER_BINARY_LOG_ENABLE.setValue(true);
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        // The path is made absolute so it can match the absolute targets of the /proc/self/fd
        // links.
        Path log = Paths.get(decoder.getId() + ".pak").toAbsolutePath();
        try {
            decoder.decode(key, 0, 0, 0, 0, FrameType.videoFrameKey);
            decoder.close();
            // On Linux, /proc/self/fd lists the process's open descriptors as symbolic links to
            // their files.
            try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                assertTrue("no descriptor left on " + log, fds.noneMatch(fd -> {
                    try {
                        return Files.readSymbolicLink(fd).equals(log);
                    } catch (Exception e) {
                        // An entry that cannot be read, such as one closed while listing, counts
                        // as no match.
                        return false;
                    }
                }));
            }
        } finally {
            Settings.DECODER_BINARY_LOG_ENABLE.resetValue();
            Settings.DECODER_BINARY_LOG_SIZE.resetValue();
            log.toFile().delete();
            encoder.close();
        }
    }

    /** A queue decoder whose decoder process does not answer in time ends, instead of failing with a NullPointerException. */
    @Test
    public void queueDecoderEndsWhenTheReplyTimesOut() throws Exception {
        try (ZContext context = new ZContext(1)) {
            ZMQ.Socket router = context.createSocket(SocketType.ROUTER);
            // Binding to a random port and storing its URI in the setting makes the decoder
            // connect to this router.
            Settings.QUEUE_TRANSCODER_CORE_ROUTER_URI.setValue("tcp://127.0.0.1:" + router.bindToRandomPort("tcp://127.0.0.1"));
            Settings.QUEUE_TRANSCODER_RECEIVE_TIMEOUT.setValue(300);
            // the decoder process answers the open request, then no more
            Thread process = new Thread(() -> {
                // A ROUTER socket puts the sender's identity first, so echoing the first two
                // frames routes the reply back to the decoder.
                ZMsg open = ZMsg.recvMsg(router);
                ZMsg reply = new ZMsg();
                reply.add(open.pop());
                reply.add(open.pop());
                reply.add(TranscoderProto.Envelope.newBuilder().setId("1").setDecode(TranscoderProto.DecodeCommand.newBuilder()
                        .setReply(TranscoderProto.DecodeReply.newBuilder().setSuccess(true))).build().toByteArray());
                reply.send(router);
            });
            process.start();
            QueueFFDecoder decoder = new QueueFFDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
            // Joining after construction makes sure the open reply was sent before decode is
            // tried.
            process.join();
            decoder.setExtraData(new byte[]{0, 0, 0, 1, 0x67});
            try {
                // No reply comes within the 300 receive timeout, so decode must throw a
                // TranscoderException.
                decoder.decode(new byte[]{0, 0, 0, 1, 0x65}, 0, 0, 0, 0, FrameType.videoFrameKey);
                fail("the decoder has ended");
            } catch (TranscoderException expected) {
            }
        } finally {
            Settings.QUEUE_TRANSCODER_CORE_ROUTER_URI.resetValue();
            Settings.QUEUE_TRANSCODER_RECEIVE_TIMEOUT.resetValue();
        }
    }

    /** A frame the transcoder codes as FLV (Spark) is the one the packetizer hands to Flash players. */
    @Test
    public void flvFrameReachesFlashPlayers() {
        RtpPacketizer packetizer = RtpPacketizer.create("FLV", new MockMediaClient("flv"), 106);
        TranscoderResult result = new TranscoderResult();
        result.data = new byte[][]{{1, 0, 0, 0}};
        result.timestamp = 9000;
        result.syncTime = 100;
        packetizer.packetize(result);
        assertNotNull("frame for Flash players", packetizer.getPacketBuffer());
        // The packet buffer's sequence number carries the result's sync time of 100, not its 9000
        // timestamp.
        assertEquals(100, ((AbstractDepacketizer) packetizer.getPacketBuffer()).getSeqNumber());
    }
}
