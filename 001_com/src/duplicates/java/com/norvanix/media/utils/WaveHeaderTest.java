/*
 * Writes a PCM wave header from WaveUtil for the arguments 32000 and 8000 to a local file and
 * prints three bytes of int_to_bytes(2084); nothing is asserted.
 */
package com.norvanix.media.utils;

import java.io.FileOutputStream;

import org.junit.Test;

public class WaveHeaderTest {

	@Test
	public void testWriteWaveHeader() {
		
		try {
			FileOutputStream fos = new FileOutputStream("c:/temp/waveheader");
			fos.write(WaveUtil.getPcmWaveHeader(32000, 8000));	
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] b = WaveUtil.int_to_bytes(2084);
		System.out.println(b[0] + " " + b[1] + " " + b[2]);
	}
}
