/*
 * Checks that Utils.md5 gives a 32-digit lower-case hex digest and that hex parsing accepts either
 * case.
 */
package com.norvanix.server.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stored passwords are MD5 hashes in lower-case hex.
 */
public class UtilsHashTest {

    @Test
    public void md5IsLowerCaseHex() throws Exception {
        assertEquals("5f933566e6a228758725650790720349", Utils.md5("password"));
        // "0AfF" gives 0x0a and 0xff: two digits per byte, with case ignored.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, HexUtils.hexStringToByteArray("0AfF"));
    }
}
