package com.norvanix.media.codec.test.crashtest;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jpcap.JpcapCaptor;
import jpcap.packet.Packet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PcapUtils {
    private static Logger log = LoggerFactory.getLogger(PcapUtils.class);

    /**
     * retrieve packets from pcap file
     *
     * @param filename - pcap file path
     * @param filter   - optional filter (pcap filter expressions)
     * @param fromSec  - seconds part of the timestamp of a packet to skip
     * @param fromUsec - microseconds part of the timestamp of a packet to skip
     * @return - retrieved packets
     * @throws java.io.IOException
     */

    public static List<Packet> findPackets(String filename, String filter, long fromSec, long fromUsec) throws IOException {
        log.info("findPackets file: " + filename);

        JpcapCaptor jpcap = null;
        List<Packet> result = new ArrayList<Packet>();

        try {
            jpcap = JpcapCaptor.openFile(filename);

            if (!Strings.isNullOrEmpty(filter))
                jpcap.setFilter(filter, true);

            while (true) {
                Packet p = jpcap.getPacket();
                // Jpcap returns EOF at the end of an offline file and may also return null.
                if (p == null || p == Packet.EOF) break;

                // ignore stun packets
                if (p.sec == fromSec && p.usec == fromUsec) {
                    log.info("Ignore stun packet " + fromSec + "." + fromUsec);
                    continue;
                }

                result.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jpcap != null) jpcap.close();
        }

        return result;
    }
}
