/*
 * Stand-in for jpcap.packet.Packet of the Jpcap library (not served by Maven Central): one captured
 * frame as JpcapCaptor reads it from a pcap file. Only the members the server's tests use.
 */
package jpcap.packet;

/**
 * Lacks Jpcap's caplen, len and datalink fields.
 */
public class Packet {

    /** Returned by JpcapCaptor.getPacket at the end of a capture file. */
    public static final Packet EOF = new Packet(0, 0, new byte[0], new byte[0]);

    /** capture time: seconds and microseconds */
    public long sec;
    public long usec;
    /** link, network and transport headers */
    public byte[] header;
    /** the UDP payload of a UDP datagram, else what follows the link header */
    public byte[] data;

    public Packet(long sec, long usec, byte[] header, byte[] data) {
        this.sec = sec;
        this.usec = usec;
        this.header = header;
        this.data = data;
    }
}
