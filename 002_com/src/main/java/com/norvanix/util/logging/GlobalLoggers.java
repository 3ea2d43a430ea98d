/*
 * Holds one shared SLF4J logger that callers reach through a static field.
 */
package com.norvanix.util.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalLoggers {

    /** CDN ACL logger */
    public static final Logger CDN_ACL = LoggerFactory.getLogger("CDN_ACL");
}
