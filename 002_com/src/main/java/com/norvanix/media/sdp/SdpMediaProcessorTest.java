/*
 * Holds one TestNG test method, which the TestNG runner finds and runs through its annotation.
 */
package com.norvanix.media.sdp;

import org.testng.annotations.Test;

public class SdpMediaProcessorTest {


    @Test
    public void testDefaults() {
    }

}
