/*
 * Checks that findValue returns null rather than throwing when the list is null.
 */
package com.norvanix.media.video;

import org.junit.Assert;
import org.junit.Test;

public class FmtpParameterTest {

    @Test
    public void testNullParameterListGivesNull() {
        Assert.assertTrue(FmtpParameter.findValue("packetization-mode", null) == null);
    }
}
