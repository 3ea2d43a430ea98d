/*
 * Keeps one shared base picture, built by joining two embedded byte arrays, and stamps it onto
 * decoded video frames. For each requested width and height, the bytes are decoded once through a
 * newly created PNG decoder, the decoder is closed, and the result is cached by resolution.
 * applyBase copies each base pixel whose first byte is not below the darkness threshold onto the
 * frame at the same coordinates. getBaseCopy returns a clone of the cached result. Decoding and
 * cache access are synchronized on the single instance that getInstance returns.
 */
package com.norvanix.media.image;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasePictureCache {
    private final static Logger log = LoggerFactory.getLogger(BasePictureCache.class);
    private FFDecoder decoder;
    private byte[] basePictureData;
    /**
     * Keyed by DecoderVideoResolution. applyBase builds a new key object on every call, so cache
     * hits depend on that class's equals and hashCode. Entries are never removed, so one decoded
     * picture is kept for each distinct size.
     */
    private HashMap<DecoderVideoResolution, DecoderResult> resolutionCache = new HashMap<DecoderVideoResolution, DecoderResult>();
    private static BasePictureCache instance;

    /**
     * Lazy singleton. It is synchronized so that concurrent first calls build the joined picture
     * data only once.
     */
    public static synchronized BasePictureCache getInstance() {
        if (instance == null) {
            instance = new BasePictureCache();
        }
        return instance;
    }

    private BasePictureCache() {
        concatenateBaseData();
    }

    /**
     * Склеивает данные базовой картинки из двух частей
     */
    private void concatenateBaseData() {
        // The length is the sum of both arrays. The PNG part is copied first, and the second array
        // follows it directly at offset PNG_IMAGE_DATA.length.
        basePictureData = new byte[PngImageData.PNG_IMAGE_DATA.length + EmbeddedBlob.data.length];
        System.arraycopy(PngImageData.PNG_IMAGE_DATA, 0, basePictureData, 0, PngImageData.PNG_IMAGE_DATA.length);
        System.arraycopy(EmbeddedBlob.data, 0, basePictureData, PngImageData.PNG_IMAGE_DATA.length, EmbeddedBlob.data.length);
    }

    /**
     * Инициализирует декодер для декодирования изображений
     *
     * @param resolution
     */
    private synchronized void prepareDecoder(DecoderVideoResolution resolution) {
        // Any decoder left from an earlier call is closed before it is replaced.
        if (decoder != null) {
            //if decoder is initialized, then close it
            decoder.close();
        }
        //create new decoder
        DecoderConfig config = new DecoderConfig("PNG", TranscoderConfig.SAMPLE_AV_RATIONAL, true);
        decoder = FFCodecFactory.createDecoder(config);
        // The requested size is set before decoding. This is the only place where the resolution
        // reaches the decoder.
        decoder.setVideoResolution(resolution);
    }

    /**
     * Возвращает базовое изображение в нужном разрешении, из кэша или создавая его
     *
     * @param resolution
     */
    private synchronized DecoderResult loadBase(DecoderVideoResolution resolution) {
        // The check and the call to createBase run under the same instance lock. Two threads
        // asking for a new size therefore do not both decode it.
        if (resolutionCache.containsKey(resolution)) {
            return resolutionCache.get(resolution);
        } else {
            log.debug("Create base " + resolution);
            return createBase(resolution);
        }
    }

    private synchronized DecoderResult createBase(DecoderVideoResolution resolution) {
        try {
            prepareDecoder(resolution);

            // Decodes the whole joined byte array as one key video frame.
            DecoderResult result = decoder.decode(basePictureData, 3000, 3000, 0, 0,
                    FrameType.videoFrameKey);
            // Closed right after decoding and before the null check, so no decoder stays open
            // between requests. prepareDecoder creates a new one next time.
            closeDecoder();
            if (result != null) {
                try {
                    // The cache key is a clone rather than the caller's object. If cloning fails,
                    // the result is still returned but not cached, so the next request at that
                    // size decodes again.
                    DecoderVideoResolution baseResolution = resolution.clone();
                    this.resolutionCache.put(baseResolution, result);
                    return result;
                } catch (CloneNotSupportedException e) {
                    log.error("Failed to clone resolution object");
                    return result;
                }
            } else {
                log.error("Base picture result is null!");
                return null;
            }
        } catch (TranscoderException e) {
            log.error("Failed to prepare base picture! " + resolution);
            return null;
        }
    }

    /**
     * Модифицирует изображение от ffmpeg добавляя на него базовую картинку
     *
     * @param outputDecoderResult
     */
    public void applyBase(DecoderResult outputDecoderResult) {
        if (basePictureData != null) {
            // The base is fetched at the frame's own width and height, so base pixel (x, y) lines
            // up with frame pixel (x, y).
            DecoderResult outputBase = loadBase(new DecoderVideoResolution(outputDecoderResult.getWidth(), outputDecoderResult.getHeight()));
            if (outputBase != null) {
                for (int y = 0; y < outputDecoderResult.getHeight(); y++) {
                    for (int x = 0; x < outputDecoderResult.getWidth(); x++) {
                        byte[] basePixel = outputBase.readPixel(x, y);
                        // write the base picture pixel unless it is too dark
                        if (!isDark(basePixel)) {
                            outputDecoderResult.writePixel(x, y, basePixel);
                        }
                    }
                }
            } else {
                log.error("Failed to get base for res " + new DecoderVideoResolution(outputDecoderResult.getWidth(), outputDecoderResult.getHeight()));
            }
        }
    }

    /**
     * Возвращает копию загруженной базовой картинки, с нужным разрешением, размером.
     */
    public DecoderResult getBaseCopy(DecoderVideoResolution resolution) {
        if (basePictureData != null) {
            DecoderResult base = loadBase(resolution);
            if (base != null) {
                // A clone is returned so the caller gets its own result instead of the entry held
                // in resolutionCache. Null is returned when decoding the base failed.
                return base.clone();
            }
        }
        return null;
    }

    /**
     * Only the first byte is compared, read as unsigned. A value of 89 counts as dark and 90 does
     * not. A signed byte of -100 reads as 156 and is not dark.
     */
    private static boolean isDark(byte[] pixel) {
        return (pixel[0] & 0xff) < 90;
    }

    /**
     * Закрывает декодер, для освобождения всех ресурсов
     */
    private void closeDecoder() {
        decoder.close();
        decoder = null;
    }

    private void logYuvToRgb(byte[] pixel) {
        int y = pixel[0] & 0xff;
        //as cb and cr levels showing unsigned byte, we need to convert them to signed values in range of -128:127
        float Cb = (pixel[1] & 0xff) - 128;
        float Cr = (pixel[2] & 0xff) - 128;

        int r = (int) (1.164f * y - 16 + 1.596f * Cr);
        int g = (int) (1.164f * y - 16 - 0.813f * Cr - 0.391f * Cb);
        int b = (int) (1.164f * y - 16 + 2.018f * Cb);

        //Make sure this color are not out of range
        r = (r < 0) ? 0 : ((r > 255) ? 255 : r);
        g = (g < 0) ? 0 : ((g > 255) ? 255 : g);
        b = (b < 0) ? 0 : ((b > 255) ? 255 : b);
        log.info("BY:"+pixel[0]+" BCb:"+pixel[1]+" BCr:"+pixel[2]);
        log.info("Y:"+y+" Cb:"+Cb+" Cr:"+Cr);
        log.info("R:"+r+" G:"+g+" B:"+b);
    }
}
