/*
 * Checks that ByteResampleBuffer emits chunks of one fixed size for many input and output rate
 * pairs. Each row holds the input rate, the output rate and the expected chunk size, which is
 * compared with half the chunk's byte length. runFrames makes 100 writes and drains every
 * available chunk after each one.
 */
package com.norvanix.media.audio.encoder.test;

import com.norvanix.media.audio.encoder.ByteResampleBuffer;

import org.junit.Test;

public class ResampleFrameSizeTest {

    int[][] rateTable = {
            {8000, 11025, 1280},
            {8000, 22050, 1120},
            {8000, 44100, 1040},

            {11025, 8000, 1323},
            {11025, 16000, 1323},
            {11025, 32000, 1323},
            {11025, 48000, 1029},

            {16000, 11025, 1280},
            {16000, 22050, 1280},
            {16000, 44100, 1120},

            {22050, 8000, 1323},
            {22050, 16000, 1323},
            {22050, 32000, 1323},
            {22050, 48000, 1029},

            {32000, 11025, 1280},
            {32000, 22050, 1280},
            {32000, 44100, 1280},

            {44100, 8000, 1323},
            {44100, 16000, 1323},
            {44100, 32000, 1323},
            {44100, 48000, 1029},

            {48000, 8000, 1026},
            {48000, 11025, 1280},
            {48000, 16000, 1026},
            {48000, 22050, 1280},
            {48000, 32000, 1026},
            {48000, 44100, 1120},
    };

    int[][] smallRateTable = {
            {8000, 11025, 320},
            {16000, 11025, 640},
            {22050, 11025, 442},
            {22050, 48000, 1029},
            {32000, 11025, 1280},
            {44100, 11025, 884},
            {44100, 48000, 1029},
            {48000, 11025, 1280},
    };

    @Test
    public void testResampleFrames() {
        for (int[] table : rateTable) {
            ByteResampleBuffer buffer = new ByteResampleBuffer();
            buffer.init(table[0], table[1]);
            runFrames(buffer, table[0], table[2], true);
        }

        for (int[] table : smallRateTable) {
            ByteResampleBuffer buffer = new ByteResampleBuffer();
            buffer.init(table[0], table[1]);
            runFrames(buffer, table[0], table[2], false);
        }
    }

    private void runFrames(ByteResampleBuffer buffer, int sampleRate, int frameSize, boolean resample) {
        byte[] buf = null;
        if (resample) {
            // The first table writes 2048-byte blocks. The second writes rate*20*2/1000 bytes per
            // block; for example, 22050 gives 882.
            buf = new byte[2048];
        } else {
            buf = new byte[sampleRate*20*2/1000];
        }
        for (int i = 0; i < 100; i++) {
            buffer.write(buf, 1);
            byte[] chunk = buffer.read();
            while (chunk != null) {
                // This is a plain assert, so the size check only fires when the JVM runs with
                // assertions enabled (-ea).
                assert chunk.length / 2 == frameSize;
                chunk = buffer.read();
            }
        }
    }
}
