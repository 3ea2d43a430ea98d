/*
 * Lazily builds the one WCS agent port allocator on first request: a PortPool of TcpPort probes
 * over the WCS agent range and auditor settings, stepping by 1 from the even-rounded start. The
 * method is synchronized, so concurrent first calls build a single pool.
 */
package com.norvanix.server.port;

import com.norvanix.sdk.setting.Settings;

public class WcsPortManagerHolder {

    private static PortAllocator portManager;

    public static synchronized PortAllocator getPortManager() {
        if (portManager == null) {
            portManager = new PortPool(
                    Settings.WCS_AGENT_PORT_FROM.getValue(),
                    Settings.WCS_AGENT_PORT_TO.getValue(),
                    Settings.WCS_AGENT_PORTS_AUDITOR_INTERVAL.getValue(),
                    Settings.WCS_AGENT_PORTS_AUDITOR_MAX_ATTEMPTS.getValue(),
                    "WCSAgent",
                    1,
                    new PortFactory() {
                        @Override
                        public Port createPort(int port) {
                            return new TcpPort(port);
                        }
                    });
        }
        return portManager;
    }
}
