/*
 * Builds a new MonitoringDatagramSocketImpl each time the JDK asks for one, wrapping the
 * constructor's checked exception in RuntimeException because the factory method cannot throw it.
 */
package com.norvanix.util.logging.socket;

import java.net.DatagramSocketImpl;
import java.net.DatagramSocketImplFactory;

/**
 * Factory class creating the monitoring MonitoringDatagramSocketImpl instances.
 */
public class MonitoringDatagramSocketFactory implements DatagramSocketImplFactory {
    @Override
    public DatagramSocketImpl createDatagramSocketImpl() {
        try {
            return new MonitoringDatagramSocketImpl();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
