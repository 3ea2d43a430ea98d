/*
 * TestNG test that hex-encodes a 16-byte array of zeros and prints the text and its length.
 */
package com.norvanix.server;

import com.norvanix.server.rtmfp.util.HexUtil;

import org.testng.annotations.Test;

public class HexOutputTest {

    @Test
    public void testHexOutput() {
        String s = HexUtil.toHex(new byte[16]);

        System.out.println("hex :" + s + " size: " + s.length());

    }


}
