/*
 * Prints the hex form of a 16-byte array and its length; it asserts nothing.
 */
package com.norvanix.server;

import com.norvanix.server.rtmfp.util.HexUtil;

import org.testng.annotations.Test;

public class HexFormatTest {


    @Test
    public void testHexOutput() {
        byte[] bytes = new byte[16];
        String hex = HexUtil.toHex(bytes);
        System.out.println("hex :" + hex + " size: " + hex.length());
    }
}
