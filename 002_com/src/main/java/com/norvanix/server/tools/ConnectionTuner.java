package com.norvanix.server.tools;

import com.norvanix.server.NodeStatusContext;

public class ConnectionTuner {
	/**
	 * Sets the node status connection count to 10 and exits.
	 */
	public static void main(String[] args) {
		NodeStatusContext.getInstance().getNodeStatus().setConnections(10);
		
	}
}
