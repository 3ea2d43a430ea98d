/*
 * Stand-in for jpcap.JpcapWriter of the Jpcap library (not served by Maven Central): it opens a
 * pcap dump file with the link type of the capture it copies from. Only the members the server's
 * tests use.
 */
package jpcap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;

public class JpcapWriter {

    private final OutputStream out;

    private JpcapWriter(OutputStream out) {
        this.out = out;
    }

    public static JpcapWriter openDumpFile(JpcapCaptor captor, String filename) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
        // Header only; Jpcap's writer also has writePacket.
        out.write(captor.globalHeader);
        return new JpcapWriter(out);
    }

    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
