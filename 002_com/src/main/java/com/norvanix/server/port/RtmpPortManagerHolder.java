/*
 * Lazily builds the one RTMP port allocator on first request: a PortPool of TcpPort probes over
 * the RTMP range with its auditor settings, stepping by 1 so every number from the even-rounded
 * start is pooled. The method is synchronized, so concurrent first calls still build a single
 * pool.
 */
package com.norvanix.server.port;

import com.norvanix.sdk.setting.Settings;

public class RtmpPortManagerHolder {

    private static PortAllocator portManager;

    public static synchronized PortAllocator getPortManager() {
        if (portManager == null) {
            portManager = new PortPool(
                    Settings.RTMP_PORT_FROM.getValue(),
                    Settings.RTMP_PORT_TO.getValue(),
                    Settings.RTMP_PORTS_AUDITOR_INTERVAL.getValue(),
                    Settings.RTMP_PORTS_AUDITOR_MAX_ATTEMPTS.getValue(),
                    "Rtmp",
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
