/*
 * Encodes each frame passed to dump with a PNG encoder and writes the first data plane of the
 * result to a file named by a running counter, so successive calls produce 0.png, 1.png and so on
 * in one fixed directory; close releases the encoder and belongs after the last dump.
 */
package com.norvanix.media.mixer.video;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FramePngDumper {
    private final FFEncoder encoder;
    private long frameIndex = 0;

    public FramePngDumper() {
        // PNG encoder on a 1/90000 time base; the remaining arguments are passed through as given.
        final EncoderConfig config = new EncoderConfig("PNG", new AVRational(1, 90000), 0, 0, true, true, true);
        encoder = FFCodecFactory.createEncoder(config);
    }

    public void dump(DecoderResult frame) {
        try {
            TranscoderResult encoded = encoder.encode(frame);
            OutputStream os = Files.newOutputStream(Paths.get("/home/developer/Private/work/WCS/test/" + frameIndex + ".png"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // The counter advances as soon as the file is opened and before the write, so a failed
            // write still uses up its index.
            frameIndex++;
            os.write(encoded.data[0]);
            os.close();
        } catch (TranscoderException e) {
            // Encoding and file errors are printed and swallowed, so the caller never sees a
            // failure and that frame is skipped.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        encoder.close();
    }
}
