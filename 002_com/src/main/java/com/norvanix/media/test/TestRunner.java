/*
 * Runs the tests named in a setting, one after another. getConfiguredTests turns the
 * comma-separated class names into instances by reflection. run starts each test and joins it
 * before starting the next, so tests do not overlap unless a join is interrupted.
 */
package com.norvanix.media.test;

import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunner extends Thread {
    private static final Logger log = LoggerFactory.getLogger("TestRunner");

    public TestRunner() {
        setName("TestRunner");
    }

    @Override
    public void run() {
        List<Test> tests = getConfiguredTests();
        // An empty list, or one where no name resolves, only logs an error.
        if (!tests.isEmpty()) {
            for (Test test : tests) {
                test.start();
                try {
                    test.join();
                } catch (InterruptedException e) {
                    // After an interrupt, the runner moves on to the next test without waiting
                    // further for this one.
                    log.error("Test interrupted, name " + test.getName());
                }
            }
        } else {
            log.error("There is no configured test to run");
        }
    }

    private List<Test> getConfiguredTests() {
        List<Test> tests = new ArrayList<Test>();
        String testsStr = Settings.STREAMING_TESTS.getValue();
        if (!testsStr.isEmpty()) {
            // Entries are simple class names in this package and are used untrimmed, so each must
            // match exactly, with no spaces around the commas.
            String testPackageName = "com.norvanix.media.test.";
            String testClasses[] = testsStr.split(",");
            for (String className : testClasses) {
                try {
                    Class<?> testClass = Class.forName(testPackageName + className);
                    // Needs an accessible no-argument constructor; classes that fail to load or
                    // build are logged and skipped, and so are objects that are not a Test.
                    Object testObject = testClass.newInstance();
                    if (!(testObject instanceof Test)) {
                        log.error("Test must be an instance of Test");
                        continue;
                    }
                    tests.add((Test) testObject);
                } catch (ClassNotFoundException e) {
                    log.error("Failed to create test, class not found");
                } catch (InstantiationException e) {
                    log.error("Failed to create test, " + e.getMessage());
                } catch (IllegalAccessException e) {
                    log.error("Failed to create test, " + e.getMessage());
                }
            }
        }
        return tests;
    }
}
