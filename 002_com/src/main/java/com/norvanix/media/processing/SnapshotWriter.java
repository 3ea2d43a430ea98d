/*
 * Saves decoded video frames of one video session as numbered PNG files. Calls are thinned by a
 * counter: with auto rate N only every Nth frame is written, and 0 writes each one. Files go into
 * a directory named after the session id or the stream name. Numbering starts from the highest
 * numeric PNG index already there, and files older than the retention window are deleted as new
 * ones are written.
 */
package com.norvanix.media.processing;

import com.norvanix.media.distributor3.EncodeRetrier;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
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

public class SnapshotWriter {
    private final static String PNG_EXTENSION = ".png";
    private final static String LOGGER_NAME = "SnapshotFileWriter";
    private final static String STREAM_NAME_KEY = "streamName";
    private final Logger logger;
    private FFEncoder encoder;
    private EncodeRetrier frameEncoder;
    /**
     * Counts calls to shouldCapture and is advanced there only when autoRate is nonzero.
     */
    private int frameCounter = 1;
    private int snapshotIndex = 1;
    private int autoRate = Settings.SNAPSHOT_AUTO_RATE.getValue();
    /**
     * One more than the setting. With setting 3, writing file 4 deletes file 1, so 3 files stay;
     * setting -1 gives 0 and turns deletion off.
     */
    private int retention = Settings.SNAPSHOT_AUTO_RETENTION.getValue() + 1;
    private String directory;
    private VideoSession source;

    public SnapshotWriter(MediaClient client, VideoSession source) {
        this.logger = client.getWCSClient().getLogger(LOGGER_NAME);
        this.source = source;
        initialize();
    }

    private void initialize() {
        encoder = FFCodecFactory.createEncoder(new EncoderConfig("PNG", new AVRational(1,90000), 0, 0, true, true, true));
        frameEncoder = new EncodeRetrier(encoder);
        String directoryKey = source.getId();
        // In stream-name mode a SIP call's stream name takes priority over the media stream's
        // name; otherwise the session id is used, and either is sanitised before it goes into the
        // path.
        if (Settings.SNAPSHOT_AUTO_NAMING.getValue().equals(STREAM_NAME_KEY)) {
            final String streamName;
            if (source.getMediaSession().getSipCall() != null) {
                streamName = source.getMediaSession().getSipCall().getStreamName();
            } else {
                streamName = source.getMediaSession().getStream().getName();
            }
            directoryKey = streamName;
        }

        directoryKey = FileNameUtils.sanitize(directoryKey);

        directory = Settings.SNAPSHOT_AUTO_DIR.getValue() + "/" + directoryKey + "/";
        try {
            Path pathToDir = Paths.get(directory);
            if (Files.exists(pathToDir)) {
                // snapshotIndex takes the highest index found in the existing directory, or 1.
                snapshotIndex = findLastIndex(pathToDir);
            }
            Files.createDirectories(pathToDir);
        } catch (Exception e) {
            logger.error("Error while deleting directory: " + directory);
        }
    }

    public void saveSnapshot(DecoderResult frame) {
        if(!shouldCapture()) {
            return;
        }
        // The index is consumed before encoding, so a failed encode leaves a gap in the numbering.
        String filename = snapshotIndex++ + PNG_EXTENSION;
        Path path = Paths.get(directory + filename);
        try {
            TranscoderResult encoded = frameEncoder.encode(frame);
            if(retention > 0 && snapshotIndex > retention) {
                Files.deleteIfExists(Paths.get(directory + (snapshotIndex - retention) + PNG_EXTENSION));
            }
            // createFile throws if the name already exists; that is caught as an IOException and
            // the snapshot is skipped.
            Files.createFile(path);
            Files.write(path, encoded.data[0]);
        } catch (IOException e) {
            logger.error("Error while saving snapshot: " + path.toString(), e);
        } catch (TranscoderException e) {
            logger.warn("Error while encoding snapshot", e);
        }
    }

    private int findLastIndex(Path path) throws IOException {
        // Walks subdirectories too. Non-numeric or non-PNG names count as 1. The stream is closed
        // when the search ends.
        try (Stream<Path> files = Files.walk(path)) {
        // Example: "12.png" gives 12, "7.x.png" is cut at the first dot and gives 7, and "a.png"
        // logs a warning and gives 1.
        return files.filter(Files::isRegularFile).map(file -> {
            String fileName = file.getFileName().toString();
            int index = 1;
            if(fileName.endsWith(PNG_EXTENSION)) {
                fileName = fileName.substring(0, fileName.indexOf('.'));
                try {
                    index = Integer.parseInt(fileName);
                } catch (NumberFormatException e) {
                    logger.warn("Bad fileName: " + fileName);
                }
            }
            return index;
        }).max(Comparator.<Integer>naturalOrder()).orElse(1);
        }
    }

    private boolean shouldCapture() {
        // Example with autoRate 5: calls 1 to 4 return false and call 5 returns true; with
        // autoRate 0 the short circuit leaves the counter untouched.
        return autoRate == 0 || frameCounter++ % autoRate == 0;
    }

    public void close() {
        if(encoder != null) {
            encoder.close();
        }
    }

}
