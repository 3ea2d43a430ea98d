/*
 * Reads a background image file into raw bytes at construction. The first time a frame needs it,
 * those bytes are decoded as PNG at that frame's size and the decoded picture is cached.
 * applyBackground then copies the cached picture's bytes into each frame buffer it is given.
 * Decoding uses a short-lived decoder that is created and closed around a single decode call, and
 * release drops the reference held on the cached picture.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.util.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores and manages mixer background image for video mixer
 */
public class BackgroundPicture {

    private static final Logger log = LoggerFactory.getLogger(BackgroundPicture.class);

    private FFDecoder decoder;
    /**
     * Raw file contents; stays null when no path was given or reading failed, which makes
     * applyBackground a no-op.
     */
    private byte[] backgroundBytes;

    // Base picture decoded from the background file
    private DecoderResult baseResult;
    // Resolution of decoded image
    private DecoderVideoResolution resolution;

    private final MixerConfig config;

    /**
     * A non-null presentation path wins; config is read only when presentation is null.
     */
    public BackgroundPicture(String presentation, MixerConfig config) {
        this.config = config;

        if (presentation != null) {
            loadBackgroundFile(presentation);
        } else {
            loadBackgroundFile(config.getBackground());
        }
    }

    private void loadBackgroundFile(String path) {
        if (path == null) {
            return;
        }
        try {
            String location = null;
            // Absolute paths are used as given; relative ones resolve under the conf directory.
            if (path.startsWith("/")) {
                location = path;
            } else {
                location = Utils.getFullPath("conf/" + path);
            }
            baseResult = null;
            log.info("Mixer background file path - " + location);
            backgroundBytes = Files.readAllBytes(Paths.get(location));
        } catch (IOException e) {
            log.warn("Can't read custom mixer background file");
        }
    }


    /**
     * Closes any decoder left from before and builds a fresh PNG decoder set to the target
     * resolution.
     */
    private synchronized void initDecoder(DecoderVideoResolution resolution) {
        if (decoder != null) {
            decoder.close();
        }
        this.decoder = FFCodecFactory.createDecoder(new DecoderConfig(
                "PNG", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        this.decoder.setVideoResolution(resolution);
    }

    /**
     * Get the cached base picture, decoding it for the given resolution if not done yet
     *
     * @param resolution resolution to decode the background with
     * @return decoded base picture, or null if decoding failed
     */
    private synchronized DecoderResult getBaseResult(DecoderVideoResolution resolution) {
        if (baseResult != null) {
            return baseResult;
        }
        return decodeBase(resolution);
    }

    /**
     * Decodes the whole file as one key frame and closes the decoder straight after. A null or
     * failed result leaves baseResult null, so the next frame tries decoding again.
     */
    private synchronized DecoderResult decodeBase(DecoderVideoResolution resolution) {
        try {
            log.debug("Create base " + resolution);
            initDecoder(resolution);
            DecoderResult result = decoder.decode(backgroundBytes, 3000L, 3000L, 0, 0, FrameType.videoFrameKey);

            closeDecoder();

            if (result != null) {
                baseResult = result;
                return baseResult;
            } else {
                log.error("Base picture result is null!");
                return null;
            }
        } catch (TranscoderException e) {
            log.error("Failed to prepare base picture! " + resolution);
            return null;
        }
    }

    public void applyBackground(DecoderResult result) {
        if (backgroundBytes == null) {
            return;
        }
        // The size is taken from the first frame seen and kept for the life of this object.
        if (resolution == null) {
            resolution = new DecoderVideoResolution(result.getWidth(), result.getHeight());
        }
        DecoderResult baseRes = getBaseResult(resolution);
        if (baseRes != null) {

            // Positions are saved and restored around the bulk put so that neither buffer's
            // position changes. The base's remaining bytes are written starting at the frame's
            // current position.
            int pos = result.data.position();
            int basePos = baseRes.data.position();
            result.data.put(baseRes.data);
            result.data.position(pos);
            baseRes.data.position(basePos);
        }
    }

    /**
     * Releases the reference on the cached picture, if one was decoded.
     */
    public void release() {
        if (baseResult != null) {
            baseResult.decrementRef();
        }
    }

    private void closeDecoder() {
        decoder.close();
        decoder = null;
    }
}
