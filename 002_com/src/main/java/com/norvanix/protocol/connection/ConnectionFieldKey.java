/*
 * Connection field keys whose ordinals serve as type numbers; fromIndex returns null for any index
 * outside 0 to 4.
 */
package com.norvanix.protocol.connection;

public enum ConnectionFieldKey{
	date,
	sessionId,
	status,
	info,
	duration;
	
	static ConnectionFieldKey fromIndex(int index) {
		if (index >= 0 && ConnectionFieldKey.values().length > index) {
			return ConnectionFieldKey.values()[index];
		}
		return null;
	}
}
