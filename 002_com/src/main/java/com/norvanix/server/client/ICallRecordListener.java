package com.norvanix.server.client;

import com.norvanix.sdk.media.RecordReport;

/**
 * Callback interface for notifying application about finished record when client is terminated
 */
public interface ICallRecordListener {

    /**
     * Notifies about record
     * @param report call report
     */
    void onRecordReport(RecordReport report);
}
