/*
 * Encodes one 1024x768 raw image to PNG over and over for a fixed time and counts the calls; a
 * second test runs six of these at once on separate threads. The frame buffer is filled once from
 * a YUV file and reused for every call.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EncoderStressTest {

	private void readImageFile(ByteBuffer buffer){
		try(FileInputStream fis = new FileInputStream("/Users/tester/image.yuv")){
			int read = fis.getChannel().read(buffer);
			System.out.println("Read " + read + " bytes");
		}catch(Exception e){
			System.err.println("Can not open file: " + e.getMessage());
		}
	}
	
	@Test
	public void encodeForOneSecond()  {

		FFEncoder enc = FFCodecFactory.createEncoder(new EncoderConfig("PNG", new AVRational(1, 90000), 1024, 768, true, true, true));

		// 1024*768*3/2 = 1179648 bytes, one frame at 1.5 bytes per pixel.
		DecoderResult frame = new DecoderResult( ByteBuffer.allocate(1024*768*3/2), 1000, 1000, 1, 1024,768);
		readImageFile(frame.data);
		
		// Puts position back to 0 and limit to capacity after the file read moved the position.
		frame.data.clear();
		
		long t = System.currentTimeMillis();
		int cnt = 0;

		// Encodes for about 100 ms of wall time, and cnt records how many calls were made.
		while(System.currentTimeMillis() - t <= 100) {
			try {
				System.out.println("send");
				// encode frame
				frame.data.position(frame.data.capacity());
				enc.encode(frame);

				System.out.println("get");
				cnt++;

			} catch(Exception e) {
				System.err.println("Error: " + e.getMessage());
				e.printStackTrace();
			}
		}
		System.out.println("get clo");
		enc.close();
		System.out.println("clo");
		System.out.println("Counter: " + cnt);
	}
	
	
	@Test
	public void runParallelEncoders(){
		Thread t = null;
		List<Thread> threads = new ArrayList<>();
		// Each thread builds its own test instance, so the threads share no encoder or frame.
		for(int i = 0; i< 6 ; i++){
			t = new Thread(() -> {
				EncoderStressTest ils = new EncoderStressTest();
				ils.encodeForOneSecond();});
			t.start();
			threads.add(t);
		}
		try {
			// Waits for the last started thread, then one more second.
			t.join();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
