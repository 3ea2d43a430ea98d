/*
 * Builds RTCP compounds the way the sender does: reports, SDES, BYE, and RTPFB/PSFB feedback. Each
 * compound is encoded into a Netty buffer and decoded again through roundTrip, and every field is
 * compared. A hand-written byte array also checks how the decoder handles a packet type without a
 * dedicated class and a header whose length runs past the data.
 */
package com.norvanix.rtp.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.rtcp.SdesPacketBuilder;
import com.norvanix.rtcp.feedback.ApplicationLayerMessage;
import com.norvanix.rtcp.feedback.GenericNackMessage;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Test;

/**
 * RTCP compounds as the RTCP sender builds them, sent and read back (RFC 3550, RFC 4585).
 */
public class RtcpCompoundTest {

    /**
     * RTCP lengths count 32-bit words, so any encoding that is not a whole number of words would
     * be rejected here before decoding.
     */
    private static RtcpCompound roundTrip(RtcpCompound compound) {
        ChannelBuffer wire = compound.encode();
        assertEquals(0, wire.readableBytes() % 4);
        return RtcpCompound.decode(wire);
    }

    @Test
    public void senderReportWithBlockSurvivesTheWire() {
        RtcpSenderReport2 sr = new RtcpSenderReport2();
        sr.setSsrc(0xdeadbeefL);
        sr.setNtpSeconds(0xe2491649L);
        sr.setNtpFraction(0x6ccccccdL);
        // 0xffffff00 sets the top bit of the 32-bit RTP timestamp, so it only comes back equal if
        // it is read as unsigned.
        sr.setRtpTimestamp(0xffffff00L);
        sr.setPacketCount(1000);
        sr.setOctetCount(123456);
        ReceiverReport block = new ReceiverReport();
        block.setSsrc(42);
        block.setFractionLost(64);
        // Cumulative loss is a signed 24-bit field, so -3 checks that the sign survives.
        block.setCumulativeLost(-3);
        block.setSequenceNumberCycles((short) 2);
        // The 2 cycles go into the upper 16 bits and 0xfffe into the lower 16, so getHighestSeq
        // reads back 0x2fffe.
        block.setSequenceNumber((short) 0xfffe);
        block.setJitter(77);
        block.setLastSr(0x12345678L);
        // DLSR is in units of 1/65536 s, so 65536 is one second.
        block.setDelaySinceLastSr(65536);
        sr.addReport(block);

        RtcpPacket packet = roundTrip(new RtcpCompound(sr)).getPackets().get(0);
        RtcpSenderReport2 read = (RtcpSenderReport2) packet;
        assertEquals(RtcpPacket.Type.SENDER_REPORT, read.getPacketType());
        assertEquals(0xdeadbeefL, read.getSsrc());
        // The 64-bit NTP timestamp has the seconds in the high word and the fraction in the low
        // word.
        assertEquals((0xe2491649L << 32) | 0x6ccccccdL, read.getNtpTimestamp());
        // readers add the fraction to the seconds times 1000: 0x6ccccccd of a second is 425 ms
        assertEquals(425, read.getNtpFraction());
        assertEquals(0xffffff00L, read.getRtpTimestamp());
        assertEquals(1000, read.getPacketCount());
        assertEquals(123456, read.getOctetCount());
        ReceiverReport rb = read.getReports().get(0);
        assertEquals(42, rb.getSsrc());
        assertEquals(64, rb.getFractionLost());
        assertEquals(-3, rb.getCumulativeLost());
        assertEquals(0x2fffeL, rb.getHighestSeq());
        assertEquals(77, rb.getJitter());
        assertEquals(0x12345678L, rb.getLastSr());
        assertEquals(65536, rb.getDelaySinceLastSr());
    }

