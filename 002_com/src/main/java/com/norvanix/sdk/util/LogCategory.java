/*
 * Enumeration holding a single constant, NPE_DEBUG, with no fields or methods.
 */
package com.norvanix.sdk.util;

public enum LogCategory {
    NPE_DEBUG
}
