package com.norvanix.media.mixer.streams;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.video.presentation.YuvColorUtils;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

/**
 * Video stream of an input that has no video yet: every poll gives the same frame of the text
 * background colour, so the input keeps its place on the canvas.
 */
public class NullVideoStream extends AbstractMixStream<VideoChunk, VideoChunk> {
    private final VideoChunk blankChunk;

    public NullVideoStream(MixerClock clock, long offset, String id, MixerInput parent, Object lock, String streamName,
                           String displayName, MixerConfig config) {
        super(clock, offset, id, parent, lock);
        // The base picture for the audio-only size is painted over, pixel by pixel, with the text
        // background colour.
        DecoderResult base = BasePictureCache.getInstance().getBaseCopy(
                new DecoderVideoResolution(config.getMixerAudioOnlyWidth(), config.getMixerAudioOnlyHeight()));
        byte[] background = YuvColorUtils.parseRgbToYuv(config.getMixerTextBackgroundColour(), config.getMixerTextBackgroundColour());
        for (int y = 0; y < base.getHeight(); y++) {
            for (int x = 0; x < base.getWidth(); x++) {
                base.writePixel(x, y, background);
            }
        }
        // A sync time of -1 marks a frame with no real time.
        base.setSyncTime(-1);
        YUVFrame frame = base.softClone();
        // This reference belongs to the stream and is released in close().
        frame.incrementRef();
        blankChunk = new VideoChunk(frame, streamName, displayName);
    }

    /**
     * Incoming frames are ignored, the blank frame is used.
     */
    @Override
    public void add(VideoChunk frame) {
    }

    @Override
    public boolean isReady(long time) {
        // Always false, although poll(time) returns the blank frame while the stream runs.
        return false;
    }

    /**
     * @return the blank frame, with a reference that the consumer releases
     */
    @Override
    public ArrayList<VideoChunk> poll(long time) {
        ArrayList<VideoChunk> result = new ArrayList<>(1);
        synchronized (lock) {
            // After close() the list is empty, because the stream's own reference is gone.
            if (running) {
                // Every poll returns the same chunk object and adds one reference for its consumer
                // to release.
                blankChunk.frame.incrementRef();
                result.add(blankChunk);
            }
        }
        return result;
    }

    @Override
    public ArrayList<VideoChunk> poll(long time, long step) {
        return poll(time);
    }

    @Override
    protected void bufferExhausted() {
        // nothing is buffered, so nothing runs out
    }

    @Override
    protected VideoChunk convertToOutput(VideoChunk inputFrame) {
        return inputFrame;
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (running) {
                // Releases the reference taken in the constructor. The running check makes sure
                // this happens once.
                blankChunk.frame.decrementRef();
                super.close();
            }
        }
    }

    @Override
    public String toString() {
        return "NullVideoStream " + super.toString();
    }
}
