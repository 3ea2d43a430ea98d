package com.norvanix.tools.rtsp;

import com.norvanix.tools.rtsp.capture.DataSink;
import com.norvanix.tools.rtsp.pcap.RtspPacketHandler;

import io.pkts.Pcap;

import java.io.IOException;
import java.nio.file.Path;

/**
 * One capture file served by the pcap RTSP server: the RTSP session it holds (responses and
 * interleaved media), read once from the file at the given RTSP port.
 */
public class Source {

    private final Path path;
    private final boolean loop;
    private final RTSPStream stream = new RTSPStream();

    public Source(Path path, int sourcePort, boolean loop) throws IOException {
        this.path = path;
        // loop is only stored and printed here.
        this.loop = loop;
        // The whole capture is read here, so the RTSP stream is complete when the constructor
        // returns.
        Pcap pcap = Pcap.openStream(path.toFile());
        try {
            pcap.loop(new RtspPacketHandler(new DataSink() {
                @Override
                public void onData(Object o, long arrivalTime) {
                    stream.offer(o, arrivalTime);
                }

                @Override
                public void eof() {
                }
            }, sourcePort, true));
        } finally {
            // Also closed when reading fails.
            pcap.close();
        }
    }

    public RTSPStream getStream() {
        return stream;
    }

    @Override
    public String toString() {
        return "Source{" + path + ", stream=" + stream + ", loop=" + loop + "}";
    }
}
