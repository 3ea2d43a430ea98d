/*
 * Receives decoded capture messages with arrival times, then eof at stream end.
 */
package com.norvanix.tools.rtsp.capture;

public interface DataSink {
    void onData(Object o, long arrivalTime);

    void eof();
}
