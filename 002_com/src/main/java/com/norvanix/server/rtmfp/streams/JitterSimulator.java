/*
 * Feeds QualityOfService fifty packets with timestamps 20 ms apart, sleeping a random 20 to 40 ms
 * between them, then prints the statistics.
 */
package com.norvanix.server.rtmfp.streams;

import java.util.Random;

public class JitterSimulator {
	public static void main(String[] args) throws InterruptedException {

		// Each packet reports zero fragments and 60 bytes, so sumBytes ends at 3000.
		QualityOfService qos = new QualityOfService();

		for (int i = 3000; i < 4000; i += 20) {
			qos.recordPacket(i, 0, 60);

			Thread.sleep(20 + (int) (new Random().nextDouble() * 20));
		}

		System.out.println(qos.toString());
	}
}
