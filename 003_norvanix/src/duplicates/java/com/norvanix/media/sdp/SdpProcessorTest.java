/*
 * Checks constrainsFirstGreaterThanSecond: 255 covers every bit of 192, but 192 lacks bits set in
 * 255.
 */
package com.norvanix.media.sdp;

import org.junit.Assert;
import org.junit.Test;

public class SdpProcessorTest {
	@Test
	public void test(){
		boolean result = new SdpProcessor().constrainsFirstGreaterThanSecond(255, 192);
		Assert.assertTrue(result);
		result = new SdpProcessor().constrainsFirstGreaterThanSecond(192, 255);
		Assert.assertFalse(result);
	}
}
