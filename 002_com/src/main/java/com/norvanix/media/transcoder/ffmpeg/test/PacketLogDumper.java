package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Console app for parsing buffer logs
 * log file format:
 * [HEADER][INFO BLOCK][PACKETDATA1]..PACKETDATAn
 */
public class PacketLogDumper {

    /**
     * Reads records for as long as each one starts with the marker value; each record is a frame
     * number, a timestamp, a sync time and a payload size as longs, then the payload bytes.
     */
    private static void dumpPackets(RandomAccessFile reader) throws IOException {

        long num, ts, cts, size;
        // Stops at the end of the file; a record cut short raises EOFException, which main
        // reports as a parse error.
        while (reader.getFilePointer() + 8 <= reader.length() && reader.readLong() == 5136845061165618l) {
            //Read frame num
            num = reader.readLong();
            //Read timestamp
            ts = reader.readLong();
            //Read syncTime
            cts = reader.readLong();
            //Read payload size
            size = reader.readLong();
            // The size is cast to int, so a size above Integer.MAX_VALUE wraps around; read may
            // also fill fewer bytes than the size.
            byte[] data = new byte[(int) size];
            reader.read(data);
            System.out.println(String.format("Packet num %d, timestamp %d, sync time %d, buffer size %d", num, ts, cts, size));
            System.out.println("----------------------Data---------------------------");
            System.out.println(HexUtil.toHex(data));
            System.out.println("----------------------Data---------------------------");
        }
    }
    /**
     * @param args - path to buffer log
     */
    public static void main(String[] args) {
        if (args.length < 1){
            System.out.println("Specify log file name");
            return;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(args[0], "r");
            //Header holds the offset of the older packets
            raf.seek(0);
            // The first long gives the offset of the oldest packets; zero means they start right
            // after the header.
            long oldStartPos = raf.readLong();
            boolean hasOld = oldStartPos > 0;
            // Skips the eight-byte header: the offset counts from the start of the packet area.
            raf.seek(oldStartPos + 8);
            dumpPackets(raf);
            //Then read from the start of the packet area if the offset is non-zero
            if (hasOld) {
                // When older packets exist, the newer packets from the start of the area are
                // dumped after them, so output is in order from oldest to newest.
                raf.seek(8);
                dumpPackets(raf);
            }
        } catch (IOException e) {
            System.err.println("Can not parse file: " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }
}
