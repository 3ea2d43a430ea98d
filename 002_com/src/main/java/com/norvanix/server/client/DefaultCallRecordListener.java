/*
 * Record-report listener that ignores the report's contents and only writes a fixed debug line
 * when debug logging is enabled.
 */
package com.norvanix.server.client;

import com.norvanix.sdk.media.RecordReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCallRecordListener implements ICallRecordListener {

    private static Logger log = LoggerFactory.getLogger("DefaultCallRecordListener");

    @Override
    public void onRecordReport(RecordReport report) {
        if (log.isDebugEnabled()) {
            log.debug("Received RecordReport Object!");
        }
    }
}
