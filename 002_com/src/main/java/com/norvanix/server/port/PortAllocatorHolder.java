/*
 * Lazily builds one shared PortPool over the configured port range, with a factory that wraps each
 * number in a TcpPort. The method is synchronized, so concurrent first callers all get the same
 * pool.
 */
package com.norvanix.server.port;

import com.norvanix.sdk.setting.Settings;

/**
 * <p>Holds the single SIP port allocator</p>
 */
public class PortAllocatorHolder {

    private static PortAllocator instance;

    public static synchronized PortAllocator getSipAllocator() {
        if (instance == null) {
            instance = new PortPool(Settings.PORT_FROM.getValue(),
            		Settings.PORT_TO.getValue(),
            		Settings.SIP_PORTS_AUDITOR_INTERVAL.getValue(),
            		Settings.SIP_PORTS_AUDITOR_MAX_ATTEMPTS.getValue(), "Sip", 1, new PortFactory() {
						@Override
						public Port createPort(int num) {
							return new TcpPort(num);
						}
					});
        }
        return instance;
    }

}
