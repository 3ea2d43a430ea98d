/*
 * Exercises one StreamHolder's video path: a frame with sync time 100 ms is pushed, then frames
 * are polled at three advancing times and the polled counts are printed.
 */
package com.norvanix.media.mixer;

import com.norvanix.media.filter.stub.StubFrame;
import com.norvanix.media.mixer.stream.StreamHolder;
import com.norvanix.media.mixer.stream.VideoFrame;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

import org.junit.Test;

public class MixerTest {
    /**
     * Math.round(1000.0 / 30.0) gives 33, so after the initial 33 ms step the polls happen at 66,
     * 99 and 132 ms, each with tolerance Math.round(16.5) = 17.
     */
    private double frameInterval = Math.round(1000.0 / 30.0);
    private double elapsedTime = 0;
    private StreamHolder mixer;

    @Test
    public void testMixing() {
        MixerClock c = new MixerClock();
        c.start(0L);
        MixerConfig config = new MixerConfig();
        mixer = new StreamHolder(c, 0L, "test", config);

        pushFrame(100L);
        elapsedTime += frameInterval;

        pollAudio();
        pollAudio();
        pollAudio();
    }

    private ArrayList<VideoFrame> pollAudio() {
        elapsedTime += frameInterval;
        ArrayList<VideoFrame> polled = mixer.getVideoStream().pollFrames(Math.round(elapsedTime), Math.round(frameInterval / 2));
        System.out.println("sync " + Math.round(elapsedTime) + " polled " + polled.size());
        return polled;
    }

    private void pushFrame(long syncTime) {
        YUVFrame frame = new StubFrame();
        frame.setSyncTime(syncTime);
        mixer.pushVideo(frame, "test");
    }
}