    @Test
    public void receiverReportSdesAndByeAreReadBack() {
        RtpSsrcInfo info = new RtpSsrcInfo(7);
        info.setCname("rtp/peer@127.0.0.1");
        // This report has only an SSRC and no sender info, and it decodes as an
        // RtcpReceiverReport, as asserted below.
        RtcpSenderReport rr = new RtcpSenderReport();
        rr.setSsrc(7);
        RtcpBye bye = new RtcpBye();
        bye.setSenderSsrc(7);
        bye.setReason("Termination");

        List<RtcpPacket> packets = roundTrip(new RtcpCompound(rr, new SdesPacketBuilder(7).build(info), bye)).getPackets();
        assertEquals(3, packets.size());
        assertTrue(packets.get(0) instanceof RtcpReceiverReport);
        assertEquals(7, packets.get(0).getSenderSsrc());
        SdesChunk chunk = ((RtcpSdes) packets.get(1)).getChunks().get(0);
        assertEquals(7, chunk.getSsrc());
        assertEquals("rtp/peer@127.0.0.1", chunk.getItem(SdesConstants.SdesItemType.CNAME));
        // BYE hands back its SSRCs as a list of longs.
        assertEquals(Arrays.asList(7L), ((RtcpBye) packets.get(2)).getSsrcs());
        assertEquals("Termination", ((RtcpBye) packets.get(2)).getReason());
    }

    @Test
    public void feedbackMessagesKeepTheirTypeAndContent() {
        // Under RFC 4585 packing, 101 and 103 fit in the bitmask after 100, while 120 is more than
        // 16 past 100 and needs a second entry; the ids must still come back in order.
        GenericNackMessage nack = new GenericNackMessage(Arrays.asList(100, 101, 103, 120), 0, 4);
        nack.setSenderSsrc(1);
        nack.setMediaSsrc(2);
        PictureLossIndication pli = new PictureLossIndication();
        pli.setSenderSsrc(1);
        pli.setMediaSsrc(2);
        ApplicationLayerMessage remb = new ApplicationLayerMessage();
        remb.setSenderSsrc(1);
        remb.setSingleSsrc(2);
        // REMB sends an 18-bit mantissa with an exponent; 300000 is above 2^18 = 262144, so it
        // goes as 150000 * 2^1, which is exact.
        remb.setBitrate(300000);

        List<RtcpPacket> packets = roundTrip(new RtcpCompound(nack, pli, remb)).getPackets();
        GenericNackMessage readNack = (GenericNackMessage) packets.get(0);
        assertEquals(RtcpFeedbackType.NACK, readNack.getType());
        assertEquals(2, readNack.getMediaSsrc());
        assertEquals(Arrays.asList(100, 101, 103, 120), readNack.getLostPacketIds());
        assertEquals(RtcpFeedbackType.PLI, ((PictureLossIndication) packets.get(1)).getType());
        assertEquals(2, ((PictureLossIndication) packets.get(1)).getMediaSsrc());
        ApplicationLayerMessage readRemb = (ApplicationLayerMessage) packets.get(2);
        assertTrue(readRemb.isRemb());
        assertEquals(300000, readRemb.getBitrate());
    }

    @Test
    public void unknownPacketTypeIsKeptAndTruncatedTailSkipped() {
        // APP packet (PT 204), then a header that claims more words than remain
        byte[] wire = {(byte) 0x80, (byte) 204, 0, 2, 0, 0, 0, 9, 'n', 'a', 'm', 'e',
                (byte) 0x81, (byte) 200, 0, 6, 0, 0, 0, 1};
        RtcpCompound compound = RtcpCompound.decode(org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(wire));
        // The APP header's length 2 gives 3 words = 12 bytes. The next header claims 7 words = 28
        // bytes when only 8 remain, so only the APP packet is kept.
        assertEquals(1, compound.getPackets().size());
        assertEquals(9, compound.getPackets().get(0).getSenderSsrc());
        byte[] again = new byte[12];
        compound.getPackets().get(0).encode().readBytes(again);
        // The kept APP packet must re-encode to its original 12 bytes, including the name.
        assertArrayEquals(Arrays.copyOf(wire, 12), again);
    }
}
