/*
 * Creates the shared media PortPool on first request from the configured port range, the auditor
 * settings and a factory that picks each port's kind. Synchronization makes concurrent first
 * callers get the same pool.
 */
package com.norvanix.media;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.port.Port;
import com.norvanix.server.port.PortAllocator;
import com.norvanix.server.port.PortFactory;
import com.norvanix.server.port.PortPool;
import com.norvanix.server.port.TcpPort;
import com.norvanix.server.port.TurnMediaPort;
import com.norvanix.server.port.UdpPort;

public class MediaPortManagerProvider {

    private static PortAllocator manager;

    public static synchronized PortAllocator getManager() {
        if (manager == null) {
            // The sixth argument is 2 unless compact media port usage is on, in which case it is
            // 1.
            manager = new PortPool(
                    Settings.MEDIA_PORT_FROM.getValue(),
                    Settings.MEDIA_PORT_TO.getValue(),
                    Settings.MEDIA_PORTS_AUDITOR_INTERVAL.getValue(),
                    Settings.MEDIA_PORTS_AUDITOR_MAX_ATTEMPTS.getValue(),
                    "Media",
                    !Settings.COMPACT_MEDIA_PORT_USAGE.getValue() ? 2: 1,
                    new PortFactory() {
                        @Override
                        public Port createPort(int port) {
                            // The factory reads settings again for each port it creates. TCP
                            // transport takes precedence; otherwise compact usage gives
                            // TurnMediaPort, and the default is UdpPort.
                            if (Settings.ICE_TCP_TRANSPORT.getValue()) {
                                return new TcpPort(port);
                            } else {
                                return Settings.COMPACT_MEDIA_PORT_USAGE.getValue()? new TurnMediaPort(port): new UdpPort(port);
                            }
                        }
                    }
            );
        }

        return manager;
    }
}
