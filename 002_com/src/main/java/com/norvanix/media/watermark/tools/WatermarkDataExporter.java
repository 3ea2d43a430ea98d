/*
 * TestNG method that turns a WAV file into Java source files holding its sample bytes. AudioSystem
 * parses the WAV header, and the loop reads up to 8000 bytes at a time. It writes each block as a
 * class AudioWatermarkPCM16DataPartN with a byte array field PCM16, with N counting up from 1.
 * Paths are resolved through Utils.getFullPath.
 */
package com.norvanix.media.watermark.tools;

import com.norvanix.server.commons.util.Utils;

import java.io.File;
import java.io.FileOutputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.testng.annotations.Test;

/**
 * Convert watermark wav file to Java class
 *
 */
public class WatermarkDataExporter {

    @Test
    public void exportPcmData() {
        try {
            AudioInputStream inputStream =
                    AudioSystem.getAudioInputStream(new File(Utils.getFullPath("tools/data/watermark.wav")));

            int i = 1;
            // The loop stops when available() reports nothing left, so the last part may hold
            // fewer than 8000 bytes.
            while (inputStream.available() > 0) {
                FileOutputStream fileOutputStream =
                        new FileOutputStream(new File(Utils.getFullPath("../norvanix/src/com/norvanix/media/watermark/audio/AudioWatermarkPCM16DataPart" + i + ".java")));
                fileOutputStream.write("package com.norvanix.media.watermark.audio;\n\n".getBytes());
                fileOutputStream.write(("public class AudioWatermarkPCM16DataPart" + i + " {\n").getBytes());
                fileOutputStream.write("\tpublic static byte[] PCM16 = new byte[]{".getBytes());
                byte[] buffer = new byte[8000];
                // read may return fewer bytes than the buffer holds, so only the first r bytes are
                // written.
                int r = inputStream.read(buffer);
                for (int f = 0; f < r; f++) {
                    // Bytes are written as signed decimal literals from -128 to 127, separated by
                    // commas with none after the last.
                    fileOutputStream.write((buffer[f] + "").getBytes());
                    if (f < r - 1) {
                        fileOutputStream.write(",".getBytes());
                    }
                }
                fileOutputStream.write("};\n}".getBytes());
                fileOutputStream.close();
                i++;
            }

        } catch (Throwable th) {
            // Any failure is printed and swallowed, so the test itself never fails.
            th.printStackTrace();
        }
    }
}
