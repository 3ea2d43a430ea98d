/*
 * parse checks for the substring "hbr" before "lbr", case-sensitively, and returns null when
 * neither is present.
 */
package com.norvanix.media.rtp.aac;

public enum AuMode {
	LBR, HBR;
	
	public static AuMode parse(String value) {
		if (value != null) {
			if (value.contains(HBR.toString().toLowerCase())) {
				return HBR;
			}
			if (value.contains(LBR.toString().toLowerCase())) {
				return LBR;
			}
		}
		return null;
	}
}
