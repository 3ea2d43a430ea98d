// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry): a named logger of the host, here backed by a java.util.logging logger. The plug-in
// only holds it, so it has no logging members.
package com.wowza.wms.logging;

import java.util.logging.Logger;

public class WMSLogger {

	private final Logger logger;

	WMSLogger(String name) {
		this.logger = Logger.getLogger(name);
	}

}
