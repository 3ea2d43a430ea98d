/*
 * Starts the configured number of receivers on consecutive local ports from 9999 upward, the same
 * ports ThroughputSender sends to.
 */
package com.norvanix.media.test.throughput;

import com.norvanix.media.test.Test;
import com.norvanix.sdk.setting.Settings;

import java.net.InetSocketAddress;

public class ThroughputReceiver extends Test {

    private final int receivers_qty = Settings.THROUGHPUT_TEST_RECEIVERS_QTY.getValue();

    public ThroughputReceiver() {
    }

    @Override
    public void run() {
        int start_port = 9999;
        for(int i=0;i<receivers_qty;i++) {
            new Receiver(new InetSocketAddress(start_port));
            start_port++;
        }
    }

}
