/*
 * Writes periodic PNG snapshots of decoded video frames into one directory per session or stream
 * under the SNAPSHOT_AUTO_DIR setting. The constructor creates a PNG encoder, chooses the
 * directory name from the session id or the stream name, and resumes numbering from the highest
 * PNG number already present. saveSnapshot keeps one frame in every snapshotRate frames, encodes
 * it, writes it as the next numbered file and deletes the file that falls outside the retention
 * window. close releases the encoder.
 */
package com.norvanix.media.processing;

import com.norvanix.media.session.MediaStreamSession;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.FileNameUtils;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class SnapshotFileWriter {

    private static final String PNG_EXTENSION = ".png";
    private static final String LOGGER_NAME = "SnapshotFileWriter";
    private static final String NAMING_STREAM_NAME = "streamName";
    private final Logger logger;
    private FFEncoder encoder;
    /**
     * Counts every frame offered to saveSnapshot, captured or not; shouldCapture reads and
     * advances it.
     */
    private int sampleCounter = 1;
    private int fileIndex = 1;
    private int snapshotRate = Settings.SNAPSHOT_AUTO_RATE.getValue();
    /**
     * One above the setting so the deletion offset in saveSnapshot keeps that many files; with a
     * setting of 3, writing file 4 deletes file 1 and leaves files 2, 3 and 4.
     */
    private int retention = Settings.SNAPSHOT_AUTO_RETENTION.getValue() + 1;
    private String snapshotDir;
    private MediaStreamSession<?> session;

    public SnapshotFileWriter(MediaClient client, MediaStreamSession<?> session) {
        logger = client.getWCSClient().getLogger(LOGGER_NAME);
        this.session = session;
        init();
    }

    private void init() {
        encoder = FFCodecFactory.createEncoder(new EncoderConfig("PNG", new AVRational(1, 90000), 0, 0, true, true, true));
        String name = session.getId();

        // With stream naming, SIP calls use the call's stream name and other sessions use their
        // stream's name.
        if (Settings.SNAPSHOT_AUTO_NAMING.getValue().equals(NAMING_STREAM_NAME)) {
            if (session.getMediaSession().getSipCall() != null) {
                name = session.getMediaSession().getSipCall().getStreamName();
            } else {
                name = session.getMediaSession().getStream().getName();
            }
        }

        // The name is sanitized before it becomes a directory component.
        name = FileNameUtils.sanitize(name);

        snapshotDir = Settings.SNAPSHOT_AUTO_DIR.getValue() + "/" + name + "/";
        try {
            Path path = Paths.get(snapshotDir);
            if (Files.exists(path)) {
                // Numbering resumes from the highest PNG number found in the existing directory.
                fileIndex = findLastIndex(path);
            }
            Files.createDirectories(path);
        } catch (Exception e) {
            logger.error("Error while deleting directory: " + snapshotDir);
        }
    }

    public void saveSnapshot(DecoderResult frame) {
        if (!shouldCapture()) {
            return;
        }

        // The post-increment moves fileIndex past the file being written, and the retention check
        // below relies on that.
        Path path = Paths.get(snapshotDir + fileIndex++ + PNG_EXTENSION);
        try {
            TranscoderResult decoded = encoder.encode(frame);
            // Deletion uses the advanced index; with retention 4, saving file 7 makes fileIndex 8
            // and deletes file 4.
            if (retention > 0 && fileIndex > retention) {
                Files.deleteIfExists(Paths.get(snapshotDir + (fileIndex - retention) + PNG_EXTENSION));
            }
            Files.createFile(path);
            Files.write(path, decoded.data[0]);
        } catch (IOException e) {
            logger.error("Error while saving snapshot: " + path.toString(), e);
        } catch (TranscoderException e) {
            logger.warn("Error while encoding snapshot", e);
        }
    }

    private int findLastIndex(Path basePath) throws IOException {
        // The walk is recursive, so PNG files in subdirectories also count. The stream is
        // closed when the search ends.
        try (Stream<Path> files = Files.walk(basePath)) {
            return files
                .filter(Files::isRegularFile)
                .map(file -> {
                    String name = file.getFileName().toString();
                    if (name.endsWith(PNG_EXTENSION)) {
                        // The number is the text before the first dot, so 12.png gives 12 and a
                        // name such as a.b.png fails parsing and counts as 1.
                        String data = name.substring(0, name.indexOf('.'));
                        try {
                            return Integer.parseInt(data);
                        } catch (NumberFormatException e) {
                            logger.warn("Bad fileName: " + data);
                        }
                    }
                    // Non-PNG files and unparsable names count as 1, which is also the result for
                    // a directory without files.
                    return 1;
                })
                .max(Comparator.naturalOrder()).orElse(1);
        }
    }


    private boolean shouldCapture() {
        // A rate of 0 captures every frame; with a rate of 5 the counter starts at 1, so frames 5,
        // 10, 15 and so on are captured.
        boolean result = snapshotRate == 0 || sampleCounter % snapshotRate == 0;
        sampleCounter++;
        return result;
    }

    public void close() {
        if (encoder != null) {
            encoder.close();
        }
    }

}
