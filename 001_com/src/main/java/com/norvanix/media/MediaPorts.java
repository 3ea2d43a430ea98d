/*
 * Lazily builds one shared media port pool from the media settings, with a factory that decides
 * per port which kind of port object to create. The settings used by the factory are read again on
 * every createPort call.
 */
package com.norvanix.media;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.port.PortFactory;
import com.norvanix.server.port.Port;
import com.norvanix.server.port.TcpPort;
import com.norvanix.server.port.TurnMediaPort;
import com.norvanix.server.port.PortAllocator;
import com.norvanix.server.port.PortPool;
import com.norvanix.server.port.UdpPort;

public class MediaPorts {
	
	private static PortAllocator allocator;

	public static synchronized PortAllocator getAllocator() {
		if (allocator == null) {
			// The range, audit interval and audit attempt limit come from settings; the sixth
			// argument is 1 under compact media port usage and 2 otherwise.
			allocator = new PortPool(Settings.MEDIA_PORT_FROM.getValue(), Settings.MEDIA_PORT_TO.getValue(), Settings.MEDIA_PORTS_AUDITOR_INTERVAL.getValue(), Settings.MEDIA_PORTS_AUDITOR_MAX_ATTEMPTS.getValue(), "Media",
					Settings.COMPACT_MEDIA_PORT_USAGE.getValue() ? 1 : 2,
					new PortFactory() {
						@Override
						public Port createPort(int port) {
							// TCP transport takes precedence; compact usage only matters when TCP
							// is off, choosing a TurnMediaPort over a plain UdpPort.
							if (Settings.ICE_TCP_TRANSPORT.getValue()) {
								return new TcpPort(port);
							} else if (!Settings.COMPACT_MEDIA_PORT_USAGE.getValue()) {
								return new UdpPort(port);
							} else {
								return new TurnMediaPort(port);
							}
						}
					});
		}
		
		return allocator;
	}
}
