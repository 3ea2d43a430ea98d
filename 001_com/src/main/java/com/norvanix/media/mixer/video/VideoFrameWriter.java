/*
 * Encodes decoded frames to PNG through an FFmpeg-backed encoder and writes each one as a file in
 * the given directory. The file is named by the caller, or by a running counter when writeFrame is
 * used.
 */
package com.norvanix.media.mixer.video;

import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class VideoFrameWriter {
    private final FFEncoder encoder;
    private String directory;
    private long frameCount = 0;

    public VideoFrameWriter(String dir) {
        // The PNG encoder uses a 1/90000 time base, the same 90 kHz scale that the video mixer
        // uses for timecodes.
        EncoderConfig config = new EncoderConfig("PNG", new AVRational(1, 90000),0, 0, true, true, true);
        encoder = FFCodecFactory.createEncoder(config);
        directory = dir;
    }

    public void writePng(DecoderResult frame, String fileName) {
        try {
            TranscoderResult encodedResult = null;
            // encode the frame repeatedly, keeping the last non-empty result
            for (int i = 0; i < 10; i++) {
                // Each of the ten passes calls encode until a result with data arrives, and only
                // the result of the last pass is written.
                encodedResult = null;
                while (encodedResult == null || encodedResult.data.length == 0) {
                    encodedResult = encoder.encode(frame);
                }
            }
            fileName += ".png";
            // The path is the directory plus the name with .png appended; an existing file is
            // opened for writing rather than refused.
            OutputStream fos = Files.newOutputStream(Paths.get(directory, fileName), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            frameCount++;
            fos.write(encodedResult.data[0]);
            fos.close();

        } catch (TranscoderException e) {
            // Failures are printed and swallowed, so callers get no signal that the file was not
            // written.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeFrame(DecoderResult frame) {
        writePng(frame, "out" + frameCount);
        frameCount++;
    }

    public void close() {
        encoder.close();
    }
}
