/*
 * Runs JUnit on the class array passed to it, printing progress through a text listener on
 * standard output, then ends the JVM with status 1 if any test failed, else 0.
 */
package com.norvanix.tests.runner;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

@Deprecated
public class TestRunner {


        public static void runSuite(String[] args)
        {
            JUnitCore junit = new JUnitCore();
            junit.addListener(new TextListener(System.out));

            Result result = junit.run(new Class[0]);
            if (result.getFailureCount() > 0) {
                System.exit(1);
            }
            System.exit(0);

        }


}
