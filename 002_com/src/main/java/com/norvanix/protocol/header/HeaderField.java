/*
 * Header field keys whose ordinals serve as type numbers; fromIndex returns null below zero or
 * past payload.
 */
package com.norvanix.protocol.header;

public enum HeaderField {
	date,
	ts,
	srcNodeId,
	dstNodeId,
	messageName,
	payload;
	
	public static HeaderField fromIndex(int index) {
		if (index >= 0 && HeaderField.values().length > index) {
			return HeaderField.values()[index];
		}
		return null;
	}
}
