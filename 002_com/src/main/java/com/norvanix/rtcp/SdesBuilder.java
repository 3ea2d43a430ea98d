/*
 * Keeps one SDES chunk for the local source in step with an RtpSsrcInfo. Both update methods
 * change that same chunk and return the same list. updateCname syncs only the SSRC and CNAME,
 * while updateSdes also fills the optional items.
 */
package com.norvanix.rtcp;

import com.norvanix.rtp.packet.SdesChunk;
import com.norvanix.rtp.packet.SdesChunkList;
import com.norvanix.rtp.packet.SdesConstants;
import com.norvanix.rtp.packet.SdesFactory;
import com.norvanix.rtp.stream.RtpSsrcInfo;

/**
 * Helper class for creating RTCP SDES packets
 */
public class SdesBuilder {

    /**
     * Holds only the chunk added by the constructor; each update returns this same instance, so a
     * list a caller already holds changes too.
     */
    private final SdesChunkList sdesItems = new SdesChunkList();
    private final SdesChunk packet;

    public SdesBuilder(long localSsrc) {
        packet = new SdesChunk(localSsrc);
        sdesItems.add(packet);
    }

    public SdesChunkList updateCname(RtpSsrcInfo info) {
        if (packet.getSsrc()!=info.getSsrc()) {
            packet.setSsrc(info.getSsrc());
        }
        String cname = packet.getItem(SdesConstants.SdesItemType.CNAME);
        // The CNAME is set again whenever it is missing or differs from the info's value.
        if (cname==null || !cname.equals(info.getCname())) {
            packet.setItem(SdesFactory.cname(info.getCname()));
        }
        return sdesItems;
    }


    public SdesChunkList updateSdes(RtpSsrcInfo info) {
        if (packet.getSsrc()!=info.getSsrc()) {
            packet.setSsrc(info.getSsrc());
        }
        String cname = packet.getItem(SdesConstants.SdesItemType.CNAME);
        if (cname==null || !cname.equals(info.getCname())) {
            packet.setItem(SdesFactory.cname(info.getCname()));
        }
        // Optional items are set only while absent from the chunk, so a later change to the name
        // in info is not applied.
        if (info.getName()!=null && packet.getItem(SdesConstants.SdesItemType.NAME)==null) {
            packet.setItem(SdesFactory.name(info.getName()));
        }
        if (info.getEmail()!=null && packet.getItem(SdesConstants.SdesItemType.EMAIL)==null) {
            packet.setItem(SdesFactory.email(info.getEmail()));
        }
        if (info.getPhone()!=null && packet.getItem(SdesConstants.SdesItemType.PHONE)==null) {
            packet.setItem(SdesFactory.phone(info.getPhone()));
        }
        if (info.getLocation()!=null && packet.getItem(SdesConstants.SdesItemType.LOCATION)==null) {
            packet.setItem(SdesFactory.location(info.getLocation()));
        }
        if (info.getNote()!=null && packet.getItem(SdesConstants.SdesItemType.NOTE)==null) {
            packet.setItem(SdesFactory.note(info.getNote()));
        }
        return sdesItems;
    }

}
