/*
 * Checks that findValue returns null when the parameter list itself is null.
 */
package com.norvanix.media.codec2;

import org.junit.Assert;
import org.junit.Test;

public class FmtpParamsTest {
    @Test
    public void testPacketizationModeAbsent() {
        Assert.assertTrue(FmtpParams.findValue("packetization-mode",null) == null);
    }
}
