/*
 * Lazily builds the one RTSP port allocator on first request, a PortPool of TcpPort probes
 * stepping by 2, so only even numbers are pooled. For example, a range from 30001 to 30008 yields
 * 30002, 30004 and 30006. The method is synchronized, so concurrent first calls build a single
 * pool.
 */
package com.norvanix.server.port;

import com.norvanix.sdk.setting.Settings;

public class RtspPortManagerHolder {

    private static PortAllocator portManager;

    public static synchronized PortAllocator getPortManager() {
        if (portManager == null) {
            portManager = new PortPool(
                    Settings.RTSP_PORT_FROM.getValue(),
                    Settings.RTSP_PORT_TO.getValue(),
                    Settings.RTSP_PORTS_AUDITOR_INTERVAL.getValue(),
                    Settings.RTSP_PORTS_AUDITOR_MAX_ATTEMPTS.getValue(),
                    "Rtsp",
                    2,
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
