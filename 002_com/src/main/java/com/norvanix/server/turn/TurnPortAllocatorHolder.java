/*
 * Lazily creates one shared PortPool over the TURN media port range, whose factory makes a
 * TurnMediaPort for each number, so each port is checked for freeness by a trial UDP bind.
 * UdpChannel takes its ports from this pool and returns them to it.
 */
package com.norvanix.server.turn;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.port.Port;
import com.norvanix.server.port.PortAllocator;
import com.norvanix.server.port.PortFactory;
import com.norvanix.server.port.PortPool;
import com.norvanix.server.port.TurnMediaPort;

public class TurnPortAllocatorHolder {

    private static PortAllocator instance;

    public static synchronized PortAllocator getTurnAllocator() {
        if (instance == null) {
            instance = new PortPool(Settings.TURN_MEDIA_PORT_FROM.getValue(),
            		Settings.TURN_MEDIA_PORT_TO.getValue(),
            		Settings.TURN_MEDIA_PORTS_AUDITOR_INTERVAL.getValue(),
            		Settings.TURN_MEDIA_PORTS_AUDITOR_MAX_ATTEMPTS.getValue(), "TurnMedia", 1, new PortFactory() {
						@Override
						public Port createPort(int num) {
							return new TurnMediaPort(num);
						}
					});
        }
        return instance;
    }

}
