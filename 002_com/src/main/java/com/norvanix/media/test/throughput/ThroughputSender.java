/*
 * Starts the configured number of Sender threads. Each one binds local port 9999 plus its index
 * and sends to the same port on the configured destination host, so sender n pairs with receiver
 * n.
 */
package com.norvanix.media.test.throughput;

import com.norvanix.media.test.Test;
import com.norvanix.sdk.setting.Settings;

import java.net.InetSocketAddress;

public class ThroughputSender extends Test {

    private final String dst = Settings.THROUGHPUT_TEST_SENDER_DST.getValue();
    private final int senders_qty = Settings.THROUGHPUT_TEST_SENDERS_QTY.getValue();

    public ThroughputSender() {
    }

    @Override
    public void run() {
        int start_port = 9999;
        for(int i=0;i<senders_qty;i++) {
            new Sender(new InetSocketAddress(start_port), new InetSocketAddress(dst, start_port)).start();
            start_port++;
        }
    }

}
