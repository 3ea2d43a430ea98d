/*
 * Read-only per-connection figures: in-flight count, round-trip times, last sequence and
 * timestamps.
 */
package com.norvanix.cdn.transport;

public interface IConnectionStats {

    int getInFlightSize();

    int getLastRtt();

    int getLastSn();

    long getLastMessageSentMs();

    long getLastACKReceivedMs();

    int getMaxRtt();
}
