/*
 * Writes the 44-byte header of a mono 8000 Hz WAV file with 32000 data bytes to a fixed file path.
 */
package com.norvanix.media.utils;

import java.io.FileOutputStream;

import org.junit.Test;

public class WaveHeaderTest {

    @Test
    public void writeSampleHeader(){
        try{
            FileOutputStream f = new FileOutputStream("c:/temp/waveheader");
            f.write(WaveHeader.createHeader(32000, 8000));
            f.flush();
        }catch(Exception e){
            e.printStackTrace();
        }



        // 2084 is 0x0824, so the little-endian bytes print as 36 8 0.
        byte[] op = WaveHeader.intToBytes(2084);
        System.out.println(op[0] + " " + op[1] + " " + op[2]);

    }
}
