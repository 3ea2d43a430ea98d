/*
 * Scales a cached 320x240 base picture to 640x480 with the native Scaler, writes the result out
 * through a PNG dumper, and then releases the references to both frames.
 */
package com.norvanix.media.transcoder.scaler;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.mixer.video.FramePngDumper;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;

import org.junit.Test;

public class ScalerTest {

    @Test
    public void main() {
        FramePngDumper dumper = new FramePngDumper();
        Scaler scaler = new Scaler();

        DecoderResult input = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(320, 240));
        // The DecoderResult is passed where a YUVFrame is expected, so the scaler reads its buffer
        // and its 320x240 size.
        DecoderResult output = scaler.scale(input, 640, 480);

        dumper.dump(output);
        System.out.println("SCALED");
        dumper.close();
        // Scaling returns a separate result, so the input and the output each release their own
        // reference.
        input.decrementRef();
        output.decrementRef();
    }
}
