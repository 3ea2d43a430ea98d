/*
 * Captures every log4j event on the root logger as "LEVEL message" strings and runs TestRunner as
 * a thread until it ends. The streaming_tests setting lists a real test twice with an unknown name
 * between them. Counting the captured lines afterwards shows that the unknown name gives one error
 * and is skipped, and that the test after it still runs.
 */
package com.norvanix.media.test;

import static org.junit.Assert.assertEquals;

import com.norvanix.sdk.setting.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * The in-server test runner (started by Server.main when start_test is set) runs the tests named
 * in streaming_tests one after another and skips a name that is no test.
 */
public class TestRunnerTest {

    @Test(timeout = 60000)
    public void runsConfiguredTestsAndSkipsUnknownNames() throws Exception {
        // The appender is called on the runner's thread while the test thread reads the list, so
        // the list has to accept adds from another thread.
        List<String> log = new CopyOnWriteArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                log.add(event.getLevel() + " " + event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getRootLogger().addAppender(appender);
        Logger.getRootLogger().setLevel(Level.INFO);
        // Each SyncTimeNormalizerTest run adds to the audio and video counts, so the 1000 of each
        // below are the total over both runs.
        Settings.STREAMING_TESTS.setValue("SyncTimeNormalizerTest,NoSuchTest,SyncTimeNormalizerTest");
        try {
            TestRunner runner = new TestRunner();
            runner.start();
            runner.join();
        } finally {
            // The appender is removed in finally so that it does not keep capturing on the shared
            // root logger after this test.
            Logger.getRootLogger().removeAppender(appender);
        }
        assertEquals(1, log.stream().filter(l -> l.equals("ERROR Failed to create test, class not found")).count());
        assertEquals(1000, log.stream().filter(l -> l.startsWith("INFO Normalized audioSync")).count());
        assertEquals(1000, log.stream().filter(l -> l.startsWith("INFO Normalized videoSync")).count());
    }
}
