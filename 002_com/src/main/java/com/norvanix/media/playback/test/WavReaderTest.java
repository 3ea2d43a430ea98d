/*
 * A JUnit check that opens a fixed WAV path, prints the file object, and reads it in 20 ms chunks
 * until readMillis returns null.
 */
package com.norvanix.media.playback.test;

import com.norvanix.media.vod.audio.WavFile;

import java.io.IOException;

import org.junit.Test;

public class WavReaderTest {

    @Test
    public void readWavFile() throws IOException {
        final WavFile wavFile = new WavFile("F:\\sample.wav");
        System.out.println(wavFile);
        byte[] buffer;
        do  {
            buffer = wavFile.readMillis(20L);
        } while (buffer != null);
    }

}
