/*
 * Shared base for AVC-family depacketizers. Each packet's bytes are optionally dumped, then turned
 * into a frame by the subclass's parseFrame and passed through the subclass-supplied reorder
 * buffer. The frames that buffer releases are queued by timestamp. Consumers call getDepacketizer
 * to take the oldest queued frame, which keeps queueThreshold frames in reserve. reset only closes
 * the dump writer.
 */
package com.norvanix.media.rtp.depacketizer.avc;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.RtpDepacketizer;
import com.norvanix.media.normalizer.Normalizer;
import com.norvanix.media.utils.dump.DataSink;
import com.norvanix.media.utils.dump.LengthPrefixedWriter;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.util.TreeMap;

import org.slf4j.Logger;

public abstract class AvcDepacketizer extends RtpDepacketizer {
    private static final String LOGGER_NAME = "AVCDepacketizer";
    protected Normalizer reorderBuffer;
    /**
     * Keyed by frame timestamp, so polling yields frames in timestamp order; a later frame whose
     * timestamp is already queued is dropped.
     */
    protected TreeMap<Long, AbstractDepacketizer> frames = new TreeMap<>();
    protected Logger log;
    protected int queueThreshold = 1;
    private DataSink dumper;

    AvcDepacketizer(MediaClient client) {
        super(client);
        // The logger is set before initDumper because a failed dump setup is reported through it.
        log = client.getWCSClient().getLogger(LOGGER_NAME);
        initDumper(client);
    }

    private void initDumper(MediaClient client) {
        if (Settings.RTMP_DUMP_INCOMING_VIDEO.getValue()) {
            try {
                // Each client dumps to its own file, named after its client id with an .avc
                // suffix, under the dump directory; any failure leaves dumping off.
                dumper = new LengthPrefixedWriter(client
                        , Config.getFullPath(Settings.RTMP_DUMP_DIR.getValue() + "/"
                                        + client.getWCSClient().getClient().getClientId() + ".avc"));
            } catch (Exception e) {
                log.error("Failed to initialize RTMP dumper: " + e.getMessage());
                dumper = null;
            }
        }
    }

    @Override
    public void addPacket(RtpPacket packet) {
        byte[] data = packet.getBytes();
        long timestamp = packet.getTimestamp();
        // The packet's sync time is what gets passed to parseFrame as the sequence number.
        long seqNum = packet.getSyncTime();

        if (data == null || data.length == 0) {
            log.warn("Null data received, ts " + timestamp);
            return;
        }
        if (dumper != null) {
            dumper.write(data);
        }
        if (log.isDebugEnabled()) {
            log.debug("Depacketize data length " + data.length);
        }
        AbstractDepacketizer frame = parseFrame(data, timestamp, seqNum);
        if (frame != null) {
            reorderBuffer.process(frame);
            // Drains every frame the reorder buffer is ready to release, not just the one that was
            // processed.
            while ((frame = reorderBuffer.pollFrame()) != null) {
                if (!frames.containsKey(frame.getTimestamp())) {
                    frames.put(frame.getTimestamp(), frame);
                }
            }
        }
    }

    @Override
    public AbstractDepacketizer getDepacketizer() {
        // returns the oldest frame only while more than queueThreshold frames are queued
        if (frames.size() > queueThreshold) {
            // With the default threshold of 1, a frame is returned only once a second one is
            // queued, so the newest frame stays queued.
            return frames.pollFirstEntry().getValue();
        }
        return null;
    }

    abstract AbstractDepacketizer parseFrame(byte[] data, long timestamp, long seqNum);

    @Override
    public void reset() {
        if (dumper != null) {
            try {
                dumper.close();
                // The field is cleared only after a successful close.
                dumper = null;
            } catch (IOException e) {
                log.warn("Failed to close avc dumper: " + e.getMessage());
            }
        }
    }
}
