package com.norvanix.sip.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvanix.sdk.setting.Settings;

import org.junit.Test;

/**
 * The node's calls-per-second limit (cps_node), as the call handler asks it before each call: calls
 * within the rate pass, the one past it is refused.
 */
public class CpsLimitTest {

    @Test
    public void nodeLimitRefusesTheCallPastItsRate() {
        // With a rate of 2, the first two back-to-back calls pass and the third is refused. Calls
        // from different ports all count toward the one node limit.
        Settings.CPS_NODE.setValue(2);
        CpsLimit limit = CpsLimit.getInstance();
        assertTrue(limit.isAllowed("/127.0.0.1:5000"));
        assertTrue(limit.isAllowed("/127.0.0.1:5001"));
        assertFalse(limit.isAllowed("/127.0.0.1:5002"));
    }
}
