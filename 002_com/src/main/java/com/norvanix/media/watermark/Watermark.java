package com.norvanix.media.watermark;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.overlay.watermark.DecoderProvider;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.sdk.config.Config;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A watermark picture from a file (PNG or another picture format the decoder reads), decoded once
 * per frame size and drawn over video frames. Without a file name it is the built-in base picture
 * of BasePictureCache.
 */
public class Watermark implements DecoderProvider {

    private static final Logger log = LoggerFactory.getLogger(Watermark.class);

    private final String filename;
    private byte[] pictureData;
    /**
     * Keyed by resolution; one decoded picture per frame size, kept until close.
     */
    private final Map<DecoderVideoResolution, DecoderResult> cache = new HashMap<DecoderVideoResolution, DecoderResult>();

    public Watermark(String filename) {
        this.filename = filename;
    }

    /**
     * Reads the picture file if it is not read yet.
     *
     * @return true when the picture is available
     */
    public synchronized boolean ensureLoaded() {
        // With no file name there is nothing to read, because the picture comes from
        // BasePictureCache.
        if (Strings.isNullOrEmpty(filename) || pictureData != null) {
            return true;
        }
        try {
            pictureData = Files.readAllBytes(Paths.get(Config.getFullPath(filename)));
            return true;
        } catch (IOException e) {
            log.error("Can not read watermark " + filename, e);
            // pictureData stays null, so the next call tries to read the file again.
            return false;
        }
    }

    /**
     * The picture at this size, shared; null when it can not be decoded.
     */
    private synchronized DecoderResult load(DecoderVideoResolution resolution) {
        DecoderResult picture = cache.get(resolution);
        // A cached picture is returned without touching the file; when the file can not be read
        // the result is null.
        if (picture != null || !ensureLoaded() || pictureData == null) {
            return picture;
        }
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("PNG", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        try {
            decoder.setVideoResolution(resolution);
            picture = decoder.decode(pictureData, 3000, 3000, 0, 0, FrameType.videoFrameKey);
            if (picture != null) {
                // The key is cloned so that a caller changing its resolution object later does not
                // change the map key.
                cache.put(resolution.clone(), picture);
            }
        } catch (TranscoderException | CloneNotSupportedException e) {
            log.error("Can not decode watermark " + filename + " at " + resolution, e);
        } finally {
            // A fresh decoder is made for each size and closed on every path, including decode
            // failure.
            decoder.close();
        }
        return picture;
    }

    /**
     * A copy of the picture at this size, which the caller may change.
     */
    public DecoderResult getCopy(DecoderVideoResolution resolution) {
        if (Strings.isNullOrEmpty(filename)) {
            return BasePictureCache.getInstance().getBaseCopy(resolution);
        }
        DecoderResult picture = load(resolution);
        // The cached picture is shared, so callers get a clone and their changes never reach the
        // cache.
        return picture == null ? null : picture.clone();
    }

    /**
     * A frame of this size that shows the watermark.
     */
    public DecoderResult getWatermarkedCopy(DecoderVideoResolution resolution) {
        return getCopy(resolution);
    }

    @Override
    public DecoderResult decode(DecoderVideoResolution resolution) {
        return getCopy(resolution);
    }

    /**
     * Draws the picture over the frame, at the frame's size; dark picture pixels are left out so
     * the frame shows through.
     */
    public void apply(DecoderResult frame) {
        if (Strings.isNullOrEmpty(filename)) {
            BasePictureCache.getInstance().applyBase(frame);
            return;
        }
        // Loaded at the frame's own size so that picture and frame coordinates line up pixel for
        // pixel.
        DecoderResult picture = load(new DecoderVideoResolution(frame.getWidth(), frame.getHeight()));
        if (picture == null) {
            return;
        }
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                byte[] pixel = picture.readPixel(x, y);
                // Pixels whose first component is below 90 are skipped.
                if ((pixel[0] & 0xff) >= 90) {
                    frame.writePixel(x, y, pixel);
                }
            }
        }
    }

    /**
     * Releases the decoded pictures.
     */
    public synchronized void close() {
        // Releases only the references the cache holds; a later load decodes again.
        for (DecoderResult picture : cache.values()) {
            picture.decrementRef();
        }
        cache.clear();
    }
}
