/*
 * Writes a WAV header to a fixed path, printing any write error, and prints the first three bytes
 * of int_to_bytes(2084); since 2084 is 0x0824, it prints "36 8 0". Nothing is asserted.
 */
package com.norvanix.media.utils;

import java.io.FileOutputStream;

import org.junit.Test;

public class WaveUtilTest {

    @Test
    public void test() {
        try {
            FileOutputStream fos = new FileOutputStream("c:/temp/waveheader");
            fos.write(WaveUtil.getPcmWaveHeader(32000, 16000));
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] data = WaveUtil.int_to_bytes(2084);
        System.out.println(data[0] + " " + data[1] + " " + data[2]);

    }
}
