/*
 * Categories that flight-recorder entries can be checked against; NONE and WCS1438 are the only
 * values.
 */
package com.norvanix.sdk.flightrecorder;

public enum Category {
    NONE, WCS1438
}
