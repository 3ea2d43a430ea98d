/*
 * Smoke test that scales a 320x240 frame from the frame factory to 640x480 and writes the result
 * as a PNG, with no assertions.
 */
package com.norvanix.media.transcoder.scaler;

import com.norvanix.media.frame.factory.FrameFactory;
import com.norvanix.media.mixer.video.VideoFrameWriter;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;

import org.junit.Test;

public class ScalerTest {

    @Test
    public void main() {
        VideoFrameWriter vfw = new VideoFrameWriter("");
        Scaler sc = new Scaler();
        DecoderResult img = FrameFactory.getInstance().createFrame(new DecoderVideoResolution(320, 240));
        DecoderResult scaled = sc.scale(img, 640, 480);
        vfw.writePng(scaled, "out0");
        System.out.println("SCALED");
        vfw.close();
        // Both frames are reference counted, so each is released once writing is done.
        img.decrementRef();
        scaled.decrementRef();
    }
}
