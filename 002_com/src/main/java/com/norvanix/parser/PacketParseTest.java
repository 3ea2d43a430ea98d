/*
 * Parses a hex-encoded compound RTCP packet from a wrapped Netty buffer, one sub-packet per loop
 * pass. It then checks the CSRC carried by a report block against an expected value.
 */
package com.norvanix.parser;

import com.norvanix.protocol.rtcp.CsrcReportBlock;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.protocol.rtcp.RtcpReportBlock;
import com.norvanix.protocol.rtcp.RtcpReportPacket;
import com.norvanix.server.commons.util.HexUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Assert;
import org.junit.Test;

/**
 *
 * Test for parsing a compound RTCP packet
 *
 */
public class PacketParseTest {

    @Test
    public void testParsePackets() throws Exception {

        long expectedCsrc = 1615;
        long csrc = 0;

        // The loop below ends only once RtcpPacket.parse has consumed every byte, so each parse
        // call must advance the buffer's reader index.
        ChannelBuffer b = ChannelBuffers.wrappedBuffer(HexUtils.hexStringToByteArray("80c8000631766190e24916496cccccccebe3003f00000373000c990681ca000631766190011036763437554d484d4b374758552f4d6f000080cf0003317661902a0000010000064f"));
        while (b.readableBytes() > 0) {

            RtcpPacket packet = RtcpPacket.parse(b);

            if (packet instanceof RtcpReportPacket) {
                for (RtcpReportBlock control : ((RtcpReportPacket) packet).getReportBlocks()) {
                    if (control instanceof CsrcReportBlock) {
                        // Overwrites on each match, so the last CsrcReportBlock wins; if none is
                        // found, csrc stays 0 and the assertion fails.
                        csrc = ((CsrcReportBlock) control).getCsrc();
                    }
                }
            }
        }

        Assert.assertEquals(expectedCsrc, csrc);
    }

}
