/*
 * WCS extension with flags 999 and no data. getData returns an empty array, and getLength returns
 * 0.
 */
package com.norvanix.rtp.wcs;

import com.norvanix.rtp.AbstractHeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;

/**
 * Reserved WCS extension
 */
@Deprecated
public class WcsReservedExtension extends AbstractHeaderExtension {

	public static final short RESERVED_TYPE = 999;

	public WcsReservedExtension() {
		super(HeaderExtensionType.WCS_RESERVED);
	}

	/**
	 * The data argument is ignored, and every call returns a new empty instance.
	 */
	public static WcsReservedExtension parse(byte[] data) {
		return new WcsReservedExtension();
	}

	@Override
	public short getFlags() {
		return RESERVED_TYPE;
	}

	@Override
	public byte[] getData(int padding) {
		//empty data
		return new byte[0];
	}

	@Override
	public int getLength() {
		//no data
		return 0;
	}
}
