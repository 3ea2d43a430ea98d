package com.norvanix.media.distributor3;

import com.norvanix.media.packetizer.RtpPacketizer;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.codec2.VideoResolution;

/**
 * Encodes the video frame.
 * In case of empty result, retries several times
 * If subsequent video frame has some different resolution, resets retries
 */
public class EncodeRetrier {
    private FFEncoder encoder;
    private int retries = 0;
    /**
     * Starts at 0x0, so the first real frame counts as a resolution change and resets retries.
     */
    private VideoResolution lastResolution = new VideoResolution(0, 0);

    private static final int MAX_ATTEMPTS = 3;

    public EncodeRetrier(FFEncoder encoder) {
        this.encoder = encoder;
    }

    /**
     * Encodes at most MAX_ATTEMPTS times. Each empty result raises the lifetime retries counter,
     * so later calls to encode repeat this more times.
     */
    private TranscoderResult encodeWithRetry(DecoderResult input) throws TranscoderException {
        TranscoderResult result = null;
        for (int i = 0; i < EncodeRetrier.MAX_ATTEMPTS; i++) {
            result = encoder.encode(input);
            if (RtpPacketizer.isEmptyResult(result)) {
                retries++;
            } else {
                break;
            }
        }

        return result;
    }

    /**
     * Encodes a video frame
     * @param input
     * @return encoded frame
     * @throws TranscoderException
     */
    public TranscoderResult encode(DecoderResult input) throws TranscoderException {
        TranscoderResult result = null;
        updateResolution(input);

        // Runs up to retries + 1 rounds. For example, with retries = 2 the frame is encoded in up to three
        // rounds of up to three attempts each, stopping at the first non-empty result.
        for (int i = retries; i >= 0; i--) {
            result = encodeWithRetry(input);
            if (!RtpPacketizer.isEmptyResult(result)) {
                break;
            }
        }

        return result;
    }

    /**
     * Checks if frame's resolution is equal to lastResolution.
     * If not, reset retries
     * @param frame
     */
    private void updateResolution(DecoderResult frame) {
        // setSize returning true is taken to mean the size changed, which resets the retry count.
        if (lastResolution.setSize(frame.width, frame.height)) {
            retries = 0;
        }
    }

}
