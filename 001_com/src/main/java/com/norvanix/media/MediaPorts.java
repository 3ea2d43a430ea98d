package com.norvanix.media;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.network.port.MediaPortFactory;
import com.norvanix.server.network.port.MediaPortHandle;
import com.norvanix.server.network.port.TcpMediaPort;
import com.norvanix.server.network.port.CompactMediaPort;
import com.norvanix.server.network.port.PortAllocator;
import com.norvanix.server.network.port.PortRangeAllocator;
import com.norvanix.server.network.port.UdpMediaPort;

public class MediaPorts {
	
	private static PortAllocator allocator;

	/**
	 * The allocator is built once from the media port settings; compact port usage reserves one
	 * port per allocation instead of two.
	 */
	public static synchronized PortAllocator getAllocator() {
		if (allocator == null) {
			allocator = new PortRangeAllocator(Settings.MEDIA_PORT_FROM.getValue(), Settings.MEDIA_PORT_TO.getValue(), Settings.MEDIA_PORTS_AUDITOR_INTERVAL.getValue(), Settings.MEDIA_PORTS_AUDITOR_MAX_ATTEMPTS.getValue(), "Media",
					Settings.COMPACT_MEDIA_PORT_USAGE.getValue() ? 1 : 2,
					new MediaPortFactory() {
						@Override
						public MediaPortHandle createPort(int port) {
							// TCP ICE transport takes precedence over the compact or UDP choice.
							if (Settings.ICE_TCP_TRANSPORT.getValue()) {
								return new TcpMediaPort(port);
							} else if (!Settings.COMPACT_MEDIA_PORT_USAGE.getValue()) {
								return new UdpMediaPort(port);
							} else {
								return new CompactMediaPort(port);
							}
						}
					});
		}
		
		return allocator;
	}
}
