/*
 * Stand-in for jpcap.JpcapCaptor of the Jpcap library (not served by Maven Central), offline
 * reading only: it reads classic pcap files (Ethernet, Linux cooked, loopback and raw IP link
 * types; IPv4 and IPv6) without libpcap. Filters: "udp" and "[src|dst] port N", joined by "and".
 */
package jpcap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import jpcap.packet.Packet;

public class JpcapCaptor {

    private static final int LINK_NULL = 0;
    private static final int LINK_ETHERNET = 1;
    private static final int LINK_RAW = 101;
    private static final int LINK_LINUX_SLL = 113;

    private final DataInputStream in;
    private final boolean littleEndian;
    final byte[] globalHeader;
    private final int linkType;
    private final List<int[]> portFilters = new ArrayList<int[]>();
    private boolean udpOnly;

    private JpcapCaptor(DataInputStream in, byte[] globalHeader) throws IOException {
        this.in = in;
        this.globalHeader = globalHeader;
        int magic = readInt(globalHeader, 0, false);
        if (magic == 0xa1b2c3d4) {
            littleEndian = false;
        } else if (magic == 0xd4c3b2a1) {
            littleEndian = true;
        } else {
            throw new IOException("Not a pcap file, magic " + Integer.toHexString(magic));
        }
        linkType = readInt(globalHeader, 20, littleEndian);
    }

    public static JpcapCaptor openFile(String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
        byte[] header = new byte[24];
        try {
            in.readFully(header);
            return new JpcapCaptor(in, header);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /**
     * The optimize argument is ignored here, whereas Jpcap passes it to libpcap's filter compiler.
     * The condition is parsed by hand rather than compiled as a BPF expression, so anything beyond
     * "udp", "port N" and "src" or "dst port N" joined by "and" raises an IOException. For
     * example, "udp and dst port 5004" sets udpOnly and adds the single filter {2, 5004}.
     */
    public void setFilter(String condition, boolean optimize) throws IOException {
        udpOnly = false;
        portFilters.clear();
        String[] tokens = condition.trim().toLowerCase().split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            String t = tokens[i];
            if (t.equals("and") || t.isEmpty()) {
                continue;
            } else if (t.equals("udp")) {
                udpOnly = true;
            } else if ((t.equals("src") || t.equals("dst")) && i + 2 < tokens.length && tokens[i + 1].equals("port")) {
                portFilters.add(new int[]{t.equals("src") ? 1 : 2, parsePort(tokens[i + 2])});
                i += 2;
            } else if (t.equals("port") && i + 1 < tokens.length) {
                portFilters.add(new int[]{0, parsePort(tokens[i + 1])});
                i += 1;
            } else {
                throw new IOException("Unsupported filter: " + condition);
            }
        }
    }

    private static int parsePort(String s) throws IOException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IOException("Bad port in filter: " + s);
        }
    }

    /**
     * @return the next packet that passes the filter, or Packet.EOF at the end of the file
     */
    public Packet getPacket() {
        try {
            while (true) {
                byte[] recordHeader = new byte[16];
                try {
                    in.readFully(recordHeader);
                } catch (EOFException e) {
                    return Packet.EOF;
                }
                long sec = readInt(recordHeader, 0, littleEndian) & 0xffffffffL;
                long usec = readInt(recordHeader, 4, littleEndian) & 0xffffffffL;
                int length = readInt(recordHeader, 8, littleEndian);
                byte[] frame = new byte[length];
                in.readFully(frame);
                Packet packet = decode(sec, usec, frame);
                if (packet != null) {
                    return packet;
                }
            }
        } catch (IOException e) {
            return Packet.EOF;
        }
    }

    private Packet decode(long sec, long usec, byte[] frame) {
        int offset;
        int etherType;
        switch (linkType) {
        case LINK_ETHERNET:
            offset = 14;
            etherType = frame.length >= 14 ? readShort(frame, 12) : -1;
            if (etherType == 0x8100 && frame.length >= 18) {
                etherType = readShort(frame, 16);
                offset = 18;
            }
            break;
        case LINK_LINUX_SLL:
            offset = 16;
            etherType = frame.length >= 16 ? readShort(frame, 14) : -1;
            break;
        case LINK_NULL:
            offset = 4;
            etherType = frame.length > 4 && (frame[4] & 0xf0) == 0x60 ? 0x86dd : 0x0800;
            break;
        case LINK_RAW:
            offset = 0;
            etherType = frame.length > 0 && (frame[0] & 0xf0) == 0x60 ? 0x86dd : 0x0800;
            break;
        default:
            offset = 0;
            etherType = -1;
        }
        if (offset > frame.length) {
            return null;
        }
        int protocol = -1;
        int transport = offset;
        if (etherType == 0x0800 && frame.length >= offset + 20) {
            protocol = frame[offset + 9] & 0xff;
            transport = offset + (frame[offset] & 0x0f) * 4;
        } else if (etherType == 0x86dd && frame.length >= offset + 40) {
            protocol = frame[offset + 6] & 0xff;
            transport = offset + 40;
        }
        boolean udp = protocol == 17 && frame.length >= transport + 8;
        if (udpOnly && !udp) {
            return null;
        }
        if (!portFilters.isEmpty()) {
            if (!udp && protocol != 6) {
                return null;
            }
            int src = readShort(frame, transport);
            int dst = readShort(frame, transport + 2);
            for (int[] f : portFilters) {
                boolean match = (f[0] != 2 && src == f[1]) || (f[0] != 1 && dst == f[1]);
                if (!match) {
                    return null;
                }
            }
        }
        // Every packet that passes comes back as a plain Packet, split at the UDP payload (or at
        // the link header for other traffic). Jpcap instead returns UDPPacket, TCPPacket or
        // another subclass decoded by protocol.
        int dataStart = udp ? transport + 8 : offset;
        byte[] header = new byte[dataStart];
        System.arraycopy(frame, 0, header, 0, dataStart);
        byte[] data = new byte[frame.length - dataStart];
        System.arraycopy(frame, dataStart, data, 0, data.length);
        return new Packet(sec, usec, header, data);
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int readShort(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    private static int readInt(byte[] b, int off, boolean littleEndian) {
        if (littleEndian) {
            return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
        }
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }
}
