/*
 * Floods the remote event logger from several threads at once and reports how fast each thread
 * produces events. run starts the configured number of workers through spawnRunner and then joins
 * them in turn. Each worker repeats a loop: it sends a batch of events, alternating stream and
 * connection events built from random UUIDs, then sleeps and logs its own rate at most once per
 * reportInterval. The workers share only the RemoteEventLogger singleton and the settings read
 * when the test is constructed.
 */
package com.norvanix.media.test;

import com.norvanix.media.stats.RateWindow;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.ConnectionState;
import com.norvanix.rels.event.SessionState;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.ArrayList;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test remote event logger with many generating threads
 */
public class RELSTest extends Test {
    private final Logger log = LoggerFactory.getLogger(RELSTest.class);
    private final int interval = Settings.RELS_TEST_THREAD_INTERVAL.getValue();
    private final int events = Settings.RELS_TEST_THREAD_EVENTS.getValue();
    private final int threadsCount = Settings.RELS_TEST_START_THREADS.getValue();
    /**
     * Minimum milliseconds between two rate log lines of one worker; if interval is 1000 or more,
     * every batch logs.
     */
    private final long reportInterval = 1000;

    @Override
    public void run() {
        ArrayList<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < threadsCount; i++) {
            threads.add(spawnRunner("Thread-RELS-" + i));
        }

        for(Thread t: threads) {
            try {
                // join returns only after the worker ends, which happens only when its sleep is
                // interrupted; an interrupt here is printed and the next thread is joined.
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private Thread spawnRunner(String threadName) {
        final Thread thread = new Thread(() -> {
            RateWindow rateWindow = new RateWindow(1000, 1000);
            long lastReport = System.currentTimeMillis();

            while(true) {
                for (int i = 0; i < events; i++) {
                    // Even indexes send stream events and odd ones send connection events, so
                    // events = 5 gives three stream events and two connection events per batch.
                    if (i % 2 == 0) {
                        generateStreamEvent();
                        rateWindow.record(1, System.currentTimeMillis());
                    } else {
                        generateConnectionEvent();
                        rateWindow.record(1, System.currentTimeMillis());
                    }
                }

                try {
                    sleep(interval);
                } catch (InterruptedException e) {
                    // An interrupt during the pause is the only way out of the endless loop.
                    break;
                }

                final long ts = System.currentTimeMillis();

                if (ts - lastReport >= reportInterval) {
                    log.info("Name " + threadName + ", Rate " + rateWindow.getRate(ts));
                    lastReport = ts;
                }
            }
        });

        thread.start();
        return thread;
    }

    private void generateConnectionEvent() {
        RemoteEventLogger.getInstance().logConnectionEvent(
                UUID.randomUUID().toString(),
                ConnectionState.CONNECTED,
                new Connection()
        );
    }

    private void generateStreamEvent() {
        final Stream stream = new Stream();
        stream.setSessionId(UUID.randomUUID().toString());
        stream.setMediaSessionId(UUID.randomUUID().toString());
        stream.setName(UUID.randomUUID().toString());
        stream.setSdp(TestSdpFactory.CHROME_61_0_3163_79);
        RemoteEventLogger.getInstance().logStreamEvent(
                stream,
                SessionState.CREATED,
                stream
        );
    }
}
