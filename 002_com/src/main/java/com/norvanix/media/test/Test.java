/*
 * Base for media tests: each test is a Thread, and all of them share the logger named MediaTest.
 */
package com.norvanix.media.test;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Test extends Thread {
    protected static final Logger log = LoggerFactory.getLogger("MediaTest");
}
