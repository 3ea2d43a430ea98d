/*
 * Exercises H.264 packetization and normalization with synthetic NAL units built by createPacket.
 * One test splits such a unit into RTP packets and checks that the collected FU-A fragments
 * rebuild the original bytes. Two tests feed access units to an H264Normalizer and inspect what
 * pollFrame returns. The bare assert statements only run when the JVM has assertions enabled,
 * unlike the Assert calls.
 */
package com.norvanix.media.test.queue;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.frame.video.nal.NalUnit;
import com.norvanix.media.frame.video.nal.NalParseException;
import com.norvanix.media.frame.video.h264.H264RtpUtils;
import com.norvanix.media.normalizer.H264Normalizer;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.MediaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.util.Arrays;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Assert;
import org.junit.Test;

public class PacketQueueTest {

    /**
     * Shared by every test in the class; the random UUID gives the mock client a unique name.
     */
    private static MediaClient testClient = new MockMediaClient(UUID.randomUUID().toString());


    @Test
    public void testReassemblesPackets() throws NalParseException {
        NalUnit nal = createPacket(5);
        assert nal.getType() == 5;
        List<RtpPacket> packets = H264RtpUtils.packetizeNal(nal, true, 300l, 1, 300l);
        assert !packets.isEmpty();
        List<byte[]> fragments = new ArrayList<>();
        for (RtpPacket packet : packets) {
            // Fragments are collected packet by packet until collectFuAFragment returns true, and
            // later packets are not examined.
            if (H264RtpUtils.collectFuAFragment(packet, fragments)) {
                break;
            }
        }

        assert !fragments.isEmpty();
        int size = 0;
        for (byte[] bytes : fragments) {
            size = size + bytes.length;
        }
        // The byte array is sized to the total length of all fragments before copying.
        byte[] buffer = new byte[size];
        ChannelBuffer channelBuffer = ChannelBuffers.wrappedBuffer(buffer);
        // A wrapped buffer starts with its writer index at the end of the array, so it is reset to
        // 0; otherwise writeBytes would have no room and would throw.
        channelBuffer.writerIndex(0);
        for (byte[] bytes : fragments) {
            channelBuffer.writeBytes(bytes);
        }
        // The rebuilt bytes must equal the whole original NAL buffer, including its first byte.
        assert Arrays.areEqual(nal.getBuffer().array(), buffer);
    }

    @Test
    public void testRetainsDistinctPayloads() {
        H264Normalizer normalizer = new H264Normalizer(testClient);
        // The SPS and PPS config is empty, so any parameter sets in the output must come from the
        // processed units.
        normalizer.setConfig(new byte[0], new byte[0]);
        H264AccessUnit accessUnit = new H264AccessUnit(testClient);
        accessUnit.setHeader(createPacket(7));
        normalizer.process(accessUnit);

        H264AccessUnit frame = (H264AccessUnit) normalizer.pollFrame(); // only sps
        assert frame == null;

        accessUnit = new H264AccessUnit(testClient);
        accessUnit.setHeader(createPacket(8));
        normalizer.process(accessUnit);
        frame = (H264AccessUnit) normalizer.pollFrame(); // only pps

        assert frame == null;
        accessUnit = new H264AccessUnit(testClient);
        accessUnit.setHeader(createPacket(5));
        normalizer.process(accessUnit);
        frame = (H264AccessUnit) normalizer.pollFrame(); // frame with idr

        // The SPS and PPS units alone produce no frame, and the IDR unit must then yield one frame
        // whose NAL units include all three types.
        boolean spsInNal = false, ppsInNal = false, idrInNal = false;
        for (NalUnit nal : frame.getNalUnits()) {
            switch (nal.getType()) {
                case 7:
                    spsInNal = true;
                    break;
                case 8:
                    ppsInNal = true;
                    break;
                case 5:
                    idrInNal = true;
                    break;
            }
        }
        assert spsInNal && ppsInNal && idrInNal;
    }

    @Test
    public void testSelectsEarliestPacket() {
        H264Normalizer normalizer = new H264Normalizer(testClient);
        byte[] sps = createPacket(7).getBuffer().array();
        byte[] pps = createPacket(8).getBuffer().array();
        normalizer.setConfig(sps, pps);

        // All four units are set on one access unit with types 9, 8, 6 and 1, whatever the
        // variable names say; the test only requires that processing it yields a frame.
        NalUnit delta9 = createPacket(9);
        NalUnit delta8 = createPacket(8);
        NalUnit delta6 = createPacket(6);
        NalUnit delta5 = createPacket(1);

        H264AccessUnit accessUnit = new H264AccessUnit(testClient);
        accessUnit.setHeader(delta9);
        accessUnit.setHeader(delta8);
        accessUnit.setHeader(delta6);
        accessUnit.setHeader(delta5);

        normalizer.process(accessUnit);
        Assert.assertNotNull((H264AccessUnit) normalizer.pollFrame());
    }

    /**
     * Byte i is set to i & 0xFF, so the payload repeats 0..255, and then byte 0 is overwritten
     * with type; for example, type 5 gives bytes 5, 1, 2, 3 and so on.
     */
    private NalUnit createPacket(int type) {
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            int next = i & 0xFF;
            bytes[i] = (byte) next;
        }
        bytes[0] = (byte) type;
        return new NalUnit(ChannelBuffers.wrappedBuffer(bytes));
    }
}
