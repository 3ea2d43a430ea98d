/*
 * Checked exception for a PCAP stream config that is missing, cannot be read or fails validation,
 * optionally carrying its cause.
 */
package com.norvanix.server.remote.pcap.config;

public class PcapStreamConfigException extends Exception {
    public PcapStreamConfigException() {
    }

    public PcapStreamConfigException(String message) {
        super(message);
    }

    public PcapStreamConfigException(String message, Throwable e) {
        super(message, e);
    }
}
