/*
 * Builds an RtmfpPacketHandler with a null flow and fills its fragment map with received sequence
 * numbers from 10 to 32, leaving gaps. It sets stage 5, calls countLostBytes, and prints the lost
 * ranges and the returned size. Nothing is asserted, so the test fails only if an exception is
 * thrown.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.config.LogConfig;
import com.norvanix.server.rtmfp.flow.TaggedPacket;
import com.norvanix.server.rtmfp.message.AckLostRange;
import com.norvanix.server.rtmfp.stats.RtmfpPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.testng.annotations.Test;

public class RtmfpLostInfoTest {

    public RtmfpLostInfoTest() {
        LogConfig.getInstance();
    }

    @Test
    public void testLostInfo(){
        RtmfpPacketHandler rtmfpPacketHandler = new RtmfpPacketHandler(null);
        // TreeMap keeps the keys sorted, so fragments are held in ascending sent order.
        Map<Integer, TaggedPacket> map = new TreeMap<Integer, TaggedPacket>();

        // Both buffers are zero-length, so no fragment carries payload bytes. Each tagged packet
        // is given 0x20.
        PacketBuffer packetBuffer0 = new PacketBuffer(new byte[0],0);
        TaggedPacket taggedPacket0 = new TaggedPacket(packetBuffer0, (byte)0x20);
        PacketBuffer packetBuffer1 = new PacketBuffer(new byte[0],0);
        TaggedPacket taggedPacket1 = new TaggedPacket(packetBuffer1, (byte)0x20);
        //フレームの受信ステータスを判定するテストパターン(map,lostInfo)
        // sent :    10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30 31 32
        // bool :    o  o  o  x  x  o  x  x  x  x  o  o  o  x  x  o  x  x  x  x  o  o  o
        map.put(10, taggedPacket0);
        map.put(11, taggedPacket1);
        map.put(12, taggedPacket0);
        // The keys left out (13 to 14, 16 to 19, 23 to 24 and 26 to 29) are the gaps marked x in
        // the table above.
        map.put(15, taggedPacket0);
        map.put(20, taggedPacket0);
        map.put(21, taggedPacket0);
        map.put(22, taggedPacket0);
        map.put(25, taggedPacket0);
        map.put(30, taggedPacket0);
        map.put(31, taggedPacket0);
        map.put(32, taggedPacket0);

        rtmfpPacketHandler.setFragments(map);
        // Stage 5 was the last delivered, so the walk starts after it.
        rtmfpPacketHandler.setStage(5);
        List<AckLostRange> lostInfo = new ArrayList<AckLostRange>();
        // countLostBytes fills lostInfo with ranges and returns a size. Both are only printed.
        int size = rtmfpPacketHandler.countLostBytes(lostInfo);
        for(AckLostRange info: lostInfo)
            System.out.println("lostInfo: " + info);
        System.out.println("size: " + size);

    }
}
